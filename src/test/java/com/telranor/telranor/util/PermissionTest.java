/*
 * Drives the Permission singleton through each answer a request can get and records every listener
 * call in answers as "requestCode permission result". A result of 0 means granted, -1 means denied
 * while a rationale may still be shown, and -2 means denied without one. Robolectric shadows play
 * the system: they grant permissions, set the rationale flag, and capture requests, dialogs and
 * started activities. Pending requests stay in the singleton under their request code until
 * onRequestPermissionsResult or onPostResume answers them.
 */
package com.telranor.telranor.util;

import android.Manifest;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;

import com.telranor.telranor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionTest {

    private static final String CAMERA = Manifest.permission.CAMERA;
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private final Permission.PermissionListener listener = new Permission.PermissionListener() {
        @Override
        public void onRequestPermissionResult(int requestCode, String permission, int result) {
            answers.add(requestCode + " " + permission + " " + result);
        }
    };
    private ActivityController<AppCompatActivity> controller;
    private AppCompatActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(AppCompatActivity.class);
        // The theme is set on the activity before setup() runs onCreate, so the dialogs shown
        // later use it.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    /**
     * Sets the rationale flag the same way for both permissions. The flag is read when a request
     * or result is handled, so the tests flip it between steps.
     */
    private void rationale(boolean show) {
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(CAMERA, show);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, show);
    }

    @Test
    public void grantedAnswerAtOnceOthersAfterTheSystemDeniedOrDisabled() {
        // Storage is already granted, so it is answered at once with 0, and only the camera
        // reaches the system request.
        shadowOf(app).grantPermissions(STORAGE);
        rationale(false);
        Permission.getInstance().requestPermissions(activity, 7, new String[]{STORAGE, CAMERA}, null, null, listener);
        assertEquals(List.of("7 " + STORAGE + " 0"), answers);

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[]{CAMERA}, request.requestedPermissions);
        // The rationale is still allowed when the denial arrives, so this is a plain denial, -1.
        rationale(true);
        Permission.getInstance().onRequestPermissionsResult(7, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("7 " + CAMERA + " -1", answers.get(1));

        // With no rationale at denial time, the request is treated as disabled and reported as -2.
        rationale(false);
        Permission.getInstance().requestPermissions(activity, 8, new String[]{CAMERA}, null, null, listener);
        Permission.getInstance().onRequestPermissionsResult(8, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("8 " + CAMERA + " -2", answers.get(2));

        // an answer for a request nobody made is dropped
        Permission.getInstance().onRequestPermissionsResult(9, new String[]{CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(3, answers.size());
    }

    private AlertDialog rationaleDialog() {
        rationale(true);
        // Asking with the rationale flag set, a title and a message shows a dialog before any
        // system request.
        Permission.getInstance().requestPermissions(activity, 5, new String[]{CAMERA}, "Photos", "To save them", listener);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void rationaleSettingsThenCheckedAgainOnReturn() {
        rationaleDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs any work the click posted before its effects are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Going to the settings answers nothing yet; the request stays pending.
        assertTrue(answers.isEmpty());

        shadowOf(app).grantPermissions(CAMERA);
        // On return the permission is checked again and answered once; the second resume finds
        // nothing pending.
        Permission.getInstance().onPostResume(activity);
        assertEquals(List.of("5 " + CAMERA + " 0"), answers);
        Permission.getInstance().onPostResume(activity);
        assertEquals(1, answers.size());
    }

    @Test
    public void rationaleIgnoredIsDenied() {
        // Declining the rationale counts as a denial, and the system is never asked.
        rationaleDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("5 " + CAMERA + " -1"), answers);
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
