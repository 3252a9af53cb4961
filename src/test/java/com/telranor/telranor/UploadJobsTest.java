/*
 * Exercises the two upload paths against a loopback MockWebServer: uploadMedia hands a multipart
 * POST to the upload library's service, and uploadToAlbum starts UploadPhotosService, which posts
 * each photo to an album URL built from the session's baseUrl and reports progress to the page and
 * to a notification. Each test starts with a launched root page and two 8x8 JPEG files in the
 * app's files directory, and started() pulls the started service intent that the test then runs by
 * hand. Responses are queued in the order requests are expected. waitForEvent and the inline loops
 * poll the page's received messages while idling the main looper, because results arrive from
 * other threads.
 */
package com.telranor.telranor;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.telranor.telranor.activities.DefaultActivity;
import com.telranor.telranor.activities.DefaultWithSideMenuActivity;
import com.telranor.telranor.util.UploadPhotosService;

import net.gotev.uploadservice.UploadService;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.util.concurrent.TimeUnit;

import static com.telranor.telranor.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uploads to a local HTTP server that the page names.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.RecordingWebView.class)
public class UploadJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final MockWebServer server = new MockWebServer();
    /**
     * Launched fresh before each test and destroyed after it, together with its content page.
     */
    private ActivityController<DefaultWithSideMenuActivity> root;
    private CobaltFragment page;
    private File first, second;

    @Before
    public void start() throws Exception {
        // Port 0 lets the server pick a free port on loopback.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        root = launchLoaded();
        page = content(root.get());
        first = Media.file(app.getFilesDir(), "first.jpg", Media.jpeg(8, 8, 0));
        second = Media.file(app.getFilesDir(), "second.jpg", Media.jpeg(8, 8, 0));
    }

    @After
    public void stop() throws Exception {
        // The activity is torn down before the server is shut down.
        root.pause().stop().destroy();
        server.shutdown();
    }

    /**
     * Drains the started-service queue, discarding intents of other services and returning the
     * first one for this class, or null once the queue is empty.
     */
    private static Intent started(Class<?> service) {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    /**
     * Polls up to 500 times, 20 ms apart; on timeout it returns without failing, so callers assert
     * on the event afterwards.
     */
    private void waitForEvent(String event) throws Exception {
        for (int i = 0; i < 500 && eventReceived(page, event) == null; i++) {
            Thread.sleep(20);
            idle();
        }
    }

    @Test
    public void uploadMediaPostsTheFileAndTellsThePageWhenDone() throws Exception {
        // One response for the single upload.
        server.enqueue(new MockResponse().setBody("{}"));
        event(page, "uploadMedia", "{mediableType:'album', mediableId:'7', mediaType:'photo', uploadPath:'" + server.url("/media")
                + "', sessionToken:'Bearer abc', mediaURL:'file://" + first.getPath() + "'}", "upload");
        // Success here only means the upload was handed over; the POST is sent when the
        // UploadService built below is run.
        assertEquals("success", callback(page, "upload").getString("result"));
        System.gc(); // the upload service keeps its delegates weakly
        // The service is built from the intent the page's call started, and its start command
        // performs the request.
        Robolectric.buildService(UploadService.class, started(UploadService.class)).create().startCommand(0, 1);

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("POST", request.getMethod());
        assertEquals("/media", request.getPath());
        assertEquals("1", request.getHeader("Mobile-App"));
        assertEquals("Bearer abc", request.getHeader("Authorization"));
        String body = request.getBody().readUtf8();
        // The file part is named photo[media_file] and keeps the file's own name.
        assertTrue(body.contains("name=\"photo[media_file]\"; filename=\"first.jpg\""));
        // (?s) lets . match line breaks; each form value sits between a blank CRLF line and the
        // next CRLF.
        assertTrue(body.matches("(?s).*name=\"photo\\[mediable_id\\]\"\r\n\r\n7\r\n.*"));
        assertTrue(body.matches("(?s).*name=\"photo\\[mediable_type\\]\"\r\n\r\nalbum\r\n.*"));
        // The completion event name joins mediableType and mediableId: album and 7.
        waitForEvent("uploadMediaCompleted-album-7");
        assertNotNull(eventReceived(page, "uploadMediaCompleted-album-7"));
    }

    /**
     * Uses album id 5.
     */
    private Intent album(String images) throws Exception {
        return album("5", images);
    }

    private Intent album(String id, String images) throws Exception {
        // The session's baseUrl points at /api on this server, so album photos go to
        // /api/albums/<id>/photos.
        event(page, "sessionChanged", "{userId:'42', baseUrl:'" + server.url("/api").toString() + "'}", null);
        // texts gives the notification titles for running, success, failure and partial; the
        // headers are sent with each photo.
        event(page, "uploadToAlbum", "{album_id:'" + id + "', images:" + images + ", headers:{Authorization:'Bearer abc', 'Mobile-App':'1', "
                + "'Mobile-App-Version':'2.0'}, texts:{running:'Sending', success:'Sent', failure:'Not sent', partial:'Partly sent'}}", null);
        // Null when no upload service was started, as with an empty images list.
        return started(UploadPhotosService.class);
    }

    private Notification lastNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The last notification the shadow manager recorded; this fails if none was posted.
        return shadowOf(manager).getAllNotifications().get(shadowOf(manager).getAllNotifications().size() - 1);
    }

    @Test
    public void uploadToAlbumPostsEachPhotoSkipsAMissingOneAndEndsPartial() throws Exception {
        // Two responses, a success then a 422: the missing file never reaches the server, so the
        // third photo gets the second response and only 2 requests are made.
        server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"success\":true,\"id\":1}"));
        server.enqueue(new MockResponse().setResponseCode(422).setHeader("Content-Type", "application/json").setBody("{\"error\":\"too big\"}"));
        // The middle entry names a file that does not exist.
        Intent service = album("['" + Uri(first) + "', 'file:///nothing/here.jpg', '" + Uri(second) + "']");
        Robolectric.buildIntentService(UploadPhotosService.class, service).create().handleIntent();

        RecordedRequest request = server.takeRequest(10, TimeUnit.SECONDS);
        assertEquals("/api/albums/5/photos", request.getPath());
        assertEquals("Bearer abc", request.getHeader("Authorization"));
        assertEquals("2.0", request.getHeader("Mobile-App-Version"));
        String body = request.getBody().readUtf8();
        // Each photo goes as a multipart body with upload_id, index and file parts.
        assertTrue(body.contains("name=\"upload_id\"") && body.contains("name=\"index\"") && body.contains("name=\"file\""));
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));

        waitForEvent("imagesUploadEnded");
        JSONObject ended = eventReceived(page, "imagesUploadEnded");
        assertEquals(5, ended.getInt("album_id"));
        // One photo missing and one rejected make the album partial, shown as "Partly sent".
        assertTrue(ended.getBoolean("partial"));
        assertEquals(2, server.getRequestCount());
        // uploadingImageToAlbum is sent for all 3 entries, the missing one included.
        assertEquals(3, received(page).stream().filter(m -> "uploadingImageToAlbum".equals(m.optString("event"))).count());
        java.util.List<JSONObject> uploaded = new java.util.ArrayList<>();
        for (JSONObject message : received(page)) {
            if ("uploadedImageToAlbum".equals(message.optString("event"))) uploaded.add(message.getJSONObject("data"));
        }
        // uploadedImageToAlbum carries each server response's JSON in order, the 422 error body
        // included.
        assertEquals(1, uploaded.get(0).getJSONObject("responseJSON").getInt("id"));
        assertEquals("too big", uploaded.get(1).getJSONObject("responseJSON").getString("error"));
        assertEquals("Partly sent", shadowOf(lastNotification()).getContentTitle());
    }

    @Test
    public void failedAlbumAndCanUploadWhileItRuns() throws Exception {
        // The 500 response waits 2 s before its body, keeping the upload running long enough to
        // ask canUpload during it.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("down").setBodyDelay(2, TimeUnit.SECONDS));
        Intent service = album("['" + Uri(first) + "']");
        event(page, "canUpload", null, "before");
        assertTrue(callback(page, "before").getBoolean("value"));
        Robolectric.buildIntentService(UploadPhotosService.class, service).create().handleIntent();
        // Polls up to 500 times, 10 ms apart, for the static UPLOAD_PENDING flag that marks an
        // upload in progress.
        for (int i = 0; i < 500 && !Telranor.UPLOAD_PENDING; i++) {
            Thread.sleep(10);
            idle();
        }
        event(page, "canUpload", null, "during");
        assertFalse(callback(page, "during").getBoolean("value"));

        waitForEvent("imagesUploadEnded");
        // A failed album shows the failure title "Not sent", and canUpload is true again
        // afterwards.
        assertEquals("Not sent", shadowOf(lastNotification()).getContentTitle());
        event(page, "canUpload", null, "after");
        assertTrue(callback(page, "after").getBoolean("value"));
    }

    @Test
    public void eachAlbumNotificationOpensItsOwnAlbum() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification firstShown = null;
        // Albums 2718 then 12; each iteration waits until the imagesUploadEnded read back carries
        // its own album id.
        for (long id : new long[]{2718, 12}) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"success\":true,\"id\":1}"));
            Robolectric.buildIntentService(UploadPhotosService.class, album(String.valueOf(id), "['" + Uri(first) + "']")).create().handleIntent();
            JSONObject ended = null;
            for (int i = 0; i < 500 && (ended == null || ended.getLong("album_id") != id); i++) {
                Thread.sleep(20);
                idle();
                ended = eventReceived(page, "imagesUploadEnded");
            }
            // The first album's notification is kept so the other one can be told apart below.
            if (firstShown == null) firstShown = lastNotification();
        }
        // Two albums leave two separate notifications.
        assertEquals(2, shadowOf(manager).getAllNotifications().size());
        Notification second = null;
        for (Notification shown : shadowOf(manager).getAllNotifications()) if (shown != firstShown) second = shown;

        // The second album's tap intent opens a DefaultActivity.
        ActivityController<DefaultActivity> tapped = Robolectric.buildActivity(DefaultActivity.class, shadowOf(second.contentIntent).getSavedIntent()).setup();
        idle();
        loaded(content(tapped.get()));
        // The opened page gets onPageShown with notification id 12, so each notification carries
        // its own album.
        assertEquals(12, eventReceived(content(tapped.get()), "onPageShown").getJSONObject("notification").getLong("id"));
        tapped.pause().stop().destroy();
    }

    @Test
    public void twoAlbumsAtOnceBothEndAndLetTheDeviceSleep() throws Exception {
        // The first queued response waits 1 s and the second none, so the two uploads overlap.
        for (int id = 1; id <= 2; id++) {
            server.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody("{\"success\":true,\"id\":" + id + "}")
                    .setBodyDelay(2 - id, TimeUnit.SECONDS));
        }
        UploadPhotosService service = Robolectric.buildIntentService(UploadPhotosService.class, album("1", "['" + Uri(first) + "']")).create().handleIntent().get();
        // onHandleIntent is called again on the same instance with the second album's intent while
        // the first may still be running.
        ReflectionHelpers.callInstanceMethod(service, "onHandleIntent", ReflectionHelpers.ClassParameter.from(Intent.class, album("2", "['" + Uri(second) + "']")));
        for (int i = 0; i < 500 && ended() < 2; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(2, ended());
        // Once both albums ended, the last wake lock taken is released.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    private long ended() throws Exception {
        // Counts every imagesUploadEnded message the page received.
        return received(page).stream().filter(m -> "imagesUploadEnded".equals(m.optString("event"))).count();
    }

    @Test
    public void anAlbumWithoutPhotosStartsNothing() throws Exception {
        // An empty images list starts no upload service.
        assertNull(album("[]"));
    }

    private static String Uri(File file) {
        return android.net.Uri.fromFile(file).toString();
    }
}
