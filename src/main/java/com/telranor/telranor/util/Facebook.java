/*
 * Runs a Facebook login from a fragment and reports the outcome through that fragment's
 * FacebookListener. login stores the fragment as the pending listener, registers the shared
 * callback on a new CallbackManager, logs out and starts a read-permission login. The callback
 * then reports success, cancel or error and clears the listener. A single process-wide instance
 * initializes the SDK on first use.
 */
package com.telranor.telranor.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.bugsnag.android.Bugsnag;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Facebook {

	public interface FacebookListener {
		/**
		 * Result codes passed to onLogIn; when the profile request returns no data, the Graph
		 * error code is passed instead.
		 */
		int LOGIN_SUCCESS = -1;
		int LOGIN_CANCELLED = 0;
		int LOGIN_ERROR = 1;
		void onLogIn(JSONObject profile, int result);
	}

	private static final String TAG = "Facebook";
	private static Facebook sInstance;

	private CallbackManager mCallbackManager;
	private FacebookListener mListener;
	/**
	 * On success a Graph me request is made. When it returns data, the listener receives
	 * {"session": {"token", "expiration_date"}} with the expiry in milliseconds since the epoch,
	 * not the profile fields themselves.
	 */
	private final FacebookCallback<LoginResult> mCallback = new FacebookCallback<LoginResult>() {
		@Override
		public void onSuccess(LoginResult loginResult) {
			final AccessToken accessToken = loginResult.getAccessToken();
			GraphRequest.newMeRequest(
					accessToken,
					new GraphRequest.GraphJSONObjectCallback() {
						@Override
						public void onCompleted(JSONObject object, GraphResponse response) {
							if (object != null) {
								try {
									JSONObject tokenObject = new JSONObject();
									tokenObject.put("token", accessToken.getToken());
									tokenObject.put("expiration_date", accessToken.getExpires().getTime());
									JSONObject sessionObject = new JSONObject();
									sessionObject.put("session", tokenObject);
									mListener.onLogIn(sessionObject, FacebookListener.LOGIN_SUCCESS);
									// Clearing the listener after each outcome makes one login
									// produce one callback.
									mListener = null;
								} catch (JSONException e) {
									e.printStackTrace();
									Bugsnag.notify(e);
								}
							} else {
								mListener.onLogIn(null, response.getError().getErrorCode());
								mListener = null;
							}
						}
					}).executeAsync();
		}

		@Override
		public void onCancel() {
			mListener.onLogIn(null, FacebookListener.LOGIN_CANCELLED);
			mListener = null;
		}

		@Override
		public void onError(FacebookException error) {
			mListener.onLogIn(null, FacebookListener.LOGIN_ERROR);
			mListener = null;
		}
	};

	private Facebook(Context context) {
		FacebookSdk.sdkInitialize(context);
	}

	/**
	 * The context matters only on the first call, where a null one fails the assertion; later
	 * calls ignore it.
	 */
	public static Facebook getInstance(Context context) {
		if (sInstance == null) {
			Assert.assertNotNull(TAG + " - getInstance: context could not be null", context);
			sInstance = new Facebook(context);
		}
		return sInstance;
	}

	/**
	 * Does nothing unless the fragment is attached to an activity and permissions is non-null;
	 * entries for which optString yields null are skipped.
	 */
	public final <T extends Fragment & FacebookListener> void login(@NonNull T fragment, JSONArray permissions) {
		FragmentActivity activity = fragment.getActivity();
		if (activity != null && permissions != null) {
			mListener = fragment;
			int count = permissions.length();
			ArrayList<String> perms = new ArrayList<>(count);
			String perm;
			for (int i = 0; i < count; i++) {
				perm = permissions.optString(i, null);
				if (perm != null) {
					perms.add(perm);
				}
			}
			mCallbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(mCallbackManager, mCallback);
			// Logging out first makes every call start a fresh login.
			LoginManager.getInstance().logOut();
			LoginManager.getInstance().logInWithReadPermissions(activity, perms);
		}
	}

	/**
	 * Returns the manager created by the latest login, or null before any login.
	 */
	public final CallbackManager getCallbackManager() {
		return mCallbackManager;
	}
}
