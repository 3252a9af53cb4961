package fr.obdelor.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.lang.ref.WeakReference;
import java.util.UUID;

/**
 * Helper class that hides all the GCM complexity.
 *
 * Use this to perform the GCM device registration. You should keep only one
 * instance of this through out the application life.
 *
 * In order to ease the GCM registration, just one method is required: getRegistrationId.
 * Simply provide this method with the current activity and you will get the registration id
 * on the parameter activity through sendRegistrationIdToBackend if there were no error.
 *
 * Facts:
 * - the registration id is stored in the sharedPreferences, therefore it persists.
 * - if you call getRegistrationId multiple times, the first one will call the server
 * and the other calls will directly pass the stored registration id to the activity
 * without a call to the server.
 *
 * In debug mode, errors are written to the logcat.
 *
 * Things you might need to do:
 * - implement GCMInterface in activity.
 */
public final class GCMHelper implements GCMRegistrationListener {
  // -- final statics members
  private final static String TAG = GCMHelper.class.getSimpleName();
  private final static String PREFERENCE_REGISTRATION_ID = "registration_id";
  private final static String PREFERENCE_APP_VERSION = "appVersion";
  private static final String PREFERENCE_DEVICE_ID = "device_id";

  // -- statics members
  private static GCMHelper sInstance;
  /**
   * Static counter. Each registration takes the next value, starting at 0, as its key in the
   * activity map.
   */
  private static int NEXT_REGISTRATION_REQUEST_CODE = 0;

  // -- members
  private SparseArray<WeakReference<Activity>> mActivityReferencesForRegistrationRequest = new SparseArray<>();
  private final boolean mDebug;

  private GCMHelper(boolean debug) {
    mDebug = debug;
  }

  /* factory */
  public static GCMHelper getInstance() {
    // The debug flag is fixed by whichever getInstance call runs first.
    if (sInstance == null)
      sInstance = new GCMHelper(false);
    return sInstance;
  }

  /**
   * Allows to instantiate, on first call, GCMHelper with debug.
   * @param debug true or false
   * @return the singleton of GCMHelper
   */
  public static GCMHelper getInstance(boolean debug) {
    // The debug argument is ignored once an instance exists.
    if (sInstance == null)
      sInstance = new GCMHelper(debug);
    return sInstance;
  }

  /* methods */

  /**
   * Register for notifications and call the sendRegistrationIdToBackend
   * method on the parameter activity with the registration id as a parameter.
   *
   * @param activity the activity that receives the registration id
   * @param <T> an activity implementing GCMInterface
   */
  public final <T extends Activity & GCMInterface> void getRegistrationId(T activity) {
    if (checkPlayServices(activity)) {
      String regid = getRegId(activity);

      // An empty ID means none is stored, or it was stored under another app version, so a new
      // registration is started.
      if (regid.equals("")) {
        registerInBackground(activity);
      } else {
        activity.sendRegistrationIdToBackend(regid);
      }
    } else {
      if (mDebug) Log.i(TAG, "No valid Google Play Services APK found.");
    }
  }

  /**
   * Gets a unique identifier for this device.
   *
   * @param context current context
   * @return unique identifier for this device
   */
  public final String getDeviceId(Context context) {
    // The device ID lives in its own preference file named after this class, separate from the
    // registration ID.
    SharedPreferences prefs = context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
    String sID = prefs.getString(PREFERENCE_DEVICE_ID, "");

    // Generated once and committed synchronously, so later calls return the same ID.
    if (sID.length() == 0) {
      sID = UUID.randomUUID().toString();
      prefs.edit().putString(PREFERENCE_DEVICE_ID, sID).commit();
    }

    return sID;
  }

  /**
   * Listen for the result from the {@link GCMRegistrationIntentService}
   * service.
   *
   * @param token The result of a registration process.
   * @param requestCode The request code of the registration request.
   */
  @Override
  public synchronized void onTokenRefreshed(final String token, int requestCode) {
    if (mDebug) {
      Log.d(TAG, "Device registered, registration ID=" + token);
    }

    // Only requests made through registerInBackground have an entry. Other request codes find
    // nothing and are ignored.
    WeakReference<Activity> reference = mActivityReferencesForRegistrationRequest.get(requestCode);

    if (reference != null) {
      final Activity activity = reference.get();

      // If the activity has been garbage collected, the token is neither stored nor forwarded, and
      // the entry stays in the map.
      if (activity != null) {
        // store the gcm registration id and call the backend method if registration was successful.
        storeRegistrationId(activity, token);

        if (activity instanceof GCMInterface) {
          // The registration service calls from its worker thread; the activity hears on its own.
          activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              ((GCMInterface) activity).sendRegistrationIdToBackend(token);
            }
          });
        }

        mActivityReferencesForRegistrationRequest.remove(requestCode);
      }
    }
  }

  /**
   * Check the device to make sure it has the Google Play Services APK.
   */
  private <T extends Activity & GCMInterface> boolean checkPlayServices(final T activity) {
    GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
    int result = googleAPI.isGooglePlayServicesAvailable(activity);

    if (result != ConnectionResult.SUCCESS) {
      // A resolvable error starts the Play services fix. On success, the listener calls
      // getRegistrationId again.
      if (googleAPI.isUserResolvableError(result)) {
        Task<Void> task = googleAPI.makeGooglePlayServicesAvailable(activity);
        task.addOnCompleteListener(new OnCompleteListener<Void>() {
          @Override
          public void onComplete(@NonNull Task<Void> task) {
            // retry getRegistrationId once Google Play services have been made available.
            if (task.getException() == null) {
              getRegistrationId(activity);
            }
          }
        });

        // Only a task that has already finished without error lets this call continue. Otherwise
        // it returns false and leaves the retry to the listener.
        if (task.isComplete()) {
          return task.getException() == null;
        }
      } else {
        if (mDebug) Log.i(TAG, "This device is not supported.");
        // The device is unsupported, so the calling activity is closed.
        activity.finish();
      }
      return false;
    }
    return true;
  }

  /**
   * Gets the current registration ID for application on GCM service, if there is one.
   * <p>
   * If result is empty, the app needs to register.
   *
   * @return registration ID, or empty string if there is no existing
   * registration ID.
   */
  private String getRegId(Context context) {
    final SharedPreferences prefs = getGCMPreferences(context);
    String registrationId = prefs.getString(PREFERENCE_REGISTRATION_ID, "");
    if (registrationId.equals("")) {
      if (mDebug) Log.i(TAG, "Registration not found.");
      return "";
    }
    // Check if app was updated; if so, it must clear the registration ID
    // since the existing regID is not guaranteed to work with the new
    // app version.
    int registeredVersion = prefs.getInt(PREFERENCE_APP_VERSION, Integer.MIN_VALUE);
    // The Integer.MIN_VALUE default never matches a real version, so a missing stored version
    // counts as changed.
    int currentVersion = getAppVersion(context);
    // A stale ID is not removed here. storeRegistrationId overwrites it after the next
    // registration.
    if (registeredVersion != currentVersion) {
      if (mDebug) Log.i(TAG, "App version changed.");
      return "";
    }
    return registrationId;
  }

  /**
   * @return Application's {@code SharedPreferences}.
   */
  private SharedPreferences getGCMPreferences(Context context) {
    // The file name is the runtime class of the context. An ID stored through one activity class
    // is therefore not found through another.
    return context.getSharedPreferences(context.getClass().getSimpleName(), Context.MODE_PRIVATE);
  }

  /**
   * @return Application's version code from the {@code PackageManager}.
   */
  private int getAppVersion(Context context) {
    try {
      PackageInfo packageInfo = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0);
      // This versionCode is the number compared in getRegId.
      return packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      // should never happen
      throw new RuntimeException("Could not get package name: " + e);
    }
  }

  /**
   * Registers the application with GCM servers asynchronously.
   * <p>
   * Stores the registration ID in the app's {@code SharedPreferences}.
   * <p>
   * This method should be called only when don't have a registration ID and once a device app version has changed.
   */
  private synchronized void registerInBackground(Activity activity) {
    // Start IntentService to register this application with GCM.
    Intent intent = new Intent(activity, GCMRegistrationIntentService.class);

    GCMRegistrationIntentService.addRegistrationListener(this);

    int requestCode = NEXT_REGISTRATION_REQUEST_CODE++;
    // A weak reference, so a pending registration does not keep the activity alive.
    mActivityReferencesForRegistrationRequest.put(requestCode, new WeakReference<>(activity));

    // The request code goes with the intent so onTokenRefreshed can find the waiting activity.
    intent.putExtra(GCMRegistrationIntentService.REQUEST_CODE, requestCode);
    activity.startService(intent);
  }

  /**
   * Stores the registration ID and app versionCode in the application's shared preferences.
   */
  private void storeRegistrationId(Context context, String regId) {
    int appVersion = getAppVersion(context);
    if (mDebug) Log.i(TAG, "Saving regId on app version " + appVersion);
    SharedPreferences prefs = getGCMPreferences(context);
    // The ID and version are written together and committed synchronously, so getRegId always
    // checks against the version the ID was saved with.
    prefs.edit()
        .putString(PREFERENCE_REGISTRATION_ID, regId)
        .putInt(PREFERENCE_APP_VERSION, appVersion)
        .commit();
  }
}
