/*
 * Turns push messages into system notifications. onMessageReceived parses the message's "data"
 * string as JSON, picks a notification id from "collapse_key" or from the "action" field, stores
 * it back into the data, and hands the data to PostNotificationTask. The task builds a
 * notification that opens the Cobalt "root" controller with the data in its extras, optionally
 * downloads an avatar as the large icon, and posts it through the inherited mNotificationManager.
 * Messages without "data" are dropped.
 */
package com.telranor.telranor.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.telranor.telranor.Telranor;
import com.telranor.telranor.R;

import fr.obdelor.gcm.GCMAbstractListenerService;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.cobaltians.cobalt.Cobalt;
import org.json.JSONException;
import org.json.JSONObject;

public class TelranorGCMListenerService extends GCMAbstractListenerService {

	/**
	 * Intent extra that carries {"notification": data} as a JSON string.
	 */
	public static final String EXTRAS_NOTIFICATION_DATA = "com.telranor.telranor.notifications.TelranorGCMIntentService.EXTRAS_NOTIFICATION_DATA";
	private static final String TAG = TelranorGCMListenerService.class.getSimpleName();
	private static final String NOTIFICATION_ACTION = "action";

	private static final String NOTIFICATION_USER_ID = "user_id";

	private static final String NOTIFICATION_AVATAR_URL = "avatar_url";

	/**
	 * Fixed ids for each action; an action that matches none of them gets id 0 from
	 * getNotificationId.
	 */
	private static final int ALBUM_NOTIFICATION_ID = 2;

	private static final int FEED_NOTIFICATION_ID = 3;

	private static final int MESSAGE_SHOW_NOTIFICATION_ID = 4;

	private static final int MESSAGE_CREATE_NOTIFICATION_ID = 5;

	private static final int MESSAGE_RECEIVED_NOTIFICATION_ID = 6;

	private static final String NOTIFICATION_ACTION_ALBUM = "showAlbum";

	private static final String NOTIFICATION_ACTION_FEED = "feedUser";

	private static final String NOTIFICATION_ACTION_MESSAGE_SHOW = "showMessage";

	private static final String NOTIFICATION_ACTION_MESSAGE_CREATE = "createMessage";

	private static final String NOTIFICATION_RECEIVED = "receivedNotifications";

	@Override
	public void onMessageReceived(String from, Bundle bundle) {

		// initialize variables
		JSONObject data;

		// print the dump if debug
		if (Telranor.DEBUG) {
			// Debug-only dump in the form "{key: value, ...}", for example "{data: {...},
			// collapse_key: null}".
			Object[] keys = bundle.keySet()
								  .toArray();

			String dumpGcm = "{";
			for (int i = 0; i < keys.length; i++) {
				dumpGcm += keys[i] + ": ";
				Object o = bundle.get((String) keys[i]);
				dumpGcm += (o != null ? o.toString() : "null");
				if (i + 1 < keys.length)
					dumpGcm += ", ";
			}
			dumpGcm += "}";
			Log.i(TAG, "onMessage: " + dumpGcm);
		}

		try {
			// A bundle without "data" posts nothing; a "data" value that is not JSON is caught
			// below.
			if(bundle.containsKey("data")) {
				data = new JSONObject(bundle.getString("data"));
				// A decimal "collapse_key" becomes the notification id, so messages with the same
				// key replace each other's notification. Any other key gives the action's id.
				int notificationId;
				try {
					// A missing key makes parseInt(null) throw NumberFormatException as well, so
					// "12" gives id 12 while "news" or no key gives the action's id.
					notificationId = Integer.parseInt(bundle.getString("collapse_key"));
				} catch (NumberFormatException e) {
					notificationId = getNotificationId(data);
				}
				// Stored in the data so that the background task can read it and the opening
				// intent carries it.
				data.put("notificationId", notificationId);
			}else {
				return;
			}

			// post notification.
			new PostNotificationTask().execute(data);
		}
		catch (JSONException e) {
			if (Telranor.DEBUG) {
				Log.e(TAG, "onMessage: data field is missing, not a JSON object or null.");
				e.printStackTrace();
			}
		}
	}

	@Override
	protected String getNotificationTitle(JSONObject data) {
		// Every notification uses the app name as its title.
		return getResources().getString(R.string.app_name);
	}

	@Override
	protected Intent getNotificationIntent(JSONObject data) {
		// Each notification opens the "root" controller at "index.html", with the message data
		// wrapped under "notification".
		Intent intent = Cobalt.getInstance(getApplicationContext())
							  .getIntentForController("root", "index.html");
		try {
			JSONObject jsonData = new JSONObject();
			jsonData.put("notification", data);
			// If wrapping fails, the intent is returned without the extra.
			intent.putExtra(EXTRAS_NOTIFICATION_DATA, jsonData.toString());
		}
		catch (JSONException e) {
			if (Telranor.DEBUG) {
				Log.e(TAG, "getNotificationIntent: data null for notification");
				e.printStackTrace();
			}
		}
		return intent;
	}

	@Override
	protected int getNotificationId(JSONObject data) {
		// Stays 0 when the action is missing or unknown; for example, "feedUser" gives 3.
		int actionId = 0;
		try {
			switch (data.getString(NOTIFICATION_ACTION)) {
				case NOTIFICATION_ACTION_ALBUM:
					actionId = ALBUM_NOTIFICATION_ID;
					break;
				case NOTIFICATION_ACTION_FEED:
					actionId = FEED_NOTIFICATION_ID;
					break;
				case NOTIFICATION_ACTION_MESSAGE_SHOW:
					actionId = MESSAGE_SHOW_NOTIFICATION_ID;
					break;
				case NOTIFICATION_ACTION_MESSAGE_CREATE:
					actionId = MESSAGE_CREATE_NOTIFICATION_ID;
					break;
				case NOTIFICATION_RECEIVED:
					actionId = MESSAGE_RECEIVED_NOTIFICATION_ID;
			}
		}
		catch (JSONException e) {
			if (Telranor.DEBUG) {
				Log.e(TAG, "getNotificationId: action field is missing, not a String or null");
				e.printStackTrace();
			}
		}
		return actionId;
	}

	/**
	 * Load the image URLs into bitmap
	 * This method is called in a thread, should not be called in a UI thread.
	 *
	 * @return Bitmap downloaded.
	 */
	private Bitmap downloadBitmap(String theImageUrl) {
		Bitmap finalBitmap = null;
		try {
			URL url = new URL(theImageUrl);
			// Rebuilding the URL through the multi-argument URI constructor quotes illegal
			// characters, and toASCIIString encodes non-ASCII ones, so a space in the path becomes
			// %20.
			URI uri = new URI(url.getProtocol(),
							  url.getUserInfo(),
							  url.getHost(),
							  url.getPort(),
							  url.getPath(),
							  url.getQuery(),
							  url.getRef());
			url = new URL(uri.toASCIIString());
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			// The stream is closed by try-with-resources, and the connection is disconnected even
			// if reading fails.
			try (InputStream input = urlConnection.getInputStream()) {
				finalBitmap = BitmapFactory.decodeStream(input);
			} finally {
				urlConnection.disconnect();
			}

			// decodeStream yields null for data it cannot decode; otherwise the image is scaled,
			// unfiltered, to the platform's large-icon size.
			if (finalBitmap != null) {
				Resources resources = getResources();
				finalBitmap = Bitmap.createScaledBitmap(
						finalBitmap,
						(int) resources.getDimension(android.R.dimen.notification_large_icon_width),
						(int) resources.getDimension(android.R.dimen.notification_large_icon_height),
						false);
			}
		}
		catch (URISyntaxException e) {
			if (Telranor.DEBUG) e.printStackTrace();
		}
		catch (MalformedURLException e) {
			if (Telranor.DEBUG) e.printStackTrace();
		}
		catch (IOException e) {
			if (Telranor.DEBUG) e.printStackTrace();
		}
		// Null after any download, parse or decode failure.
		return finalBitmap;
	}

	@Override
	protected int getNotificationIconId(JSONObject data) {
		return R.drawable.logo_notification;
	}

	private class PostNotificationTask extends AsyncTask<JSONObject,Void,Void> {


		@Override
		protected Void doInBackground(JSONObject... params) {
			Bitmap bmp;
			// Only the first parameter is used.
			JSONObject data = params[0];
			try {
				// Both "notificationId" and "message" are required; if either is missing, nothing
				// is posted.
				int notificationId = data.getInt("notificationId");
				String message = data.getString("message");


				mNotificationManager = (NotificationManager)
						getSystemService(Context.NOTIFICATION_SERVICE);

				// Using the notification id as request code keeps one PendingIntent per id, since
				// extras alone do not make PendingIntents distinct; a new message of that id
				// updates its extras.
				PendingIntent contentIntent =
						PendingIntent.getActivity(
								TelranorGCMListenerService.this,
								notificationId,
								getNotificationIntent(data),
								PendingIntent.FLAG_UPDATE_CURRENT);

				// BigTextStyle shows the full message when expanded, and auto-cancel dismisses the
				// notification when it is tapped.
				Notification.Builder builder =
						new Notification.Builder(TelranorGCMListenerService.this)
								.setSmallIcon(getNotificationIconId(data))
								.setContentTitle(getNotificationTitle(data))
								.setStyle(new Notification.BigTextStyle().bigText(message))
								.setContentText(message)
								.setContentIntent(contentIntent)
								.setAutoCancel(true);

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					// Channels exist only from Android O, so the inherited default channel is set
					// just there.
					builder.setChannelId(DEFAULT_NOTIFICATION_CHANNEL_ID);
				}

				// create a bitmap and load the image only if we need the image.
				String avatarUrl = data.optString(NOTIFICATION_AVATAR_URL, null);
				if (avatarUrl != null) {
					bmp = downloadBitmap(avatarUrl);

					// Set the bitmap of the builder
					if (bmp != null) {
						builder.setLargeIcon(bmp);
					}
				}

				// post the notification
				mNotificationManager.notify(notificationId,
											builder.build());
			}
			catch (JSONException e) {
				if (Telranor.DEBUG) {
					Log.e(TAG, "PostNotificationTask: message field is missing, not a String or null. Abort posting notification.");
					e.printStackTrace();
				}
			}

			return null;
		}
	}
}
