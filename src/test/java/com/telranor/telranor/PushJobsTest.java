/*
 * Checks push registration and message handling without a real push server: the registration
 * intent service is run by hand from the intent the app started, and messages are delivered by
 * starting a listener service with message extras. registration() drains the application's queue
 * of started services, so each call consumes what earlier code started and a later call only sees
 * services started after it. The message tests read notifications back from the shadow
 * NotificationManager by id, polling with posted() because a notification's text can arrive after
 * the start command returns. albumOnTap() relaunches the root activity with a notification's saved
 * tap intent to read what the page receives.
 */
package com.telranor.telranor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.telranor.telranor.activities.DefaultWithSideMenuActivity;
import com.telranor.telranor.notifications.TelranorGCMListenerService;

import fr.obdelor.gcm.GCMAbstractListenerService;
import fr.obdelor.gcm.GCMInstanceIDListenerService;
import fr.obdelor.gcm.GCMRegistrationIntentService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.InetAddress;

import static com.telranor.telranor.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Push registration and notifications. The GCM server is outside: messages arrive by starting the
 * listener service with their extras, as the stand-in says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.RecordingWebView.class)
public class PushJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager records every posted notification by id, which is what the
     * message tests assert on.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Play services present on the device.
     */
    @Implements(GoogleApiAvailability.class)
    public static class PlayServicesPresent {
        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SUCCESS;
        }
    }

    /**
     * The registration service started since the last look, or null (other services are skipped).
     */
    private static Intent registration() {
        // Each getNextStartedService call removes one intent from the queue, so intents of other
        // services are discarded on the way and, once null is returned, the queue is empty.
        for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            // An implicit intent has no component, so it is checked before its class name is read.
            if (service.getComponent() != null && GCMRegistrationIntentService.class.getName().equals(service.getComponent().getClassName())) {
                return service;
            }
        }
        return null;
    }

    @Test
    @Config(shadows = {Pages.RecordingWebView.class, PlayServicesPresent.class})
    public void registrationSendsTheTokenKeepsItAndRegistersAgainOnANewVersion() throws Exception {
        ActivityController<DefaultWithSideMenuActivity> root = launchLoaded();
        CobaltFragment page = content(root.get());
        // The intent started during launch is handed to a built registration service, and
        // handleIntent runs it on the test thread.
        Robolectric.buildIntentService(GCMRegistrationIntentService.class, registration()).create().handleIntent();
        idle();
        // The subscription sent to the page carries the new push_token, the platform "android" and
        // a device_token, each checked to be non-empty.
        JSONObject subscribed = eventReceived(page, "notification:subscribed");
        String token = subscribed.getString("push_token");
        assertFalse(token.isEmpty());
        assertEquals("android", subscribed.getString("platform_type"));
        assertFalse(subscribed.getString("device_token").isEmpty());

        // With the same app version, a session change starts no new registration and sends the
        // kept token again: the count of subscriptions goes to 2 with the same push_token.
        event(page, "sessionChanged", "{userId:'42'}", null);
        assertNull(registration());
        assertEquals(2, received(page).stream().filter(m -> "notification:subscribed".equals(m.optString("event"))).count());
        assertEquals(token, eventReceived(page, "notification:subscribed").getString("push_token"));
        // Stopping and resuming the activity sends the subscription a third time once the looper
        // has run its posted work.
        root.pause().stop();
        root.start().resume();
        idle();
        assertEquals(3, received(page).stream().filter(m -> "notification:subscribed".equals(m.optString("event"))).count());

        // With versionCode raised to 2 in the shadow package info, the same session change now
        // starts the registration service again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        event(page, "sessionChanged", "{userId:'42'}", null);
        assertNotNull(registration());

        // The earlier registration intent was consumed by the check above, so the intent read next
        // is the one this instance-ID listener start queued, and it has no REQUEST_CODE extra.
        Robolectric.buildService(GCMInstanceIDListenerService.class).create().startCommand(0, 1);
        assertFalse(registration().hasExtra("fr.obdelor.gcm.GCMRegistrationIntentService.REQUEST_CODE"));
        root.pause().stop().destroy();
    }

    @Test
    public void withoutPlayServicesNothingRegisters() {
        // Without the Play services shadow, launching the loaded root page queues no registration
        // service.
        ActivityController<DefaultWithSideMenuActivity> root = launchLoaded();
        assertNull(registration());
        root.pause().stop().destroy();
    }

    /**
     * Builds the service with an intent holding the extras and calls onCreate then onStartCommand
     * with flags 0 and start id 1, the way the system delivers a message.
     */
    private static void push(Class<? extends android.app.Service> service, Bundle extras) {
        Robolectric.buildService(service, new Intent().putExtras(extras)).create().startCommand(0, 1);
    }

    /**
     * Extras shaped like a downstream message: sender, collapse_key and, only when data is
     * non-null, the data string; a null data leaves the key out entirely.
     */
    private static Bundle message(String collapseKey, String data) {
        Bundle extras = new Bundle();
        extras.putString("from", "000000000000");
        extras.putString("collapse_key", collapseKey);
        if (data != null) extras.putString("data", data);
        return extras;
    }

    @Test
    public void messagePostsANotificationThatOpensTheRootPageWithItsData() throws Exception {
        // The channel is looked up before any push, so it must already exist from application
        // start.
        assertNotNull(notifications.getNotificationChannel("fr.obdelor.gcm.GCMAbstractListenerService.DEFAULT_NOTIFICATION_CHANNEL_ID"));
        MockWebServer server = new MockWebServer();
        // One 96x96 JPEG is queued, for the single avatar_url request.
        server.enqueue(new MockResponse().setBody(new Buffer().write(Media.jpeg(96, 96, 0))));
        // Port 0 lets the server pick a free port on loopback.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        // Collapse key "12" becomes notification id 12, which posted(12, ...) reads back.
        push(TelranorGCMListenerService.class, message("12", "{message:'Anna liked your photo', action:'showAlbum', album_id:7, avatar_url:'" + server.url("/a.jpg") + "'}"));
        // A message with no data and one whose data is not JSON: the total of 2 notifications
        // checked below shows neither posts anything.
        push(TelranorGCMListenerService.class, message("13", null));
        push(TelranorGCMListenerService.class, message("14", "not json"));
        // a collapse key that is no number: the action's id
        push(TelranorGCMListenerService.class, message("news", "{message:'Bob posted', action:'feedUser'}"));
        // The server is shut down only once notification 12 is seen, because its large icon comes
        // from the avatar download.
        Notification notification = posted(12, "Anna liked your photo");
        server.shutdown();
        // The title is the app name, not the message text.
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertNotNull(notification.getLargeIcon());
        // For the "news" key with action feedUser, the notification lands under id 3.
        assertEquals("Bob posted", shadowOf(posted(3, "Bob posted")).getContentText());
        assertEquals(2, shadowOf(notifications).getAllNotifications().size());
        // Tapping opens the root page, which receives notification:received with album_id 7.
        assertEquals(7, albumOnTap(notification));

        // the next message of that id opens its own album
        push(TelranorGCMListenerService.class, message("12", "{message:'Anna added a photo', action:'showAlbum', album_id:8}"));
        // The replacement under id 12 gives 8 on tap, so the tap intent carries the new message's
        // data and not the first one's.
        assertEquals(8, albumOnTap(posted(12, "Anna added a photo")));
    }

    /**
     * Polls up to 1000 times, 10 ms apart (about 10 s), idling the main looper each time, until
     * notification id shows the given text; the final assertEquals turns a timeout into a failure
     * that shows the expected text.
     */
    private Notification posted(int id, String text) throws Exception {
        Notification notification = null;
        for (int i = 0; i < 1000 && (notification == null || !text.equals(shadowOf(notification).getContentText())); i++) {
            Thread.sleep(10);
            idle();
            notification = shadowOf(notifications).getNotification(id);
        }
        assertEquals(text, shadowOf(notification).getContentText());
        return notification;
    }

    private static int albumOnTap(Notification notification) throws Exception {
        // The saved intent inside the content PendingIntent starts a fresh root activity; after
        // its page has loaded, album_id is read from notification:received and the activity is
        // torn down so the next call starts clean.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        ActivityController<DefaultWithSideMenuActivity> root = Robolectric.buildActivity(DefaultWithSideMenuActivity.class, tap).setup();
        idle();
        loaded(content(root.get()));
        int album = eventReceived(content(root.get()), "notification:received").getInt("album_id");
        root.pause().stop().destroy();
        return album;
    }

    /**
     * A subclass that keeps the library's default handling.
     */
    public static class DefaultListener extends GCMAbstractListenerService {
        /**
         * Only the intent, title and icon are supplied here; the text shown comes from the
         * library's default handling, as the next test checks.
         */
        @Override protected Intent getNotificationIntent(JSONObject data) { return new Intent().putExtra("data", data.toString()); }
        @Override protected String getNotificationTitle(JSONObject data) { return "News"; }
        @Override protected int getNotificationIconId(JSONObject data) { return R.drawable.logo_notification; }
    }

    @Test
    public void libraryDefaultPostsTheMessageOfItsData() {
        // Data "{}" is valid JSON with no text of its own; the text comes from the separate
        // "message" extra.
        Bundle extras = message("1", "{}");
        extras.putString("message", "Hello");
        push(DefaultListener.class, extras);
        // The library default posts under id 0, whatever the collapse key.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("News", shadowOf(notification).getContentTitle());
        assertEquals("Hello", shadowOf(notification).getContentText());

        // a message without data posts nothing; the next one's tap carries its own data
        extras.remove("data");
        push(DefaultListener.class, extras);
        extras.putString("data", "{album_id:8}");
        // The same bundle, now with data again, replaces notification 0.
        push(DefaultListener.class, extras);
        // The expected string is the parsed data written back by JSONObject.toString, hence the
        // quoted key.
        assertEquals("{\"album_id\":8}", shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent().getStringExtra("data"));
    }
}
