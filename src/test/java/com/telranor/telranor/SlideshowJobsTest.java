/*
 * Drives the slideshow activity against a local MockWebServer that answers every .jpg path with
 * the same 64x32 JPEG and anything else with 404, recording each requested path so a test can tell
 * when a photo's original was fetched. photos() builds the three-photo JSON sent to the page, and
 * shown() polls until the current photo's fragment displays its original, after which taps,
 * sharing, saving, background, paging and deletion are checked in order on that one screen. The
 * other tests check the native slider's paging, dots and closing, and that playVideo starts the
 * player activity matching its source.
 */
package com.telranor.telranor;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.telranor.telranor.activities.DailymotionPlayerActivity;
import com.telranor.telranor.activities.DefaultWithSideMenuActivity;
import com.telranor.telranor.activities.SliderActivity;
import com.telranor.telranor.activities.SlideshowActivity;
import com.telranor.telranor.activities.YoutubePlayerActivity;
import com.telranor.telranor.fragments.BitmapFragment;
import com.telranor.telranor.fragments.SlideShowFragment;
import com.telranor.telranor.util.CustomViewPager;

import io.calnoria.videoplayer.VideoPlayerActivity;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.cobaltians.cobalt.Cobalt;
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
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;

import static com.telranor.telranor.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The slideshow over photos from a local HTTP server, the native slider and the video players.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.RecordingWebView.class)
public class SlideshowJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MockWebServer server;
    /**
     * Synchronized because the dispatcher adds paths on the server's threads while shown() reads
     * them on the test thread.
     */
    private final java.util.Set<String> served = java.util.Collections.synchronizedSet(new java.util.HashSet<>());

    @Before
    public void serve() throws Exception {
        // A new server per test, on a fresh port, shut down in stop().
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // The path is recorded before answering, so 404 requests are recorded too.
                    served.add(request.getPath());
                    // A failure building the JPEG is answered with 500 instead of escaping the
                    // dispatcher thread.
                    return request.getPath().endsWith(".jpg")
                            ? new MockResponse().setBody(new Buffer().write(Media.jpeg(64, 32, 0))) : new MockResponse().setResponseCode(404);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    /**
     * Ids 1 to 3, each with url_normal /n<id>.jpg and url_original /o<id>.jpg on this server; e.g.
     * id 2 gives url_normal '<server>/n2.jpg' and url_original '<server>/o2.jpg'.
     */
    private String photos() {
        StringBuilder photos = new StringBuilder("[");
        for (int id = 1; id <= 3; id++) {
            photos.append(id > 1 ? "," : "").append("{id:").append(id).append(", url_normal:'").append(server.url("/n" + id + ".jpg"))
                    .append("', url_original:'").append(server.url("/o" + id + ".jpg")).append("'}");
        }
        return photos.append("]").toString();
    }

    /**
     * Polls up to 500 times, 20 ms apart, idling the looper between tries; throws AssertionError
     * if the current photo never shows its original.
     */
    private BitmapFragment shown(SlideShowFragment slideshow, CustomViewPager pager) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            // The fragment manager can hold fragments for neighbouring pages, so the one whose
            // photo id matches the slideshow's current id is picked.
            BitmapFragment fragment = (BitmapFragment) slideshow.getFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof BitmapFragment && ((BitmapFragment) f).getPhotoId() == slideshow.getCurrentPhotoId()).findFirst().orElse(null);
            // The fragment or its view may not exist yet on early passes.
            ImageView image = fragment != null && fragment.getView() != null ? fragment.getView().findViewById(R.id.image) : null;
            // the original is shown over the normal one: only then can it be saved
            if (image != null && image.getDrawable() instanceof BitmapDrawable && served.contains("/o" + slideshow.getCurrentPhotoId() + ".jpg")
                    && ReflectionHelpers.<Boolean>getField(fragment, "mFullBitmapLoaded")) {
                return fragment;
            }
            Thread.sleep(20);
            idle();
        }
        throw new AssertionError("the photo did not load");
    }

    @Test
    public void slideshowShowsPhotosFromStartIdAndTellsThePage() throws Exception {
        // Saving needs mounted external storage with a public directory, set here on the shadow
        // environment.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Granted up front so the save does not wait on a permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The intent is built from Cobalt's configuration for the "slideshow" controller and
        // album.html.
        Intent intent = Cobalt.getInstance(app).getIntentForController("slideshow", "album.html");
        ActivityController<SlideshowActivity> controller = Robolectric.buildActivity(SlideshowActivity.class, intent).setup();
        idle();
        SlideShowFragment slideshow = (SlideShowFragment) content(controller.get());
        loaded(slideshow);
        // startId 2 selects the second of ids 1, 2, 3, so the pager's index is 1.
        event(slideshow, "slideshow:init", "{startId:2, photos:" + photos() + "}", null);
        // asked before the original shows, the save waits for it
        event(slideshow, "slideshow:savePhoto", "{photo_id:2, perm_title:'Photos', perm_message:'To save'}", "save");
        CustomViewPager pager = slideshow.getView().findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        BitmapFragment photo = shown(slideshow, pager);
        assertEquals(2, photo.getPhotoId());

        // Tap and long click report the shown photo's id 2 to the page, as slideshow:onTouch and
        // slideshow:onLongTouch.
        photo.onViewTap(null, 1, 1);
        idle();
        assertEquals(2, eventReceived(slideshow, "slideshow:onTouch").getInt("photo_id"));
        photo.onLongClick(null);
        idle();
        assertEquals(2, eventReceived(slideshow, "slideshow:onLongTouch").getInt("photo_id"));

        // The share button is read from the last message the page received: its name is "share"
        // and its inner data names photo 2.
        controller.get().onPressed("share");
        idle();
        JSONObject pressed = received(slideshow).get(received(slideshow).size() - 1).getJSONObject("data");
        assertEquals("share", pressed.getString("name"));
        assertEquals(2, pressed.getJSONObject("data").getInt("photo_id"));

        // The save asked for before the original loaded completes now, with result "success".
        MediaJobsTest.waitFor(slideshow, "save");
        assertEquals("success", callback(slideshow, "save").getString("result"));

        event(slideshow, "slideshow:setBackground", "{color:'#F00'}", null);
        // '#F00' is read as opaque red, 0xFFFF0000.
        assertEquals(0xFFFF0000, ((ColorDrawable) pager.getBackground()).getColor());

        // Moving back to index 0 tells the page about photo 1 through slideshow:onChange.
        pager.setCurrentItem(0);
        idle();
        assertEquals(1, eventReceived(slideshow, "slideshow:onChange").getInt("photo_id"));

        // Deleting photo 3 leaves 2 pages in the adapter.
        event(slideshow, "slideshow:deletePhoto", "{photo_id:3}", null);
        assertEquals(2, pager.getAdapter().getCount());

        // recreated, the screen has no page of its own yet: a save asked for now saves nothing
        controller.recreate();
        idle();
        // The "early" callback is sent but not checked.
        event(content(controller.get()), "slideshow:savePhoto", "{photo_id:2}", "early");
        controller.pause().stop().destroy();
    }

    @Test
    public void nativeSliderShowsEachSlideWithItsDotsAndClosesPastTheLast() throws Exception {
        ActivityController<DefaultWithSideMenuActivity> root = launchLoaded();
        String slides = "{slides:[{url:'www/common/none.png', backgroundColor:'#112233', title:'One', text:'First'},"
                + "{url:'www/common/none.png', backgroundColor:'#445566', title:'Two', text:'Second'}]}";
        // The page's event starts SliderActivity; its intent is taken from the activities the root
        // started.
        event(content(root.get()), "displayNativeSlider", slides, null);
        Intent intent = shadowOf(root.get()).getNextStartedActivity();
        assertEquals(SliderActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<SliderActivity> slider = Robolectric.buildActivity(SliderActivity.class, intent).setup();
        // the slides come back when the system recreates the screen
        slider.recreate();
        // After recreation the first slide's title "One" is shown again.
        assertEquals("One", ((android.widget.TextView) slider.get().findViewById(R.id.slider_title)).getText().toString());
        android.support.v4.view.ViewPager pager = slider.get().findViewById(R.id.welcomePager);
        assertEquals(2, pager.getAdapter().getCount());
        // One dot per slide: 2 slides, 2 dots.
        assertEquals(2, ((android.view.ViewGroup) slider.get().findViewById(R.id.viewPagerCountDots)).getChildCount());
        // Next moves to the last page, where the finish button becomes visible.
        slider.get().findViewById(R.id.btn_next).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, slider.get().findViewById(R.id.btn_finish).getVisibility());
        // Back on page 1 returns to page 0 instead of closing.
        slider.get().onBackPressed();
        assertEquals(0, pager.getCurrentItem());
        assertFalse(slider.get().isFinishing());

        // On the last page one onPageScrolled call leaves the slider open and a second one
        // finishes it.
        pager.setCurrentItem(1);
        slider.get().onPageScrolled(1, 0, 0);
        assertFalse(slider.get().isFinishing());
        slider.get().onPageScrolled(1, 0, 0);
        assertTrue(slider.get().isFinishing());

        // no slides: an empty slider with no dots
        event(content(root.get()), "displayNativeSlider", "{slides:[]}", null);
        slider = Robolectric.buildActivity(SliderActivity.class, shadowOf(root.get()).getNextStartedActivity()).setup();
        // With an empty slides array the slider starts with no dots.
        assertEquals(0, ((android.view.ViewGroup) slider.get().findViewById(R.id.viewPagerCountDots)).getChildCount());
        root.pause().stop().destroy();
    }

    @Test
    public void playVideoOpensThePlayerOfItsSource() throws Exception {
        ActivityController<DefaultWithSideMenuActivity> root = launchLoaded();
        CobaltFragment page = content(root.get());
        // An unknown source such as vimeo starts no activity.
        event(page, "playVideo", "{source:'vimeo', video_id:'x'}", null);
        assertNull(shadowOf(root.get()).getNextStartedActivity());

        // For the telranor source, video_id is the full video URL.
        event(page, "playVideo", "{source:'telranor', video_id:'" + server.url("/v.mp4") + "'}", null);
        Intent telranor = shadowOf(root.get()).getNextStartedActivity();
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, telranor).setup();
        // The VideoView is found by walking the player's whole view tree.
        ShadowVideoView shadow = shadowOf(findVideo(player.get().getWindow().getDecorView()));
        assertEquals(server.url("/v.mp4").toString(), shadow.getVideoURIString());
        // START shows playback was started on the shadow VideoView, not just that the URI was set.
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());

        event(page, "playVideo", "{source:'youtube', video_id:'abc123'}", null);
        ActivityController<YoutubePlayerActivity> youtube = Robolectric.buildActivity(YoutubePlayerActivity.class, shadowOf(root.get()).getNextStartedActivity()).setup();
        idle();
        // The YouTube player's web view is the first child of ytPlayerView, and the page it loads
        // names the video id.
        android.webkit.WebView youtubePlayer = (android.webkit.WebView) ((android.view.ViewGroup) youtube.get().findViewById(R.id.ytPlayerView)).getChildAt(0);
        assertTrue(shadowOf(youtubePlayer).getLastLoadedUrl().contains("abc123"));

        event(page, "playVideo", "{source:'dailymotion', video_id:'x7tgad0'}", null);
        ActivityController<DailymotionPlayerActivity> dailymotion = Robolectric.buildActivity(DailymotionPlayerActivity.class, shadowOf(root.get()).getNextStartedActivity()).setup();
        assertTrue(shadowOf((android.webkit.WebView) dailymotion.get().findViewById(R.id.dmWebVideoView)).getLastLoadedUrl().contains("x7tgad0"));
        // Back on the Dailymotion player finishes it.
        dailymotion.get().onBackPressed();
        assertTrue(dailymotion.get().isFinishing());
        root.pause().stop().destroy();
    }

    /**
     * Depth-first search in child order; returns the first VideoView found, or null when the tree
     * has none.
     */
    private static VideoView findVideo(View view) {
        if (view instanceof VideoView) return (VideoView) view;
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                VideoView found = findVideo(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
