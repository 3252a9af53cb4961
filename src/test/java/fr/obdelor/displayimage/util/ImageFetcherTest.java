/*
 * Runs ImageFetcher against a local MockWebServer, with a memory and disk ImageCache kept in
 * "images" under the activity's cache directory. A load downloads on a background thread and
 * reaches the listener through the main looper, so waitFor polls while idling that looper, and
 * told records each outcome in order. The tests cover a download, a repeat hit from memory, the
 * disk file and its clearing, a 404, and loads that are cancelled or started after
 * setExitTasksEarly(true).
 */
package fr.obdelor.displayimage.util;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.widget.ImageView;

import com.telranor.telranor.Media;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ImageFetcherTest {

    private final MockWebServer server = new MockWebServer();
    private final List<String> told = new ArrayList<>();
    private final ImageLoadedListener listener = new ImageLoadedListener() {
        @Override public void onImageLoaded(ImageView imageView, Drawable drawable) { told.add("loaded"); }
        @Override public void onFailedToLoadImage(ImageView imageView) { told.add("failed"); }
    };
    private FragmentActivity activity;
    private ImageFetcher fetcher;
    private File disk;

    @Before
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; server.url builds addresses on it.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageCache.ImageCacheParams params = new ImageCache.ImageCacheParams(activity, "images");
        params.setMemCacheSizePercent(0.1f);
        fetcher = new ImageFetcher(activity, 16);
        fetcher.addImageCache(activity.getSupportFragmentManager(), params);
        fetcher.setImageFadeIn(false);
        // The directory the disk cache writes to, so the test can count its files.
        disk = new File(activity.getCacheDir(), "images");
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Waits up to 1000 rounds of 10 ms, about ten seconds, and stops early once told holds the
     * wanted count. A timeout does not fail here; the assertions after it do.
     */
    private void waitFor(int answers) throws InterruptedException {
        for (int i = 0; i < 1000 && told.size() < answers; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void loadsOverHttpThenFromMemoryThenFromDiskAndClears() throws Exception {
        server.enqueue(new MockResponse().setBody(new Buffer().write(Media.jpeg(64, 32, 0))));
        String url = server.url("/a.jpg").toString();
        ImageView view = new ImageView(activity);
        // Before the first download the url is not cached, so setLoadingImage reports false; once
        // the image is cached it reports true.
        assertFalse(fetcher.setLoadingImage(url));
        fetcher.loadImage(url, view, listener);
        waitFor(1);
        assertEquals(List.of("loaded"), told);
        assertNotNull(view.getDrawable());
        // The download leaves exactly one file in the disk cache.
        assertEquals(1, disk.listFiles().length);

        // the same fetcher and a new one on the same fragment manager share the cache: no new download
        ImageFetcher again = new ImageFetcher(activity, 16);
        again.addImageCache(activity.getSupportFragmentManager(), new ImageCache.ImageCacheParams(activity, "images"));
        again.loadImage(url, new ImageView(activity), listener);
        // The second load answered without any waiting, so it came from the shared cache and not
        // the network, which saw one request in all.
        assertEquals(2, told.size());
        assertTrue(again.setLoadingImage(url));
        assertEquals(1, server.getRequestCount());

        // Clearing empties the disk directory, and the url is no longer found.
        fetcher.clearCache();
        assertEquals(0, disk.listFiles().length);
        assertFalse(fetcher.setLoadingImage(url));
    }

    @Test
    public void aMissingImageFailsAndAnExitedOrCancelledLoadLeavesTheView() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404));
        ImageView view = new ImageView(activity);
        fetcher.loadImage(server.url("/missing.jpg").toString(), view, listener);
        waitFor(1);
        // A 404 reaches the listener as a failure.
        assertEquals(List.of("failed"), told);

        server.enqueue(new MockResponse().setBody(new Buffer().write(Media.jpeg(8, 8, 0))));
        fetcher.loadImage(server.url("/b.jpg").toString(), view, listener);
        // The load of b is cancelled right after it starts, and c starts after exit-early is set.
        // After 300 ms neither has reported, so told keeps only the failure.
        ImageWorker.cancelWork(view);
        fetcher.setExitTasksEarly(true);
        fetcher.loadImage(server.url("/c.jpg").toString(), new ImageView(activity), listener);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, told.size());
    }
}
