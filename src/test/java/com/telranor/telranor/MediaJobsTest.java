/*
 * Robolectric tests that drive a loaded page through the Pages helpers. The page sends an event
 * naming a callback, and the test checks the intent or permission request that the activity
 * started. It then feeds a result back, idles the main looper and reads the callback that the app
 * wrote into the page. Permissions are granted, or their rationale is set, through shadows before
 * the event. Background work is awaited with waitFor. Every test stores its current activity
 * controller in the controller field so that the @After method can tear it down.
 */
package com.telranor.telranor;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.telranor.telranor.activities.DefaultActivity;
import com.telranor.telranor.activities.DefaultWithSideMenuActivity;

import io.calnoria.imagepicker.ImagePickerActivity;
import io.calnoria.imagepicker.ImagePickerIntent;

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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import static com.telranor.telranor.Pages.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Photos and videos asked for by a page: camera, gallery, several photos, save, base64, share and
 * video, with the permissions they need.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Pages.RecordingWebView.class)
public class MediaJobsTest {

    /**
     * Permissions are granted on this application's shadow, which is where the activities check
     * them.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by root() or shared(); a test that opens a second activity must close the first one
     * itself, since only the last one is torn down here.
     */
    private ActivityController<? extends Activity> controller;

    /**
     * As on a device, the public folders are in the external storage (FileProvider's external-path).
     */
    @Before
    public void storage() {
        // Pointing the public folders at the external storage root puts Pictures under it, so
        // FileProvider can turn files there into content URIs and the tests can list what was
        // saved.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps the folders of its first use: this test's are new
        ((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void close() {
        controller.pause().stop().destroy();
    }

    /**
     * Both the content page and the side menu page are loaded before returning, so messages the
     * app queued for them have already gone out when a test sends its first event.
     */
    private DefaultWithSideMenuActivity root() {
        ActivityController<DefaultWithSideMenuActivity> root = launchLoaded();
        controller = root;
        return root.get();
    }

    /**
     * The content page is marked as loaded so that what the intent produced, such as the
     * onPageShown event with its share data, reaches the page's recorded scripts.
     */
    private DefaultActivity shared(Intent intent) {
        ActivityController<DefaultActivity> other = Robolectric.buildActivity(DefaultActivity.class, intent).setup();
        controller = other;
        idle();
        loaded(content(other.get()));
        return other.get();
    }

    /**
     * Each call takes the next activity started for result, so a second call sees the following
     * start; it gives null when nothing was started.
     */
    private static ShadowActivity.IntentForResult started(Activity activity) {
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /**
     * Every test picture is 40 wide and 20 high, and is stored in the app's external files folder.
     */
    private File picture(String name, int orientation) throws Exception {
        return Media.file(app.getExternalFilesDir(null), name, Media.jpeg(40, 20, orientation));
    }

    @Test
    public void cameraPhotoAnswersItsPath() throws Exception {
        // Both permissions are granted beforehand, so the event goes straight to the capture
        // intent without a permission dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DefaultWithSideMenuActivity activity = root();
        CobaltFragment page = content(activity);
        event(page, "imagePathFromSource", "{source:'camera'}", "photo");

        ShadowActivity.IntentForResult capture = started(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.telranor.telranor.provider", output.getAuthority());
        // No result data is sent, so the answered path can only come from the output URI that the
        // activity chose before capture.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        idle();
        JSONObject answer = callback(page, "photo");
        assertEquals("success", answer.getString("result"));
        assertEquals(output.toString(), answer.getString("path"));

        // the photo taken upright on its side: its base64 is turned as its EXIF says
        Files.write(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(),
                Media.jpeg(40, 20, 6));
        // After the capture a rotated JPEG is written under the output URI's last segment in
        // Pictures, the file this URI stands for, so base64ImageAtPath reads that file.
        event(page, "base64ImageAtPath", "{path:'" + output + "'}", "b64");
        byte[] jpeg = android.util.Base64.decode(callback(page, "b64").getString("base64Image"), android.util.Base64.DEFAULT);
        // The source is 40 wide and 20 high with orientation 6; a height of 40 shows the answer
        // was turned a quarter turn, not returned as stored.
        assertEquals(40, android.graphics.BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getHeight());
    }

    /**
     * A page asks for the camera without its permissions: the dialog asks for both.
     */
    private ShadowActivity.PermissionsRequest askedCamera(DefaultWithSideMenuActivity activity) throws Exception {
        event(content(activity), "imagePathFromSource", "{source:'camera'}", "photo");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Nothing is granted here, so the event leads to one request holding both permissions, in
        // this order.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));
        return request;
    }

    @Test
    public void cameraGrantedInTheDialogStartsTheCapture() throws Exception {
        DefaultWithSideMenuActivity activity = root();
        ShadowActivity.PermissionsRequest request = askedCamera(activity);
        // The permission request itself starts an activity; taking it here leaves the capture as
        // the next start.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, started(activity).intent.getAction());
        // The grant is recorded before the result arrives, since the activity may check the
        // permissions again rather than read the result array.
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started(activity).intent.getAction());
    }

    private String refusedCamera(boolean wouldAskAgain) throws Exception {
        DefaultWithSideMenuActivity activity = root();
        CobaltFragment page = content(activity);
        // The rationale flag picks the error: true means the user may still be asked again and
        // gives "refused", false gives "disabled".
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, wouldAskAgain);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, wouldAskAgain);
        ShadowActivity.PermissionsRequest request = askedCamera(activity);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(callback(page, "photo").getBoolean("success"));
        // Both reads take the last "photo" callback, which is the answer to the refusal.
        return callback(page, "photo").getString("error");
    }

    @Test
    public void cameraRefusedAnswersRefused() throws Exception {
        assertEquals("refused", refusedCamera(true));
    }

    @Test
    public void cameraRefusedForGoodAnswersDisabled() throws Exception {
        assertEquals("disabled", refusedCamera(false));
    }

    @Test
    public void galleryPhotoAnswersItsFilePathAndAnUnknownSourceNothing() throws Exception {
        DefaultWithSideMenuActivity activity = root();
        CobaltFragment page = content(activity);
        // An unknown source starts nothing and never gets a callback, as the last assertion
        // checks.
        event(page, "imagePathFromSource", "{source:'drawing'}", "none");
        assertNull(started(activity));

        event(page, "imagePathFromSource", "{source:'gallery'}", "pick");
        ShadowActivity.IntentForResult picker = started(activity);
        assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The default is true, so this passes only if the single-photo picker sets the extra to
        // false.
        assertFalse(picker.intent.getBooleanExtra(ImagePickerIntent.EXTRA_ALLOW_MULTIPLE, true));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(ImagePickerIntent.EXTRA_RESULT, "/sdcard/DCIM/a.jpg"));
        idle();
        assertEquals("success", callback(page, "pick").getString("result"));
        assertEquals("file:///sdcard/DCIM/a.jpg", callback(page, "pick").getString("path"));
        assertNull(callback(page, "none"));
    }

    @Test
    public void severalPhotosAnswerTheirPathsOrRefused() throws Exception {
        DefaultWithSideMenuActivity activity = root();
        CobaltFragment page = content(activity);
        event(page, "imagesPathFromGallery", null, "many");
        ShadowActivity.IntentForResult picker = started(activity);
        // The default is false, so the extra must be set to true; without a limit the maximum is
        // 20.
        assertTrue(picker.intent.getBooleanExtra(ImagePickerIntent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(20, picker.intent.getIntExtra(ImagePickerIntent.EXTRA_MAX_COUNT, 0));
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                ImagePickerIntent.EXTRA_RESULT, new ArrayList<>(Arrays.asList("/p/1.jpg", "/p/2.jpg"))));
        idle();
        JSONObject answer = callback(page, "many");
        assertEquals("success", answer.getString("result"));
        assertEquals("file:///p/2.jpg", answer.getJSONArray("images").getString(1));

        event(page, "pickImagesFromGallery", "{limit:3}", "three");
        picker = started(activity);
        assertEquals(3, picker.intent.getIntExtra(ImagePickerIntent.EXTRA_MAX_COUNT, 0));
        // A picker result of RESULT_DENIED answers "refused" instead of a list of paths.
        shadowOf(activity).receiveResult(picker.intent, ImagePickerActivity.RESULT_DENIED, new Intent());
        idle();
        assertEquals("refused", callback(page, "three").getString("result"));
    }

    @Test
    public void saveWritesAJpegToPicturesAndAnswersSuccess() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File photo = picture("photo.jpg", 0);
        DefaultWithSideMenuActivity activity = root();
        CobaltFragment page = content(activity);
        event(page, "saveImageAtPath", "{path:'" + Uri.fromFile(photo) + "'}", "save");
        // The save runs in the background, so the answer is awaited before the folder is listed.
        waitFor(page, "save");
        assertEquals("success", callback(page, "save").getString("result"));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, saved.length);
        // A saved name starts with TELRANOR_ and ends with .jpg.
        assertTrue(saved[0].getName().startsWith("TELRANOR_") && saved[0].getName().endsWith(".jpg"));
        assertTrue(saved[0].length() > 0);

        // a path that names no image saves nothing and answers nothing
        event(page, "saveImageAtPath", "{path:'file:///nothing/here.jpg'}", "none");
        // Checked right after the event without waiting, so this only shows that no answer came
        // synchronously.
        assertNull(callback(page, "none"));
    }

    @Test
    public void base64AnswersTheImageAndLeavesItsFileAlone() throws Exception {
        File first = picture("first.jpg", 0);
        // The second picture carries orientation 6; its bytes are kept to show that turning it for
        // base64 does not rewrite the file.
        File second = picture("second.jpg", 6);
        byte[] secondBytes = Files.readAllBytes(second.toPath());
        DefaultWithSideMenuActivity activity = root();
        CobaltFragment page = content(activity);
        // after a save refused storage, then after one saved, the photo is not written again
        for (String save : new String[]{"refused", "saved"}) {
            event(page, "saveImageAtPath", "{path:'" + Uri.fromFile(first) + "'}", save);
            // In the first round storage is refused, then granted so that the second round's save
            // can go through.
            if (save.equals("refused")) {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            waitFor(page, save);

            event(page, "base64ImageAtPath", "{path:'" + Uri.fromFile(second) + "'}", "b64");
            JSONObject answer = callback(page, "b64");
            assertEquals("success", answer.getString("result"));
            assertFalse(answer.getString("base64Image").isEmpty());
            // Polls for about one second, about 50 times 20 ms, while the file is unchanged,
            // giving background work time to rewrite it; if nothing changes, the check below
            // passes.
            for (int i = 0; i < 50 && Arrays.equals(secondBytes, Files.readAllBytes(second.toPath())); i++) {
                Thread.sleep(20);
                idle();
            }
            assertArrayEquals(secondBytes, Files.readAllBytes(second.toPath()));
        }
    }

    @Test
    public void sharedTextAndImageReachThePage() throws Exception {
        DefaultActivity text = shared(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look"));
        JSONObject share = eventReceived(content(text), "onPageShown").getJSONObject("share");
        assertEquals("post", share.getString("type"));
        assertEquals("Look", share.getString("content"));
        // The text activity is torn down here because the field is about to hold the image
        // activity, which @After will close.
        close();

        Uri image = Uri.fromFile(picture("shared.jpg", 0));
        DefaultActivity activity = shared(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, image));
        CobaltFragment page = content(activity);
        assertEquals(image.toString(), eventReceived(page, "onPageShown").getJSONObject("share").getString("image_path"));
        assertNotNull(activity.base64AtUri(image));
        // The base64 of the shared image is given out once; a second call for the same URI answers
        // null.
        assertNull(activity.base64AtUri(image));
    }

    @Test
    public void pickVideoAnswersTheVideoAndItsThumbnail() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Thumbnails come from this stubbed 8 x 8 bitmap.
        ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        // The provider stands in for the "media" authority and answers any query with one _ID row
        // taken from the URI's last segment; for the URI below that is 5.
        ShadowContentResolver.registerProviderInternal("media", new Media.QueryProvider() {
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Video.Media._ID});
                cursor.addRow(new Object[]{Long.parseLong(uri.getLastPathSegment())});
                return cursor;
            }
        });
        DefaultWithSideMenuActivity activity = root();
        CobaltFragment page = content(activity);
        event(page, "pickVideo", null, "video");
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals("video/*", pick.getType());

        Uri video = Uri.parse("content://media/external/video/media/5");
        // The picker's result is passed to the page directly with request code 1, the code it is
        // expected to use for this picker.
        page.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(video));
        idle();
        JSONObject answer = callback(page, "video");
        assertEquals("success", answer.getString("result"));
        assertEquals(video.toString(), answer.getString("videoURL"));
        // The thumbnail is answered as a data URI with a JPEG base64 prefix.
        assertTrue(answer.getString("base64Image").startsWith("data:image/jpg;base64,"));
    }

    @Test
    public void pickVideoOnAPushedPageOpensThePickerOnceStorageIsGranted() throws Exception {
        // The pushed page has no storage permission, so pickVideo first asks for it; the request's
        // own started activity is taken before the picker is checked.
        DefaultActivity activity = shared(new Intent());
        event(content(activity), "pickVideo", null, "video");
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        shadowOf(app).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Background work (an AsyncTask) ends with a callback to the page.
     */
    static void waitFor(CobaltFragment page, String callback) throws Exception {
        // Waits for up to about ten seconds, 500 times 20 ms, idling the main looper each time so
        // that callbacks posted from background work get delivered. It returns without failing on
        // timeout, so callers check the callback themselves.
        for (int i = 0; i < 500 && callback(page, callback) == null; i++) {
            Thread.sleep(20);
            idle();
        }
    }
}
