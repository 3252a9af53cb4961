package fr.obdelor.gcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Derivable GCM listener service.
 * <p/>
 * This class add properly and easily GCM notifications to your Android app.
 * The only thing you have to do is to extend this class instead of
 * GcmListenerService and implement the methods to format your notification title
 * depending on your server output. In order for everything to work fine with the
 * defaults we provide, your server should add your message in the same formatting
 * as below:
 * <br/>
 * {
 * "collapse_key":"msgId",
 * "data":"{
 * \"type\":\"notification\",
 * \"title\":\"you have a new message\"
 * }",
 * "registration_ids":[
 * "<registration_id>"
 * ],
 * "message":"blablablabla"
 * }
 * <br/>
 * The "message" field will be use as the text content for your notification.
 * <p/>
 * Inside the previous data string (a stringified JSON object), we define a
 * "title" field so that we can set this text as the title of the notification.
 * <p/>
 * You can modify this title format by overriding the getNotificationTitle(JSONObject
 * data) method, and override the other ones for custom behavior.
 * <p/>
 * Make sure to define the service in the AndroidManifest.xml file.
 */
public abstract class GCMAbstractListenerService extends GcmListenerService {

  // -- final static members
  protected final static String TAG = GCMAbstractListenerService.class.getSimpleName();

  /**
   * Bundle keys read in onMessageReceived: "data" must hold a JSON object string, and "message"
   * holds the notification text.
   */
  protected final static String NOTIFICATION_DATA = "data";
  protected final static String NOTIFICATION_MESSAGE = "message";

  /**
   * Every content PendingIntent uses this fixed request code. A new message updates the extras of
   * the earlier PendingIntent.
   */
  protected final static int DEFAULT_REQUEST_CODE = 1000;
  /**
   * Every notification shares this default ID, so each new one replaces the one shown before.
   */
  protected final static int DEFAULT_NOTIFICATION_ID = 0;

  private static final String SHARED_PREFERENCES = GCMAbstractListenerService.class.getName() + ".SHARED_PREFERENCES";
  private static final String NOTIFICATION_CHANNELS_SET = GCMAbstractListenerService.class.getName() + ".NOTIFICATION_CHANNELS_SET";

  /**
   * On Android 8 and later, notifications are posted to this channel. The channel must first be
   * created through createNotificationChannels, or the notifications are not shown.
   */
  protected static final String DEFAULT_NOTIFICATION_CHANNEL_ID = GCMAbstractListenerService.class.getName() + ".DEFAULT_NOTIFICATION_CHANNEL_ID";

  // -- members
  protected NotificationManager mNotificationManager;
  protected final boolean mDebug;

  /**
   * The system creates services through a no-arg constructor. A subclass that wants debug logging
   * needs its own no-arg constructor calling super(true).
   */
  public GCMAbstractListenerService() {
    this(false);
  }

  public GCMAbstractListenerService(boolean debug) {
    mDebug = debug;
  }

  @Override
  public void onMessageReceived(String from, Bundle bundle) {
    if (mDebug) {
      // Logs every extra as {key: value, key2: value2}, writing null values as "null".
      StringBuilder builder = new StringBuilder("{");

      Object[] keys = bundle.keySet().toArray();

      for (int i = 0; i < keys.length; i++) {
        builder.append(keys[i]).append(": ");
        Object item = bundle.get((String) keys[i]);
        builder.append(item != null ? item.toString() : "null");

        if (i + 1 < keys.length) {
          builder.append(", ");
        }
      }

      builder.append("}");
      Log.i(TAG, "onMessage: " + builder.toString());
    }

    try {
      // A missing data string, or one that is not a JSON object, throws JSONException, and no
      // notification is posted.
      String json = bundle.getString(NOTIFICATION_DATA);
      if (json == null) throw new JSONException("no data");
      JSONObject data = new JSONObject(json);

      String msg = bundle.getString(NOTIFICATION_MESSAGE);

      // Without a message there is nothing to show, so no notification is posted.
      if (msg != null) {
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent intent = PendingIntent.getActivity(this, DEFAULT_REQUEST_CODE, getNotificationIntent(data), PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder = new Notification.Builder(this)
            .setSmallIcon(getNotificationIconId(data))
            .setContentTitle(getNotificationTitle(data))
            .setStyle(new Notification.BigTextStyle().bigText(msg))
            .setContentText(msg)
            .setContentIntent(intent);

        // Channel IDs only exist from Android 8 (O).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          builder.setChannelId(DEFAULT_NOTIFICATION_CHANNEL_ID);
        }

        mNotificationManager.notify(getNotificationId(data), builder.build());
      } else {
        if (mDebug) {
          Log.e(TAG, "onMessage: message field is missing, not a String or null.");
        }
      }
    } catch (JSONException e) {
      if (mDebug) {
        Log.e(TAG, "onMessage:  data field is missing, not a JSON object or null.");
      }
    }
  }

  /**
   * Creates the default notification channels (above Android 8).
   * <p>
   * Needs to be called once at initialization for constructors. This is
   * costless once the channels are set (so no need to worry about that part).
   *
   * @param context The context for this operation.
   */
  public static void createNotificationChannels(@NonNull Context context) {
    // Below Android 8 there are no channels, so this method does nothing there.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      SharedPreferences sp = context.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);

      // only create the channels if they have not been set already.
      if (!sp.getBoolean(NOTIFICATION_CHANNELS_SET, false)) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);

        NotificationChannel channel = new NotificationChannel(GCMAbstractListenerService.DEFAULT_NOTIFICATION_CHANNEL_ID,
            context.getString(R.string.notification_channel_name_default),
            NotificationManager.IMPORTANCE_DEFAULT);

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
            .build();
        channel.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            audioAttributes);

        channel.enableVibration(true);
        channel.setVibrationPattern(getDefaultVibratePattern());

        channel.enableLights(true);
        channel.setLightColor(context.getColor(R.color.notification_channel_light_color_default));

        channel.setShowBadge(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

        notificationManager.createNotificationChannel(channel);

        // The flag is recorded only after the channel has been created. Once it is set, the
        // settings in this method are never applied again, even if they are changed.
        sp.edit().putBoolean(NOTIFICATION_CHANNELS_SET, true).apply();
      }
    }
  }

  protected static long[] getDefaultVibratePattern() {
    // Alternates delay and vibration in milliseconds: start at once, vibrate 200, pause 200,
    // vibrate 200.
    return new long[]{0, 200, 200, 200};
  }

  /**
   * Builds the intent for the activity opened when the notification is tapped.
   */
  protected abstract Intent getNotificationIntent(JSONObject data);

  protected abstract String getNotificationTitle(JSONObject data);

  protected abstract int getNotificationIconId(JSONObject data);

  /**
   * Override to return distinct IDs per message, so notifications stack instead of replacing each
   * other.
   */
  protected int getNotificationId(JSONObject data) {
    return DEFAULT_NOTIFICATION_ID;
  }
}
