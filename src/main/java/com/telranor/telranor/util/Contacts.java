/*
 * Reads the device address book after the contacts read permission is requested, in two forms: a
 * yes/no check that any visible phone or email entry exists, and a full contact list built from
 * email and phone rows. Each public request stores its context and listener under a fresh request
 * code and passes that code to Permission.getInstance().requestPermissions with this object as
 * callback. onRequestPermissionResult later looks the pair up by code and either reports denial
 * directly or starts the matching AsyncTask, which queries off the main thread and delivers its
 * result on completion. Contexts and listeners are held weakly throughout, so a collected listener
 * is simply not called.
 */
package com.telranor.telranor.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

public final class Contacts implements Permission.PermissionListener {

	/**
	 * Result codes shared by both listener types; onRequestPermissionResult compares the
	 * permission result against them.
	 */
	private interface ContactsListener {
		int SUCCESS = 0;
		int ACCESS_DENIED = -1;
		int ACCESS_DISABLED = -2;
	}

	public interface ContactsAvailabilityListener extends ContactsListener {
		void onResultContactsAvailability(boolean available, int result);
	}

	public interface ContactsListListener extends ContactsListener {
		void onResultContactsList(@Nullable ArrayList<Contact> contacts, int result);
	}

	private static final String TAG = "Contacts";
	private static Contacts sInstance;
	/**
	 * Static counter used as the request key; each request takes the current value and then
	 * increments it, so overlapping requests get distinct keys.
	 */
	private static int REQUEST_CODE = 0;

	/**
	 * Maps each request code to a weak context and listener; the request methods fill these
	 * entries, and they are removed when the permission result for that code arrives.
	 */
	private SparseArray<WeakReference<Context>> mContexts;
	private SparseArray<WeakReference<? extends ContactsListener>> mListeners;

	/**
	 * Answers whether at least one visible contact row exists.
	 */
	private static final class ContactsAvailabilityTask extends AsyncTask<Integer, Float, Boolean> {

		private final WeakReference<Context> mContext;
		private final WeakReference<ContactsAvailabilityListener> mListener;

		private ContactsAvailabilityTask(Context context, ContactsAvailabilityListener listener) {
			mContext = new WeakReference<>(context);
			mListener = new WeakReference<>(listener);
		}

		/**
		 * Phone rows are checked first, and email rows only if no visible phone row is found. The
		 * first row whose IN_VISIBLE_GROUP equals 1 ends the search with true, and its cursor is
		 * closed before returning. A collected context or null cursors give false.
		 */
		@Override
		protected Boolean doInBackground(Integer[] params) {
			Context context = mContext.get();
			if (context != null) {
				ContentResolver contentResolver = context.getContentResolver();
				Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				                                      new String[]{ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP}, null, null, null);
				if (phones != null) {
					while (phones.moveToNext()) {
						if (phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP))
								== 1) {
							phones.close();
							return true;
						}
					}
					phones.close();
				}
				Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				                                      new String[]{ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP}, null, null, null);
				if (emails != null) {
					while (emails.moveToNext()) {
						if (emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP))
								== 1) {
							emails.close();
							return true;
						}
					}
					emails.close();
				}
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			ContactsAvailabilityListener listener = mListener.get();
			if (listener != null) {
				listener.onResultContactsAvailability(result, ContactsListener.SUCCESS);
			}
		}

		/**
		 * A cancelled check reports false with the SUCCESS code.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			ContactsAvailabilityListener listener = mListener.get();
			if (listener != null) {
				listener.onResultContactsAvailability(false, ContactsListener.SUCCESS);
			}
		}
	}

	/**
	 * Builds one Contact per visible email row and one per visible phone row, adds names and a
	 * birthday looked up by contact id, and sorts the list by display name.
	 */
	private static final class ContactsListTask extends AsyncTask<Integer, Float, ArrayList<Contact>> {

		private static final SimpleDateFormat yyyymmddDateFormat =
				new SimpleDateFormat("yyyy-MM-dd");
		/**
		 * Matches birthdays stored without a year, such as --04-23; the parsed Date then carries
		 * the formatter's default year, 1970.
		 */
		private static final SimpleDateFormat mmddDateFormat =
				new SimpleDateFormat("--MM-dd");

		private final WeakReference<Context> mContext;
		private final WeakReference<ContactsListListener> mListener;

		private ContactsListTask(Context context, ContactsListListener listener) {
			mContext = new WeakReference<>(context);
			mListener = new WeakReference<>(listener);
		}

		/**
		 * Runs the email and phone queries and joins each row to the name and birthday rows of the
		 * same contact. A contact with two emails and one phone yields three entries: the email
		 * ones with a null phone and the phone one with a null email. A collected context gives an
		 * empty list.
		 */
		@Override
		protected ArrayList<Contact> doInBackground(Integer[] params) {
			ArrayList<Contact> results = new ArrayList<>();
			Context context = mContext.get();
			if (context != null) {
				ContentResolver contentResolver = context.getContentResolver();

				// query for nominatives
				Cursor nominatives = contentResolver.query(ContactsContract.Data.CONTENT_URI,
				                                           new String[]{ContactsContract.Data.CONTACT_ID,
				                                                        ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
				                                                        ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME},
				                                           ContactsContract.Data.MIMETYPE + "=?",
				                                           new String[]{ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE},
				                                           null);
				// Maps each contact id to the cursor position of its structured-name row, so later
				// lookups can jump there with moveToPosition instead of querying again; if a
				// contact has several such rows, the last one wins.
				HashMap<String, Integer> nominativesMap;
				if (nominatives != null) {
					nominativesMap = new HashMap<>(nominatives.getCount());
					for (int i = 0; nominatives.moveToNext(); i++) {
						nominativesMap.put(
								nominatives.getString(nominatives.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.CONTACT_ID)),
								i
						);
					}
				} else {
					nominativesMap = new HashMap<>();
				}

				// query for birthdays
				Cursor birthdays = contentResolver.query(ContactsContract.Data.CONTENT_URI,
				                                         new String[]{ContactsContract.CommonDataKinds.Event.CONTACT_ID,
				                                                      ContactsContract.CommonDataKinds.Event.START_DATE,
				                                                      ContactsContract.CommonDataKinds.Event.TYPE,
				                                                      ContactsContract.CommonDataKinds.Event.MIMETYPE},
				                                         ContactsContract.CommonDataKinds.Event.MIMETYPE + "=\'" + ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE + "\'" +
						                                         " AND " + "data2=" + ContactsContract.CommonDataKinds.Event.TYPE_BIRTHDAY,
				                                         null,
				                                         null);
				// Same position index as for names, built only from birthday event rows; when a
				// contact has several birthday rows, the last row is used.
				HashMap<String, Integer> birthdaysMap;
				if (birthdays != null) {
					birthdaysMap = new HashMap<>(birthdays.getCount());
					for (int i = 0; birthdays.moveToNext(); i++) {
						birthdaysMap.put(
								birthdays.getString(birthdays.getColumnIndex(ContactsContract.CommonDataKinds.Event.CONTACT_ID)),
								i
						);
					}
				} else {
					birthdaysMap = new HashMap<>();
				}

				// query for emails
				Cursor emails = contentResolver.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
				                                      new String[]{ContactsContract.CommonDataKinds.Email.DATA,
				                                                   ContactsContract.CommonDataKinds.Email.CONTACT_ID,
				                                                   ContactsContract.Data.DISPLAY_NAME,
				                                                   ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_SOURCE,
				                                                   ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP},
				                                      null,
				                                      null,
				                                      null);
				if (emails != null) {
					// The list is replaced with one sized to the email row count; the phone loop
					// later grows it for its own rows.
					results = new ArrayList<>(emails.getCount());
					String email, contactId, displayname;
					int nameSource;
					while (emails.moveToNext()) {
						// Rows whose IN_VISIBLE_GROUP is 0 are skipped.
						if (emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.IN_VISIBLE_GROUP))
								!= 0) {
							email = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
							contactId = emails.getString(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.CONTACT_ID));
							displayname = emails.getString(emails.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
							nameSource = emails.getInt(emails.getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_SOURCE));
							// Translates the platform display-name source into Contact's codes;
							// any source other than email or phone becomes OTHER.
							switch (nameSource) {
								case ContactsContract.DisplayNameSources.EMAIL:
									nameSource = Contact.DISPLAYNAME_SOURCE_EMAIL;
									break;
								case ContactsContract.DisplayNameSources.PHONE:
									nameSource = Contact.DISPLAYNAME_SOURCE_PHONE;
									break;
								default:
									nameSource = Contact.DISPLAYNAME_SOURCE_OTHER;
							}
							// nominatives stays open until both loops finish because these lookups
							// reposition it; an index exists only when that cursor was non-null.
							Integer nominativeIndex = nominativesMap.get(contactId);
							String firstname, lastname;
							if (nominativeIndex != null) {
								nominatives.moveToPosition(nominativeIndex);
								firstname = nominatives.getString(
										nominatives.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
								lastname = nominatives.getString(
										nominatives.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
							} else {
								firstname = null;
								lastname = null;
							}
							// A birthday that fails to parse is logged and left null, and the
							// contact is still added.
							Integer birthdayIndex = birthdaysMap.get(contactId);
							Date birthdate;
							if (birthdayIndex != null) {
								birthdays.moveToPosition(birthdayIndex);
								String birthdateString = birthdays.getString(
										birthdays.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
								try {
									birthdate = parseBirthday(birthdateString);
								} catch (ParseException e) {
									Log.w(TAG, "getContactsList: unable to parse " + birthdateString + " birthdate");
									e.printStackTrace();
									birthdate = null;
								}
							} else {
								birthdate = null;
							}
							// Email entries carry no phone.
							results.add(new Contact(displayname, nameSource, firstname, lastname, birthdate, email, null));
						}
					}
					emails.close();
				}

				// query for phones
				Cursor phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				                                      new String[]{ContactsContract.CommonDataKinds.Phone.DATA,
				                                                   ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
				                                                   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
				                                                   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_SOURCE,
				                                                   ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP},
				                                      null,
				                                      null,
				                                      null);
				if (phones != null) {
					// Grows the capacity once for all phone rows instead of on each add.
					results.ensureCapacity(results.size() + phones.getCount());
					String phone, contactId, displayname;
					int nameSource;
					while (phones.moveToNext()) {
						if (phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.IN_VISIBLE_GROUP))
								!= 0) {
							phone = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DATA));
							contactId = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.CONTACT_ID));
							displayname = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
							nameSource = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_SOURCE));
							switch (nameSource) {
								case ContactsContract.DisplayNameSources.EMAIL:
									nameSource = Contact.DISPLAYNAME_SOURCE_EMAIL;
									break;
								case ContactsContract.DisplayNameSources.PHONE:
									nameSource = Contact.DISPLAYNAME_SOURCE_PHONE;
									break;
								default:
									nameSource = Contact.DISPLAYNAME_SOURCE_OTHER;
							}
							Integer nominativeIndex = nominativesMap.get(contactId);
							String firstname, lastname;
							if (nominativeIndex != null) {
								nominatives.moveToPosition(nominativeIndex);
								firstname = nominatives.getString(
										nominatives.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME));
								lastname = nominatives.getString(
										nominatives.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME));
							} else {
								firstname = null;
								lastname = null;
							}
							Integer birthdayIndex = birthdaysMap.get(contactId);
							Date birthdate;
							if (birthdayIndex != null) {
								birthdays.moveToPosition(birthdayIndex);
								String birthdateString = birthdays.getString(
										birthdays.getColumnIndex(ContactsContract.CommonDataKinds.Event.START_DATE));
								try {
									birthdate = parseBirthday(birthdateString);
								} catch (ParseException e) {
									Log.w(TAG, "getContactsList: unable to parse " + birthdateString + " birthdate");
									e.printStackTrace();
									birthdate = null;
								}
							} else {
								birthdate = null;
							}
							// Phone entries carry no email; the name and birthday joins repeat the
							// email loop's logic.
							results.add(new Contact(displayname, nameSource, firstname, lastname, birthdate, null, phone));
						}
					}
					phones.close();
				}

				// close cursors
				if (nominatives != null) {
					nominatives.close();
				}
				if (birthdays != null) {
					birthdays.close();
				}

				// now order results based on displayname field
				Collections.sort(results);
			}
			return results;
		}

		/**
		 * Chooses the format by length: 10 characters, as in 1990-04-23, uses yyyy-MM-dd, and 7
		 * characters, as in --04-23, uses --MM-dd. Null, empty or any other length returns null
		 * instead of throwing.
		 */
		private Date parseBirthday(String birthday) throws ParseException {
			if (birthday == null || birthday.isEmpty()) {
				return null;
			}
			int count = birthday.length();
			switch (count) {
				case 10:
					return yyyymmddDateFormat.parse(birthday);
				case 7:
					return mmddDateFormat.parse(birthday);
				default:
					return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayList<Contact> result) {
			super.onPostExecute(result);
			ContactsListListener listener = mListener.get();
			if (listener != null) {
				listener.onResultContactsList(result, ContactsListener.SUCCESS);
			}
		}

		/**
		 * A cancelled list query reports an empty list with the SUCCESS code.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			ContactsListListener listener = mListener.get();
			if (listener != null) {
				listener.onResultContactsList(new ArrayList<Contact>(), ContactsListener.SUCCESS);
			}
		}
	}

	public Contacts() {
		mContexts = new SparseArray<>();
		mListeners = new SparseArray<>();
	}

	/**
	 * Creates the shared instance on the first call and returns it afterwards.
	 */
	public static Contacts getInstance() {
		if (sInstance == null) {
			sInstance = new Contacts();
		}
		return sInstance;
	}

	/**
	 * context must be an Activity because it is cast for the permission request. The entries are
	 * stored before REQUEST_CODE is incremented in the same call, so the stored entries and the
	 * request use the same code.
	 */
	public <T extends ContactsAvailabilityListener> void getContactsAvailability(@NonNull Context context, @NonNull T listener) {
		mContexts.put(REQUEST_CODE, new WeakReference<>(context));
		mListeners.put(REQUEST_CODE, new WeakReference<ContactsListener>(listener));
		Permission.getInstance().requestPermissions((Activity) context, REQUEST_CODE++, new String[]{Manifest.permission.READ_CONTACTS},
		                                            null, null, this);
	}

	/**
	 * Same flow as getContactsAvailability; the stored listener's type later selects the list
	 * task.
	 */
	public <T extends ContactsListListener> void getContactsList(@NonNull Context context, @NonNull T listener) {
		mContexts.put(REQUEST_CODE, new WeakReference<>(context));
		mListeners.put(REQUEST_CODE, new WeakReference<ContactsListener>(listener));
		Permission.getInstance().requestPermissions((Activity) context, REQUEST_CODE++, new String[]{Manifest.permission.READ_CONTACTS},
		                                            null, null, this);
	}

	@Override
	public void onRequestPermissionResult(int requestCode, String permission, int result) {
		if (Manifest.permission.READ_CONTACTS.equals(permission)) {
			if (mContexts.indexOfKey(requestCode) >= 0 && mListeners.indexOfKey(requestCode) >= 0) {
				Context context = mContexts.get(requestCode).get();
				ContactsListener listener = mListeners.get(requestCode).get();
				if (ContactsAvailabilityListener.class.isInstance(listener)) {
					switch (result) {
						case ContactsListener.ACCESS_DISABLED:
							((ContactsAvailabilityListener) listener).onResultContactsAvailability(false,
							                                                                       ContactsListener.ACCESS_DISABLED);
							break;
						case ContactsListener.ACCESS_DENIED:
							((ContactsAvailabilityListener) listener).onResultContactsAvailability(false,
							                                                                       ContactsListener.ACCESS_DENIED);
							break;
						case ContactsListener.SUCCESS:
							// context may already be null here, in which case the task returns
							// false.
							new ContactsAvailabilityTask(context, (ContactsAvailabilityListener) listener).execute();
							break;
					}
				} else if (ContactsListListener.class.isInstance(listener)) {
					switch (result) {
						case ContactsListener.ACCESS_DISABLED:
							((ContactsListListener) listener).onResultContactsList(null, ContactsListener.ACCESS_DISABLED);
							break;
						case ContactsListener.ACCESS_DENIED:
							((ContactsListListener) listener).onResultContactsList(null, ContactsListener.ACCESS_DENIED);
							break;
						case ContactsListener.SUCCESS:
							new ContactsListTask(context, (ContactsListListener) listener).execute();
							break;
					}
				}
				mContexts.delete(requestCode);
				mListeners.delete(requestCode);
			}
		}
	}

}
