package com.telranor.telranor.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.SparseArray;

import com.telranor.telranor.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Asks for runtime permissions and answers each one to the listener of its request code:
 * {@link #GRANTED}, {@link #DENIED}, or {@link #DISABLED} when the system would not ask again.
 * Permissions already granted answer at once. With a title and a message, a rationale dialog
 * comes first when the system says one should be shown; its settings button opens the app's
 * settings, and the permissions are checked again on the return (see {@link #onPostResume}).
 */
public final class Permission {

    public static final int GRANTED = 0;
    public static final int DENIED = -1;
    public static final int DISABLED = -2;

    public interface PermissionListener {
        void onRequestPermissionResult(int requestCode, String permission, int result);
    }

    private static Permission sInstance = null;

    /**
     * A request waiting for its answer: the activity that asked, weakly, and the listener.
     */
    private static final class Request {
        final WeakReference<Activity> mActivity;
        final PermissionListener mListener;

        Request(Activity activity, PermissionListener listener) {
            mActivity = new WeakReference<>(activity);
            mListener = listener;
        }
    }

    private final SparseArray<Request> mRequests = new SparseArray<>();
    /**
     * The request waiting for the user to come back from the app's settings, if any.
     */
    private int mSettingsRequestCode;
    private String[] mSettingsPermissions;

    private Permission() {
    }

    public static Permission getInstance() {
        if (sInstance == null) {
            sInstance = new Permission();
        }
        return sInstance;
    }

    public void requestPermissions(final Activity activity, final int requestCode, String[] permissions, String title, String message, final PermissionListener listener) {
        final ArrayList<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                listener.onRequestPermissionResult(requestCode, permission, GRANTED);
            } else {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            return;
        }
        final String[] missingPermissions = missing.toArray(new String[0]);

        boolean showRationale = false;
        for (String permission : missingPermissions) {
            showRationale |= ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
        }

        if (showRationale && title != null && message != null) {
            new AlertDialog.Builder(activity)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(activity.getString(R.string.settings), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mRequests.put(requestCode, new Request(activity, listener));
                            mSettingsRequestCode = requestCode;
                            mSettingsPermissions = missingPermissions;
                            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.parse("package:" + activity.getPackageName())));
                        }
                    })
                    .setNegativeButton(activity.getString(R.string.ignore), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            for (String permission : missingPermissions) {
                                listener.onRequestPermissionResult(requestCode, permission, DENIED);
                            }
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            mRequests.put(requestCode, new Request(activity, listener));
            ActivityCompat.requestPermissions(activity, missingPermissions, requestCode);
        }
    }

    /**
     * The system's answer: a refusal the system would not ask again for is {@link #DISABLED}.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Request request = mRequests.get(requestCode);
        if (request == null) {
            return;
        }
        mRequests.remove(requestCode);
        Activity activity = request.mActivity.get();
        for (int i = 0; i < permissions.length; i++) {
            int result;
            if (i < grantResults.length && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                result = GRANTED;
            } else {
                result = activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[i]) ? DENIED : DISABLED;
            }
            request.mListener.onRequestPermissionResult(requestCode, permissions[i], result);
        }
    }

    /**
     * Back from the app's settings: the permissions asked there are checked again and answered,
     * granted or {@link #DISABLED}.
     */
    public void onPostResume(Activity activity) {
        if (mSettingsPermissions == null) {
            return;
        }
        String[] permissions = mSettingsPermissions;
        mSettingsPermissions = null;
        Request request = mRequests.get(mSettingsRequestCode);
        mRequests.remove(mSettingsRequestCode);
        if (request == null) {
            return;
        }
        for (String permission : permissions) {
            boolean granted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            request.mListener.onRequestPermissionResult(mSettingsRequestCode, permission, granted ? GRANTED : DISABLED);
        }
    }
}
