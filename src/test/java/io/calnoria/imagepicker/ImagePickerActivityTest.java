/*
 * Launches ImagePickerActivity with extras that choose single or multiple selection and a maximum
 * count, then works its grid. In single mode a tap returns a path at once. In multiple mode picks
 * are numbered in tap order, picks past the maximum are refused, and the validate menu item
 * returns the ordered list. The last test follows the storage permission through the rationale
 * dialog, the app settings screen and a resume. grid() waits because the rows appear
 * asynchronously.
 */
package io.calnoria.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.widget.GridView;
import android.widget.TextView;

import com.telranor.telranor.Media;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The picker screen over the device's images (a media provider the test registers).
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePickerActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void images() {
        // Registered before every test under the "media" authority. The query ignores its
        // arguments and always gives rows 1 to 4, with paths /sdcard/DCIM/1.jpg to 4.jpg and
        // orientation 0.
        ShadowContentResolver.registerProviderInternal("media", new Media.QueryProvider() {
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.ImageColumns.ORIENTATION});
                for (int i = 1; i <= 4; i++) cursor.addRow(new Object[]{i, "/sdcard/DCIM/" + i + ".jpg", 0});
                return cursor;
            }
        });
    }

    private static GridView grid(ActivityController<ImagePickerActivity> picker) throws InterruptedException {
        GridView grid = picker.get().findViewById(R.id.grid_view);
        // Polls up to 500 times at 20 ms, about ten seconds, idling the main looper until the grid
        // has children. It returns the grid even if it stayed empty, leaving the failure to the
        // assertions.
        for (int i = 0; i < 500 && grid.getChildCount() == 0; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return grid;
    }

    private static ActivityController<ImagePickerActivity> picker(boolean multiple, int max) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class)
                .putExtra(ImagePickerIntent.EXTRA_ALLOW_MULTIPLE, multiple).putExtra(ImagePickerIntent.EXTRA_MAX_COUNT, max);
        // setup() takes the activity through create, start and resume, so a permission dialog is
        // already showing on return.
        return Robolectric.buildActivity(ImagePickerActivity.class, intent).setup();
    }

    private static String number(GridView grid, int position) {
        // The badge showing an image's pick order; an unpicked image shows an empty string.
        return ((TextView) grid.getChildAt(position).findViewById(R.id.numberItem)).getText().toString();
    }

    @Test
    public void singleModeReturnsTheTappedImage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ImagePickerActivity> picker = picker(false, 20);
        GridView grid = grid(picker);
        assertEquals(4, grid.getAdapter().getCount());
        // Position 2 is the third row, hence 3.jpg.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(picker.get()).getResultCode());
        assertEquals("/sdcard/DCIM/3.jpg", shadowOf(picker.get()).getResultIntent().getStringExtra(ImagePickerIntent.EXTRA_RESULT));
        assertTrue(picker.get().isFinishing());
    }

    @Test
    public void multipleModeNumbersRenumbersStopsAtTheMaximumAndValidates() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ImagePickerActivity> picker = picker(true, 2);
        GridView grid = grid(picker);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // Picks at 0 and 3 take numbers 1 and 2.
        grid.performItemClick(grid.getChildAt(3), 3, 0);
        assertEquals("2", number(grid, 3));
        // A third pick with a maximum of 2 is refused with a toast and stays unnumbered.
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals(app.getString(R.string.maxItem), ShadowToast.getTextOfLatestToast());
        assertEquals("", number(grid, 1));

        // Unpicking 0 moves 3 down to 1, and the freed slot lets 1 take number 2.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertEquals("1", number(grid, 3));
        grid.performItemClick(grid.getChildAt(1), 1, 0);
        assertEquals("2", number(grid, 1));

        shadowOf(picker.get()).clickMenuItem(R.id.action_validate);
        // The result lists paths in pick order, not grid order: 4.jpg before 2.jpg.
        assertEquals(Arrays.asList("/sdcard/DCIM/4.jpg", "/sdcard/DCIM/2.jpg"),
                shadowOf(picker.get()).getResultIntent().getStringArrayListExtra(ImagePickerIntent.EXTRA_RESULT));
    }

    @Test
    public void refusedStorageShowsTheRationaleThenChecksAgainAfterTheSettings() throws Exception {
        // With the rationale flag set and the permission not granted, launching shows the
        // rationale dialog titled with R.string.title.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        ActivityController<ImagePickerActivity> picker = picker(false, 20);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.title), ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button opens this app's details page in the system settings.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(picker.get()).getNextStartedActivity().getAction());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Pausing and resuming replays the return from the settings: the permission is checked
        // again and the images load.
        picker.pause().resume();
        assertEquals(4, grid(picker).getAdapter().getCount());

        // refused again after the settings: the picker answers denied
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ActivityController<ImagePickerActivity> again = picker(false, 20);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Still refused on return, the picker ends with RESULT_DENIED. The rationale flag set at
        // the start still holds for this second picker.
        again.pause().resume();
        assertEquals(ImagePickerActivity.RESULT_DENIED, shadowOf(again.get()).getResultCode());
    }
}
