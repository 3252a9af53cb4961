/*
 * Hosts the picker screen: a toolbar with a validate action, and a grid bound to
 * ImageGridViewAdapter and configured from the launching intent's extras. Images come from a
 * CursorLoader over external MediaStore images. The loader starts only once READ_EXTERNAL_STORAGE
 * is granted, whether that is at once, after the system prompt, or after the user comes back from
 * the app settings screen. The caller gets RESULT_OK with EXTRA_RESULT holding one path after a
 * single-selection click or a list of paths after validate, and it gets RESULT_DENIED with an
 * empty intent whenever the permission is refused.
 */
package io.calnoria.imagepicker;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;

import java.util.ArrayList;

/**
 * A block Activity which is responsible to show an image picker layout
 *
 * <pre>
 * {@code
 * Intent intent = new Intent(getActivity(), ImagePickerActivity.class);
 * intent.putExtra(ImagePickerIntent.EXTRA_ALLOW_MULTIPLE, false); // Allow multiple selection (default: false)
 * intent.putExtra(ImagePickerIntent.EXTRA_MAX_COUNT, 10); // Allowed max image count (default: 20)
 * startActivityForResult(intent, 0);
 *
 * @Override
 * public void onActivityResult(int requestCode, int resultCode, Intent data) {
 *      String imagePath = null;
 *      if (data != null) {
 *          imagePath = data.getStringExtra(ImagePickerIntent.EXTRA_RESULT);
 *      }
 * }
 * }
 * </pre>
 */
public class ImagePickerActivity extends AppCompatActivity implements
        ActivityCompat.OnRequestPermissionsResultCallback,
        LoaderManager.LoaderCallbacks<Cursor>,
        OnImageClickListener {
    /**
     * Result code which indicate user no granted our request.
     */
    public static final int RESULT_DENIED = RESULT_FIRST_USER;

    /**
     * The request code and the loader id are both 0, but they are matched in separate callbacks,
     * so they never meet.
     */
    private static final int PERMISSION_REQUEST_READ_EXTERNAL_STORAGE = 0;
    private static final int IMAGES_LOADER = 0;

    private ImageGridViewAdapter mCursorAdapter;
    /**
     * Set when the rationale dialog sends the user to app settings; onPostResume reads it once on
     * return to check the permission again.
     */
    private boolean mUserGoneToApplicationSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_picker);

        // Set up action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.top_bar);
        setSupportActionBar(toolbar);

        // Request permission if needed
        requestPermission();

        // Create grid view adapter
        mCursorAdapter = new ImageGridViewAdapter(this, null, 0);
        // Brings back the saved selection before the grid is bound; on a first launch the bundle
        // is null and the selection stays empty.
        mCursorAdapter.onRestoreInstanceState(savedInstanceState);

        Intent intent = getIntent();
        final boolean allowMultiple = intent.getBooleanExtra(ImagePickerIntent.EXTRA_ALLOW_MULTIPLE, false);
        // Missing extras fall back to single selection and a cap of DEFAULT_MAX_ITEMS, which is
        // 20.
        final int maxItem = intent.getIntExtra(ImagePickerIntent.EXTRA_MAX_COUNT, ImageGridViewAdapter.DEFAULT_MAX_ITEMS);

        mCursorAdapter.setAllowMultiple(allowMultiple);
        mCursorAdapter.setMaxItem(maxItem);
        mCursorAdapter.setOnImageClickListener(this);

        GridView gridView = (GridView) findViewById(R.id.grid_view);
        // The adapter is also the click listener, so it decides between returning a single click
        // and toggling a selection.
        gridView.setOnItemClickListener(mCursorAdapter);
        gridView.setAdapter(mCursorAdapter);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Only a return from the settings screen triggers the check; the flag is cleared first so
        // later resumes skip it.
        if (mUserGoneToApplicationSettings) {
            mUserGoneToApplicationSettings = false;
            if (checkPermission()) {
                initLoader();
            } else {
                // Kill activity
                setResult(RESULT_DENIED, new Intent());
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The adapter writes its selected positions into the same bundle that onCreate later
        // passes back to it.
        mCursorAdapter.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_image_picker, menu);
        // The icon is wrapped so DrawableCompat can tint it, and the tinted drawable is then set
        // back on the menu item.
        Drawable drawable = DrawableCompat.wrap(menu.findItem(R.id.action_validate).getIcon());
        DrawableCompat.setTint(drawable, getResources().getColor(R.color.background_image));
        menu.findItem(R.id.action_validate).setIcon(drawable);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_validate) {
            validate();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void validate() {
        // In single-selection mode nothing is ever added to the selection, so this returns an
        // empty list there.
        ArrayList<String> results = mCursorAdapter.getSelectedItems();
        // EXTRA_RESULT holds an ArrayList<String> here but a single String from onImageClick, so
        // the caller must read it according to the mode it asked for.
        Intent intent = new Intent().putStringArrayListExtra(ImagePickerIntent.EXTRA_RESULT, results);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onImageClick(int position) {
        // Reached only in single-selection mode; the adapter turns the clicked position into the
        // image's file path.
        String imagePath = (String) mCursorAdapter.getItem(position);
        Intent intent = new Intent().putExtra(ImagePickerIntent.EXTRA_RESULT, imagePath);
        setResult(RESULT_OK, intent);
        finish();
    }

    private void initLoader() {
        // initLoader reuses an existing loader with this id, so being called again from another
        // permission path does not start a second query.
        getSupportLoaderManager().initLoader(IMAGES_LOADER, null, this);
    }

    /* ******************************************************************************************
     * Loader callback
     */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case IMAGES_LOADER:
                // These are exactly the columns the adapter reads: _ID for the thumbnail, DATA for
                // the path and ORIENTATION for the rotation.
                final String[] projection = {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
                        MediaStore.Images.ImageColumns.ORIENTATION};
                // With no selection, every image on external storage is included.
                final String selection = null;
                final String[] selectionArgs = null;
                // Newest photos come first, and the adapter's selected positions index rows in
                // this order.
                final String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
                return new CursorLoader(this, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
            default:
                // An unknown id gets no loader.
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case IMAGES_LOADER:
                // changeCursor swaps in the new rows and closes the previous cursor.
                mCursorAdapter.changeCursor(data);
                break;
            default:
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
            case IMAGES_LOADER:
                // Dropping the cursor here keeps the adapter from using one that the loader is
                // about to close.
                mCursorAdapter.changeCursor(null);
                break;
            default:
                break;
        }
    }

    /* ******************************************************************************************
     * Permission AccessExternalStorage
     */

    private boolean checkPermission() {
        // True only when READ_EXTERNAL_STORAGE is granted at the moment of the call.
        return ContextCompat.checkSelfPermission(ImagePickerActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestPermission() {
        // If the permission is already granted, loading starts at once; otherwise the activity
        // either explains first or asks the system directly.
        if (checkPermission()) {
            initLoader();
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(ImagePickerActivity.this,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // The rationale dialog cannot be dismissed. The user either goes to settings, and
                // onPostResume checks again on return, or chooses to ignore it, and the picker
                // ends with RESULT_DENIED.
                final Resources resources = getResources();
                // Custom rationale with alert dialog
                new AlertDialog.Builder(ImagePickerActivity.this)
                        .setTitle(resources.getString(R.string.title))
                        .setMessage(resources.getString(R.string.message))
                        .setPositiveButton(resources.getString(R.string.settings), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Set before leaving so onPostResume knows to check the permission
                                // again on return.
                                mUserGoneToApplicationSettings = true;
                                Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        Uri.parse("package:" + getPackageName()));
                                startActivity(settingsIntent);
                            }
                        })
                        .setNegativeButton(resources.getString(R.string.ignore), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Kill activity
                                setResult(RESULT_DENIED, new Intent());
                                finish();
                            }
                        })
                        .setCancelable(false)
                        .show();
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(ImagePickerActivity.this,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        PERMISSION_REQUEST_READ_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only one permission is requested, so only the first result is checked. An empty
            // array means the prompt was cancelled, and that counts as a refusal.
            case PERMISSION_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLoader();
                } else {
                    // Kill activity
                    setResult(RESULT_DENIED, new Intent());
                    finish();
                }
            }
        }
    }
}
