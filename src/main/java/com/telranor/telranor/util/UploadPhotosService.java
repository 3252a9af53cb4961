/*
 * Uploads a batch of local photo files to one album through a web API in the background, one POST
 * per photo, and reports progress through a notification and local broadcasts. onHandleIntent
 * acquires a wake lock and reads the base URL, album id, header values and notification texts from
 * the intent extras. It then hands the photo URIs to an UploadPhotosTask running on the AsyncTask
 * thread pool. The task uploads the photos in order and broadcasts around each one, and its
 * progress and result callbacks call sendNotification to update a single notification per batch.
 * The header and text fields and mFailingUpload are shared between the service and the task, and
 * the task's onPostExecute releases the wake lock that onHandleIntent acquired.
 */
package com.telranor.telranor.util;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Report;
import com.telranor.telranor.Telranor;
import com.telranor.telranor.R;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.cobaltians.cobalt.Cobalt;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A background service to upload photos.
 *
 */
public class UploadPhotosService extends IntentService
{
	// Static
	/**
	 * Usual tag for logs
	 */
	private static final String TAG = UploadPhotosService.class.getSimpleName();
	/**
	 * Tag for wakelock
	 */
	private static final String WAKELOCK_TAG = "com.telranor.telranor.util.UploadPhotosService.WAKELOCK_TAG";
	/**
	 * Extra : base url for the api
	 */
	public static final String EXTRAS_BASE_URL = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_BASE_URL";
	/**
	 * Extra : identifier of the album to upload to
	 */
	public static final String EXTRAS_ALBUM_ID = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_ALBUM_ID";
	/**
	 * Extra : text to display as title when upload running
	 */
	public static final String EXTRAS_RUNNING_TEXT = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_RUNNING_TEXT";
	/**
	 * Extra : text to display as title when upload succeeded
	 */
	public static final String EXTRAS_SUCCESS_TEXT = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_SUCCESS_TEXT";
	/**
	 * Extra : text to display as title when upload partially succeeded
	 */
	public static final String EXTRAS_PARTIAL_SUCCESS_TEXT = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_PARTIAL_SUCCESS_TEXT";
	/**
	 * Extra : text to display as title when upload failed
	 */
	public static final String EXTRAS_FAILURE_TEXT = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_FAILURE_TEXT";
	/**
	 * Extra : value of the Authorization header
	 */
	public static final String EXTRAS_HEADER_AUTH = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_HEADER_AUTH";
	/**
	 * Extra : value of the Mobile-App header
	 */
	public static final String EXTRAS_HEADER_MOBILEAPP = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_HEADER_MOBILEAPP";
	/**
	 * Extra : value of the Mobile-App-Version header
	 */
	public static final String EXTRAS_HEADER_MOBILEAPPVERSION = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_HEADER_MOBILEAPPVERSION";
	/**
	 * Extra : the URIs of the photos to upload : Strings
	 */
	public static final String EXTRAS_PHOTOS_ARRAY = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_PHOTOS_ARRAY";
	public static final String EXTRAS_DATA = "com.telranor.telranor.util.UploadPhotosService.EXTRAS_DATA";

	// Objects
	private Notification mNotificationICS;
	/**
	 * Builder for API 16 and later; sendNotification replaces it with a new builder on every call.
	 */
	private Notification.Builder mNotificationBuilder;
	/**
	 * Builder for API levels below 16, also rebuilt on every sendNotification call.
	 */
	private Notification.Builder mNotificationBuilderICS;
	private NotificationManager mNotificationManager;
	/**
	 * Created on the first intent and reused afterwards, so acquisitions from several batches add
	 * up on the same lock.
	 */
	private PowerManager.WakeLock mWakeLock;

	// Objects for Strings
	private String mAuthorisation;
	private String mMobileApp;
	private String mMobileAppVersion;
	private String mUploadingText;
	private String mSuccessText;
	private String mPartialSuccessText;
	private String mFailureText;

	// Misc
	private boolean mFailingUpload;

	/**
	 * IntentService needs a name for its worker thread, and the log tag is reused for it.
	 */
	public UploadPhotosService()
	{
		super(TAG);
	}

	/**
	 * Runs on the IntentService worker thread for each start intent, but only prepares state and
	 * starts the upload task. The uploads themselves happen on the AsyncTask pool, and the wake
	 * lock acquired here is released in that task's onPostExecute.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Acquire WakeLock
		PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
		// A partial wake lock keeps the CPU running with the screen off. The service keeps one
		// counted lock: each intent acquires it once and its batch releases it once.
		if (mWakeLock == null)
			mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_TAG);
		mWakeLock.acquire();

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String baseUrl = intent.getStringExtra(EXTRAS_BASE_URL);
		// If the album id extra is absent, -1 is used and ends up in the upload URL, the
		// notification data and the broadcasts.
		long albumId = intent.getLongExtra(EXTRAS_ALBUM_ID, -1);

		// Texts & Strings
		mAuthorisation = (intent.hasExtra(EXTRAS_HEADER_AUTH)) ? intent.getStringExtra(EXTRAS_HEADER_AUTH) : "Bearer ";
		// Each header value and notification text falls back to a default when its extra is
		// absent, and the default texts come from string resources. Since these are service
		// fields, every new intent overwrites them.
		mMobileApp = (intent.hasExtra(EXTRAS_HEADER_MOBILEAPP)) ? intent.getStringExtra(EXTRAS_HEADER_MOBILEAPP) : "1";
		mMobileAppVersion = (intent.hasExtra(EXTRAS_HEADER_MOBILEAPPVERSION)) ? intent.getStringExtra(EXTRAS_HEADER_MOBILEAPPVERSION) : "";
		mUploadingText = (intent.hasExtra(EXTRAS_RUNNING_TEXT)) ? intent.getStringExtra(EXTRAS_RUNNING_TEXT) : getResources().getString(R.string.uploading_text);
		mSuccessText = (intent.hasExtra(EXTRAS_SUCCESS_TEXT)) ? intent.getStringExtra(EXTRAS_SUCCESS_TEXT) : getResources().getString(R.string.success_text);
		mPartialSuccessText = (intent.hasExtra(EXTRAS_PARTIAL_SUCCESS_TEXT)) ? intent.getStringExtra(EXTRAS_PARTIAL_SUCCESS_TEXT) : getResources().getString(R.string.partial_success_text);
		mFailureText = (intent.hasExtra(EXTRAS_FAILURE_TEXT)) ? intent.getStringExtra(EXTRAS_FAILURE_TEXT) : getResources().getString(R.string.failure_text);

		// The photo list extra is required because its size is read directly. Each entry is a URI
		// string whose path must name a local file.
		ArrayList<String> photosArrayList = intent.getStringArrayListExtra(EXTRAS_PHOTOS_ARRAY);
		String[] photosArray = new String[photosArrayList.size()];
		photosArrayList.toArray(photosArray);

		// THREAD_POOL_EXECUTOR is used instead of the default serial executor, so batches from
		// separate intents can upload at the same time.
		new UploadPhotosTask(this, baseUrl, albumId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, photosArray);
	}

	/**
	 * Send a custom notification to NotificationCenter.
	 *
	 * @param notificationType the kind of notification to send
	 * @param identifier       an identifier for this notification
	 * @param albumId          the album to show when the notification is opened
	 */
	private void sendNotification(NotificationType notificationType, int identifier, long albumId, int current, int total)
	{
		// Builds a fresh notification on each call and posts it under identifier, so the progress
		// and final notices of one batch replace each other. The current and total values only
		// feed the progress bar in the UPLOADING case on API 16 and later.
		try
		{
			// Content to be displayed
			JSONObject notificationContent = new JSONObject();
			notificationContent.put("action", "showAlbum");
			notificationContent.put("id", albumId);

			// Full content to be transmitted to callback
			JSONObject data = new JSONObject();
			data.put("notification", notificationContent);

			// Add params
			Cobalt cobalt = Cobalt.getInstance(getApplicationContext());
			// Tapping the notification opens the default controller's index.html with a data extra
			// such as {"notification":{"action":"showAlbum","id":7}} for album 7. NEW_TASK is
			// needed because the activity is started from outside an activity.
			Intent intent = cobalt.getIntentForController("default", "index.html");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("data", data.toString());
			// The album id cast to int is the request code, which keeps the pending intents of
			// different albums apart.
			PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), (int) albumId, intent, 0);

			// getNotification() is used below API 16 because build() only exists from API 16, and
			// this branch shows no progress bar.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				// Build notification
				mNotificationBuilderICS = new Notification.Builder(this).setSmallIcon(R.drawable.logo_notification).setContentIntent(pendingIntent);

				// Append to notification
				switch (notificationType)
				{
					// Uploading
					case UPLOADING:
						// Ongoing and not auto-cancelled, so the user cannot dismiss the notice
						// while the upload runs.
						mNotificationBuilderICS.setContentTitle(mUploadingText).setTicker(mUploadingText).setOngoing(true).setAutoCancel(false);
						break;
					// Success => can mean partial success if mFailingUpload was set during upload
					case SUCCESS:
						if (mFailingUpload)
							mNotificationBuilderICS.setContentTitle(mPartialSuccessText).setTicker(mPartialSuccessText).setOngoing(false).setAutoCancel(true);
						else
							mNotificationBuilderICS.setContentTitle(mSuccessText).setTicker(mSuccessText).setOngoing(false).setAutoCancel(true);
						break;
					// Failure
					case FAILURE:
						mNotificationBuilderICS.setContentTitle(mFailureText).setTicker(mFailureText).setOngoing(false).setAutoCancel(true);
						break;
					default:
						break;
				}

				// Create notification and display
				mNotificationICS = mNotificationBuilderICS.getNotification();
				mNotificationManager.notify(identifier, mNotificationICS);
			}
			else
			{
				// Build notification
				mNotificationBuilder = new Notification.Builder(this).setSmallIcon(R.drawable.logo_notification).setContentIntent(pendingIntent);

				// setColor and setCategory exist only from API 21.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					mNotificationBuilder.setColor(getResources().getColor(R.color.accent_telranor));

				// Append to notification
				switch (notificationType)
				{
					// Uploading
					case UPLOADING:
						// Draws a determinate bar, for example 2 of 5 while the second of five
						// photos uploads.
						mNotificationBuilder.setContentTitle(mUploadingText).setTicker(mUploadingText).setProgress(total, current, false).setOngoing(true).setAutoCancel(false);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							mNotificationBuilder.setCategory(Notification.CATEGORY_PROGRESS);
						break;
					// Success => can mean partial success if mFailingUpload was set during upload
					case SUCCESS:
						if (mFailingUpload)
							mNotificationBuilder.setContentTitle(mPartialSuccessText).setTicker(mPartialSuccessText).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true);
						else
							mNotificationBuilder.setContentTitle(mSuccessText).setTicker(mSuccessText).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							mNotificationBuilder.setCategory(Notification.CATEGORY_STATUS);
						break;
					// Failure
					case FAILURE:
						mNotificationBuilder.setContentTitle(mFailureText).setTicker(mFailureText).setOngoing(false).setAutoCancel(true);
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
							mNotificationBuilder.setCategory(Notification.CATEGORY_ERROR);
						break;
					default:
						break;
				}

				// Create notification and display
				mNotificationManager.notify(identifier, mNotificationBuilder.build());
			}
		}
		catch (JSONException e)
		{
			// A JSONException can only come from the put calls above, and if one occurs no
			// notification is posted.
			e.printStackTrace();
		}
	}

	/**
	 * Sends a Bugsnag report for the error. Before delivery, the callback copies each request
	 * entry (URL, method, filtered headers and body) into a "request" tab, and the status code,
	 * response headers and response body into "errorInfo". Null headers are stored as null rather
	 * than as a list.
	 */
	private void notifyPhotoUploadFailure(final Throwable error, final int statusCode, final Header[] headers, final Object errorResponse, final Map<String, Object> request) {
		Bugsnag.notify(error, new com.bugsnag.android.Callback() {
			@Override
			public void beforeNotify(Report report) {
				com.bugsnag.android.Error bugsnagError = report.getError();

				for (Map.Entry<String, Object> requestEntry : request.entrySet()) {
					bugsnagError.addToTab("request", requestEntry.getKey(), requestEntry.getValue());
				}

				bugsnagError.addToTab("errorInfo", "statusCode", statusCode);
				bugsnagError.addToTab("errorInfo", "headers", headers == null ? null : Arrays.asList(headers));
				bugsnagError.addToTab("errorInfo", "response", errorResponse);
			}
		});
	}

	/**
	 * Enum for notifications types.
	 */
	private enum NotificationType
	{
		UPLOADING, SUCCESS, FAILURE
	}

	/**
	 * Class to handle upload in background
	 */
	private final class UploadPhotosTask extends AsyncTask<String, Integer, Boolean>
	{
		// Fields
		private final String mBaseUrl;
		private final long mAlbumId;
		/**
		 * The current time in milliseconds truncated to int. It is both the notification id and
		 * the upload_id sent with every photo of the batch.
		 */
		private final int mCollapseKey;
		/**
		 * Set in doInBackground and read on the main thread by onProgressUpdate and onPostExecute.
		 * It stays 0 when the base URL is null.
		 */
		private int mPhotosLength;
		/**
		 * Becomes true as soon as any photo of the batch succeeds and never goes back to false.
		 */
		private boolean mSuccess;

		//Context
		private Context mContext;


		/**
		 * Constructor
		 */
		public UploadPhotosTask(Context context, String baseUrl, long albumId)
		{
			mBaseUrl = baseUrl;
			mAlbumId = albumId;
			mCollapseKey = (int) System.currentTimeMillis();
			// Resets the service-wide flag so that failures from an earlier batch do not mark this
			// one as partial.
			mFailingUpload = false;
			mContext = context;
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			// Without a base URL nothing is uploaded, and mSuccess stays false, so the batch ends
			// with a FAILURE notification.
			if (mBaseUrl != null)
			{
				// For example, a base URL ending in /api and album 7 give …/api/albums/7/photos.
				String url = mBaseUrl + "/albums/" + mAlbumId + "/photos";

				mPhotosLength = params.length;
				for (int i = 0; i < mPhotosLength; i++)
				{
					// Progress is 1-based: with 3 photos it reads 1/3 while the first one uploads
					// and 3/3 during the last.
					publishProgress(i + 1);
					final String imagePath = params[i];
					// Final copies for the response callbacks; number is the 0-based index used in
					// debug logs and the report body.
					final int number = i;

					// Tells listeners which file is about to upload, before any outcome is known.
					Intent intent = new Intent(LocalBroadcastIntent.ACTION_UPLOADING_IMAGE);
					intent.putExtra(LocalBroadcastIntent.EXTRA_ALBUM_ID, mAlbumId);
					intent.putExtra(LocalBroadcastIntent.EXTRA_IMAGE_PATH, imagePath);
					LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

					try
					{
						RequestParams requestParams = new RequestParams();
						// Every photo of the batch carries the same upload_id and its own 0-based
						// index.
						requestParams.put("upload_id", mCollapseKey);
						requestParams.put("index", i);
						// The URI's path is opened as a file. A missing file throws
						// FileNotFoundException, an IOException handled below.
						File file = new File(Uri.parse(params[i]).getPath());
						FileInputStream fileStream = new FileInputStream(file);
						requestParams.put("file", fileStream);
						SyncHttpClient client = new SyncHttpClient();
						client.addHeader("Authorization", mAuthorisation);
						client.addHeader("Mobile-App", mMobileApp);
						client.addHeader("Mobile-App-Version", mMobileAppVersion);
						// 120000 ms is a two-minute timeout.
						client.setTimeout(120000);

						final Map<String, Object> request = new HashMap<>(4);
						request.put("URL", url);
						request.put("method", "POST");

						// Request metadata for error reports; the token itself is not reported
						Map<String, String> headers = new HashMap<>(3);
						// Only the masked Authorization value goes into error reports, while the
						// real value is sent as a header above.
						headers.put("Authorization", "[FILTERED]");
						headers.put("Mobile-App", mMobileApp);
						headers.put("Mobile-App-Version", mMobileAppVersion);
						request.put("headers", headers);

						Map<String, String> body = new HashMap<>(3);
						body.put("upload_id", Integer.toString(mCollapseKey));
						body.put("index", Integer.toString(number));
						body.put("file", imagePath);
						request.put("body", body);

						// SyncHttpClient blocks until the request ends and runs these callbacks on
						// this thread before post returns. That makes mSuccess and mFailingUpload
						// already updated for the next photo and for the final return.
						client.post(getApplicationContext(), url, requestParams, new JsonHttpResponseHandler()
						{
							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response)
							{
								super.onSuccess(statusCode, headers, response);

								// Successful HTTP response
								if (statusCode == 200 && response != null && response.optBoolean("success", false))
								{
									// Set flag mSuccess to true
									mSuccess = true;

									Intent intent = new Intent(LocalBroadcastIntent.ACTION_UPDATING_PHOTO);
									intent.putExtra(LocalBroadcastIntent.EXTRA_ALBUM_ID, mAlbumId);
									intent.putExtra(LocalBroadcastIntent.EXTRA_IMAGE_PATH, imagePath);
									intent.putExtra(LocalBroadcastIntent.EXTRA_RESPONSE, response.toString());
									LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

									if (Telranor.DEBUG) Log.i(TAG, "doInBackground " + (number + 1) + "/" + mPhotosLength + ": photo upload success.");
								}
								// Otherwise the photo is lost: the batch is at best a partial success
								else
								{
									mFailingUpload = true;
								}
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject errorResponse) {
								// The three onFailure overloads handle JSON object, plain string
								// and JSON array error bodies. Each one marks the batch as
								// partial, reports to Bugsnag and broadcasts the path along with
								// any response body.
								super.onFailure(statusCode, headers, error, errorResponse);
								// Set flag mFailingUpload to true
								mFailingUpload = true;

								notifyPhotoUploadFailure(error, statusCode, headers, errorResponse, request);
								Intent intent = new Intent(LocalBroadcastIntent.ACTION_UPDATING_PHOTO);
								intent.putExtra(LocalBroadcastIntent.EXTRA_ALBUM_ID, mAlbumId);
								intent.putExtra(LocalBroadcastIntent.EXTRA_IMAGE_PATH, imagePath);
								if (errorResponse != null)
									intent.putExtra(LocalBroadcastIntent.EXTRA_RESPONSE, errorResponse.toString());
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

								if (Telranor.DEBUG) Log.d(TAG, "doInBackground/onFailure with statusCode = " + statusCode + " and errorResponse = " + ((errorResponse != null) ? errorResponse.toString() : "NULL"));
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error)
							{
								super.onFailure(statusCode, headers, responseString, error);
								// Set flag mFailingUpload to true
								mFailingUpload = true;
								notifyPhotoUploadFailure(error, statusCode, headers, responseString, request);
								Intent intent = new Intent(LocalBroadcastIntent.ACTION_UPDATING_PHOTO);
								intent.putExtra(LocalBroadcastIntent.EXTRA_ALBUM_ID, mAlbumId);
								intent.putExtra(LocalBroadcastIntent.EXTRA_IMAGE_PATH, imagePath);
								intent.putExtra(LocalBroadcastIntent.EXTRA_RESPONSE, responseString);
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

								if (Telranor.DEBUG) Log.d(TAG, "doInBackground/onFailure with statusCode = " + statusCode + " and responseString = " + responseString);
							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable e, JSONArray errorResponse)
							{
								super.onFailure(statusCode, headers, e, errorResponse);
								// Set flag mFailingUpload to true
								mFailingUpload = true;
								notifyPhotoUploadFailure(e, statusCode, headers, errorResponse, request);
								Intent intent = new Intent(LocalBroadcastIntent.ACTION_UPDATING_PHOTO);
								intent.putExtra(LocalBroadcastIntent.EXTRA_ALBUM_ID, mAlbumId);
								intent.putExtra(LocalBroadcastIntent.EXTRA_IMAGE_PATH, imagePath);
								if (errorResponse != null)
									intent.putExtra(LocalBroadcastIntent.EXTRA_RESPONSE, errorResponse.toString());
								LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

								if (Telranor.DEBUG) Log.d(TAG, "in doInBackground/onFailure with statusCode = " + statusCode + " and JSONArray errorResponse = " + ((errorResponse != null) ? errorResponse.toString() : "NULL"));
							}
						});
						// Closed only after post returns, which is safe because the synchronous
						// client has finished reading the stream by then.
						fileStream.close();
					}
					catch (final IOException ioException) {
						// Any IOException here, including a missing file, counts as a failed
						// photo. This path also sends no ACTION_UPDATING_PHOTO broadcast.
						mFailingUpload = true;
						if (Telranor.DEBUG) Log.w(TAG, "doInBackground: photo " + imagePath + " not found.");
						ioException.printStackTrace();
						Bugsnag.notify(ioException, new com.bugsnag.android.Callback() {
							@Override
							public void beforeNotify(Report report) {
								com.bugsnag.android.Error error = report.getError();
								error.addToTab("errorInfo", "reason", "photo " + imagePath + " not found.");
							}
						});
					}
				}
			}

			else
			{
				if (Telranor.DEBUG) Log.w(TAG, "doInBackground: baseUrl is null.");
			}

			// True if at least one photo succeeded: uploading 1 of 3 photos still returns true.
			return mSuccess;
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			super.onProgressUpdate(values);

			// Set flag to true
			Telranor.UPLOAD_PENDING = true;
			// Runs on the main thread for each published index, and re-sets the global pending
			// flag every time.
			sendNotification(NotificationType.UPLOADING, mCollapseKey, mAlbumId, values[0], mPhotosLength);
		}


		@Override
		protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);

			// Set flag to false to deactivate upload's visual indicator
			Telranor.UPLOAD_PENDING = false;

			// Determine success string to send with notification
			NotificationType notificationType = success ? NotificationType.SUCCESS : NotificationType.FAILURE;

			// With 3 photos where the second fails, success is true and mFailingUpload is true, so
			// the notice uses the partial-success text. If all three fail, success is false and
			// the FAILURE text is shown.
			sendNotification(notificationType, mCollapseKey, mAlbumId, mPhotosLength, mPhotosLength);

			// Send intent to update album, flagged as partial if any upload failed
			boolean partial = !success || mFailingUpload;
			Intent intent = new Intent(LocalBroadcastIntent.ACTION_UPDATE_ALBUM);
			intent.putExtra(LocalBroadcastIntent.EXTRA_ALBUM_ID, mAlbumId);
			intent.putExtra(LocalBroadcastIntent.EXTRA_PARTIAL, partial);
			LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

			// Stop wakelock
			mWakeLock.release();
		}
	}
}
