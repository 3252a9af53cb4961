/*
 * Immutable value holding one address-book entry: a display name with its source code, plus
 * optional names, birth date, email and phone. It can serialize itself to JSON and sorts by
 * display name with accents ignored.
 */
package com.telranor.telranor.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.text.Normalizer;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Contact implements Comparable {
	
	/**
	 * Codes for where the display name came from; Contacts maps the platform's display-name
	 * sources onto these three.
	 */
	public static final int DISPLAYNAME_SOURCE_EMAIL = 0;
	public static final int DISPLAYNAME_SOURCE_PHONE = 1;
	public static final int DISPLAYNAME_SOURCE_OTHER = 2;

	private static final String TAG = "Contact";

	private final String mDisplayname;
	private final int mDisplaynameSource;
	private final String mFirstname;
	private final String mLastname;
	private final Date mBirthdate;
	private final String mEmail;
	private final String mPhone;

	public Contact(@NonNull String displayname, @NonNull int displaynameSource, @Nullable String firstname,
	               @Nullable String lastname, @Nullable Date birthdate, @Nullable String email, @Nullable String phone) {
		mDisplayname = displayname;
		mDisplaynameSource = displaynameSource;
		mFirstname = firstname;
		mLastname = lastname;
		mBirthdate = birthdate;
		mEmail = email;
		mPhone = phone;
	}

	public @NonNull String getDisplayname() {
		return mDisplayname;
	}

	public @NonNull int getDisplaynameSource() {
		return mDisplaynameSource;
	}

	public @Nullable String getEmail() {
		return mEmail;
	}

	public @Nullable String getPhone() {
		return mPhone;
	}

	/**
	 * Builds a JSON object with first_name, last_name, birth_date, phone and email; returns null
	 * only if building the outer object throws.
	 */
	public @Nullable JSONObject toJSONObject() {
		JSONObject birthdateObject = null;
		if (mBirthdate != null) {
			Calendar cal = Calendar.getInstance();
			cal.setTime(mBirthdate);
			try {
				birthdateObject = new JSONObject();
				birthdateObject.put("year", cal.get(Calendar.YEAR));
				// Calendar.MONTH counts from zero, so a March date gives 2 and is written as 3.
				birthdateObject.put("month", cal.get(Calendar.MONTH) + 1);
				birthdateObject.put("day", cal.get(Calendar.DAY_OF_MONTH));
			} catch (JSONException e) {
				Log.w(TAG, "toJSONObject - JSON parsing failed");
				e.printStackTrace();
				// A birth date that fails to build is dropped rather than failing the whole
				// contact.
				birthdateObject = null;
			}
		}
		try {
			JSONObject contactObject = new JSONObject();
			contactObject.put("first_name", mFirstname);
			contactObject.put("last_name", mLastname);
			// Android's JSONObject.put removes the key when the value is null, so absent fields
			// are left out rather than written as JSON null.
			contactObject.put("birth_date", birthdateObject);
			contactObject.put("phone", mPhone);
			contactObject.put("email", mEmail);
			return contactObject;
		} catch (JSONException e) {
			Log.e(TAG, "toJSONObject");
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Decomposes both names with NFD and drops every non-ASCII character, so accents vanish:
	 * "Émile" becomes "Emile" and sorts among the E names. The final comparison is case-sensitive,
	 * so upper-case names sort before lower-case ones. other must be a Contact or the cast throws.
	 */
	@Override
	public int compareTo(@NonNull Object other) {
		String cleanMine =
				Normalizer.normalize(mDisplayname, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		String cleanOther =
				Normalizer.normalize(((Contact) other).getDisplayname(), Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
		return cleanMine.compareTo(cleanOther);
	}
}
