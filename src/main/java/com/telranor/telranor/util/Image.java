/*
 * Picks, captures, decodes, Base64-encodes and saves images for Android activities through one
 * shared instance. Gallery picks launch an image picker activity directly. Camera capture and
 * saving first go through Permission, which calls back onRequestPermissionResult, and that
 * callback then starts the capture intent, runs a background SaveBitmapTask or notifies a
 * listener. Request state (target Uri, pending bitmap, listeners, callback string and the Context
 * behind each request code) lives in instance fields, so each new request overwrites the previous
 * one's listener and path. base64ImageAtPath chains imageAtPath, rotateBitmap with getOrientation,
 * and base64ImageFromBitmap.
 */
package com.telranor.telranor.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;

import com.android.exif.ExifInterface;

import io.calnoria.imagepicker.ImagePickerActivity;
import io.calnoria.imagepicker.ImagePickerIntent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Passes itself as the PermissionListener for every request it makes, so all camera and storage
 * permission results arrive at onRequestPermissionResult on the single instance.
 */
public class Image implements Permission.PermissionListener{

    public static final String TAG = Image.class.getSimpleName();
    public static final String SOURCE = "source";
    /**
     * Request codes given to startActivityForResult; REQUEST_GALLERY and REQUEST_CAMERA are also
     * the source values that pickImageFromSource acts on.
     */
    public static final int REQUEST_GALLERY = 0;
    public static final int REQUEST_MULTIPLE_GALLERY = 1;
    public static final int REQUEST_CAMERA = 2;
    public static final String GALLERY = "gallery";
    public static final String CAMERA = "camera";
    public static final String RESULT_SUCCESS = "success";
    public static final String RESULT_FAILURE = "failure";
    public static final String RESULT_DISABLED =  "disabled";

    // Save Image Extension
    private static final String SAVED_IMAGE_FILE_PREFIX = "TELRANOR_";
    private static final String SAVED_IMAGE_FILE_EXT = ".jpg";
    /**
     * The authority of the FileProvider declared in the manifest, which serves the saved images.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.telranor.telranor.provider";
    /**
     * Starting JPEG quality for base64ImageFromBitmap, though integer division makes its first
     * pass use 94.
     */
    private static final int QUALITY = 95;
    /**
     * Target pixel size for the longer side in imageAtPath; only the power-of-two sample size is
     * chosen from it, so results land near, not exactly at, this size.
     */
    private static final float REQUIRED_SIZE = 1600f;
    /**
     * Caps the retry loops in imageAtPath and base64ImageFromBitmap; given how their counters
     * start, each loop runs at most three passes.
     */
    private static final int NUMBER_OF_RESIZE_ATTEMPTS = 4;

    /**
     * 2 MiB (2 * 1024 * 1024), the ceiling for Base64 output in base64ImageFromBitmap.
     */
    private static final int BYTE_LIMIT = 2097152;

    /**
     * Left at 0, so the pre-incrementing counter hands out 1 first, climbs to 139, then hands out
     * 0 and starts climbing again.
     */
    private static int DEFAULT_PERM_REQUEST_CODE_MIN;

    private static int DEFAULT_PERM_REQUEST_CODE = DEFAULT_PERM_REQUEST_CODE_MIN;
    private static int DEFAULT_PERM_REQUEST_CODE_MAX = 139;

    /**
     * The camera flow has its own range, handing out 141 first and 140 after 279, so it never
     * overlaps the default codes and a storage result can be matched to the camera flow by code.
     */
    private static int PICKIMGFROMCAM_PERM_REQUEST_CODE_MIN = 140;
    private static int PICKIMGFROMCAM_PERM_REQUEST_CODE = PICKIMGFROMCAM_PERM_REQUEST_CODE_MIN;
    private static int PICKIMGFROMCAM_PERM_REQUEST_CODE_MAX = 279;

    /**
     * Shared by the camera capture target, saveImage, saveBitmap and saveImageAtPath; whichever
     * ran last decides what getImagePath returns and where a granted save writes.
     */
    private Uri mPathUri;
    /**
     * Bitmap queued by saveBitmap until storage permission is granted; it is cleared once handed
     * to SaveBitmapTask, and saveImage clears it so its own grant cannot write an older queued
     * bitmap.
     */
    private Bitmap mBitmapToSave;
    private ArrayList<Uri> mArrayPath;
    private ImageListener mImageListener;
    private ImageSaveListener mImageSaveListener;
    private String mCallback;

    /**
     * Set by saveImage and cleared by base64ImageAtPath; while true, default-range storage results
     * are also reported through ImageListener.onAccessStorage.
     */
    private boolean mPathForBase64 = false;
    /**
     * Context behind each outstanding request code, held weakly so a pending request does not keep
     * an activity alive; entries are removed when the capture intent or the bitmap save starts.
     */
    private SparseArray<WeakReference<Context>> mRequestPermByContextMap = new SparseArray<WeakReference<Context>>();

    private static Image sInstance = null;

    private Image() {
        // Default Constructor
    }

    /**
     * Lazily creates the one shared instance; since all request state lives in it, only one
     * listener and one target path are active at a time.
     */
    public static Image getInstance() {
        if (sInstance == null) {
            sInstance = new Image();
        }
        return sInstance;
    }

    /**
     * Multi-select limit used by pickImagesFromGallery when it is called with a count of zero or
     * less.
     */
    private int maxImageFromGallery = 20;
    public void setMaxImageFromGallery(int maxImageFromGallery) {
        this.maxImageFromGallery = maxImageFromGallery;
    }
    public Uri getImagePath() {
        return mPathUri;
    }
    public ArrayList<Uri> getImagesArrayPath() {
        return mArrayPath;
    }

    /**
     * The Context is recorded before asking, because the result callback receives only the request
     * code and needs it to launch intents or start a save; the cast means the Context must be an
     * Activity.
     */
    private void checkPermissions(Context context, String[] perms, int requestCode, String name, String mime) {
        mRequestPermByContextMap.put(requestCode, new WeakReference<Context>(context));
        Permission.getInstance().requestPermissions((Activity) context, requestCode, perms, name, mime, this);
    }

    // Permission results: -3 unknown, else the Permission result (GRANTED, DENIED or DISABLED)
    private int mPickImgFromCamCameraPermResult = -3;
    private int mPickImgFromCamStoragePermResult = -3;
    /**
     * The camera flow asks for CAMERA and WRITE_EXTERNAL_STORAGE together, and the two results
     * arrive as separate calls. The capture intent starts only when both are GRANTED, decided by
     * whichever result arrives second. A denial or disabled result is reported once, also by the
     * second.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String permission, int result) {
        switch(permission) {
            case Manifest.permission.CAMERA: {
                mPickImgFromCamCameraPermResult = result;
                switch(result) {
                    case Permission.GRANTED: {
                        // When storage has not answered yet it is still -3, which matches no case
                        // here, so nothing happens and the storage result, arriving second, makes
                        // the decision.
                        switch (mPickImgFromCamStoragePermResult) {
                            case Permission.GRANTED:
                                startImageCaptureIntent(requestCode);
                                break;
                            case Permission.DENIED:
                                if (mImageListener != null) {
                                    mImageListener.onAccessCameraResult(ImageListener.ACCESS_CAMERA_DENIED);
                                }
                                break;
                            case Permission.DISABLED:
                                if (mImageListener != null) {
                                    mImageListener.onAccessCameraResult(ImageListener.ACCESS_CAMERA_DISABLED);
                                }
                                break;
                        }
                        break;
                    }
                    case Permission.DENIED: {
                        // If camera is denied first nothing is said yet; the later storage result
                        // reports ACCESS_CAMERA_DENIED from either its GRANTED or DENIED branch,
                        // so exactly one message goes out.
                        if (mImageListener != null && mPickImgFromCamStoragePermResult != -3) {
                            mImageListener.onAccessCameraResult(ImageListener.ACCESS_CAMERA_DENIED);
                        }
                        break;
                    }
                    case Permission.DISABLED: {
                        if (mImageListener != null && mPickImgFromCamStoragePermResult != -3) {
                            mImageListener.onAccessCameraResult(ImageListener.ACCESS_CAMERA_DISABLED);
                        }
                        break;
                    }
                }
                // Resets both results only once the pair is complete, so the first result survives
                // until the second arrives and the next camera request starts again from -3.
                if (mPickImgFromCamStoragePermResult != -3) {
                    resetPickImgFromCamPermResults();
                }
                break;
            }
            case Manifest.permission.WRITE_EXTERNAL_STORAGE: {
                // Storage results also come from saveImage and saveBitmap; only the code most
                // recently issued for the camera flow takes the camera path.
                if (requestCode == PICKIMGFROMCAM_PERM_REQUEST_CODE) {
                    mPickImgFromCamStoragePermResult = result;
                    switch (result) {
                        case Permission.GRANTED: {
                            switch (mPickImgFromCamCameraPermResult) {
                                case Permission.GRANTED:
                                    startImageCaptureIntent(requestCode);
                                    break;
                                case Permission.DENIED:
                                    if (mImageListener != null) {
                                        mImageListener.onAccessCameraResult(ImageListener.ACCESS_CAMERA_DENIED);
                                    }
                                    break;
                                case Permission.DISABLED:
                                    if (mImageListener != null) {
                                        mImageListener.onAccessCameraResult(ImageListener.ACCESS_CAMERA_DISABLED);
                                    }
                                    break;
                            }
                            break;
                        }
                        case Permission.DENIED: {
                            if (mImageListener != null && mPickImgFromCamCameraPermResult != -3) {
                                mImageListener.onAccessCameraResult(ImageListener.ACCESS_CAMERA_DENIED);
                            }
                            break;
                        }
                        case Permission.DISABLED: {
                            if (mImageListener != null && mPickImgFromCamCameraPermResult != -3) {
                                mImageListener.onAccessCameraResult(ImageListener.ACCESS_CAMERA_DISABLED);
                            }
                            break;
                        }
                    }
                    if (mPickImgFromCamCameraPermResult != -3) {
                        resetPickImgFromCamPermResults();
                    }
                } else {
                    // Storage results for saveImage or saveBitmap. A pending bitmap is written
                    // only when its requesting Context is still mapped. The mapping and the bitmap
                    // are dropped after one use, so no later grant saves that bitmap again.
                    switch (result) {
                        case Permission.GRANTED:
                            // The Context mapping must still exist; because both it and the bitmap
                            // are dropped right after the task starts, a repeated grant for the
                            // same code cannot start a second write.
                            if ( (mBitmapToSave != null) &&
                                    (mRequestPermByContextMap.indexOfKey(requestCode) >= 0) ) {
                                // The task gets the requesting Context and the current save
                                // listener, and execute's argument order (Uri, then Bitmap) is
                                // what doInBackground unpacks.
                                new SaveBitmapTask(mRequestPermByContextMap.get(requestCode).get(), mImageSaveListener).execute(mPathUri, mBitmapToSave);
                                mBitmapToSave = null;
                                mRequestPermByContextMap.remove(requestCode);
                            }
                            // saveImage queues no bitmap, so a grant just returns the stored path
                            // and callback to its listener.
                            if (mPathForBase64) {
                                if (mImageListener != null) {
                                    mImageListener.onAccessStorage(ImageListener.ACCESS_STORAGE_ENABLED, mPathUri, mCallback);
                                }
                            }
                            break;
                        case Permission.DENIED:
                            if (mImageSaveListener != null) {
                                mImageSaveListener.onAccessStorageResult(ImageSaveListener.ACCES_STORAGE_RESULT_DENIED);
                            }
                            if (mPathForBase64) {
                                if (mImageListener != null) {
                                    mImageListener.onAccessStorage(ImageListener.ACCESS_STORAGE_DENIED, null, mCallback);
                                }
                            }
                            break;
                        case Permission.DISABLED:
                            if (mImageSaveListener != null) {
                                mImageSaveListener.onAccessStorageResult(ImageSaveListener.ACCES_STORAGE_RESULT_DISABLED);
                            }
                            if (mPathForBase64) {
                                if (mImageListener != null) {
                                    mImageListener.onAccessStorage(ImageListener.ACCESS_STORAGE_DISABLED, null, mCallback);
                                }
                            }
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Pre-increments and wraps: from 139 it steps to 140, exceeds the maximum and returns the
     * minimum, 0.
     */
    private int getNextDefaultPermRequestCode() {
        DEFAULT_PERM_REQUEST_CODE++;
        if (DEFAULT_PERM_REQUEST_CODE > DEFAULT_PERM_REQUEST_CODE_MAX) {
            DEFAULT_PERM_REQUEST_CODE = DEFAULT_PERM_REQUEST_CODE_MIN;
        }
        return DEFAULT_PERM_REQUEST_CODE;
    }

    private int getNextPickImgFromCamPermRequestCode() {
        PICKIMGFROMCAM_PERM_REQUEST_CODE++;
        if (PICKIMGFROMCAM_PERM_REQUEST_CODE > PICKIMGFROMCAM_PERM_REQUEST_CODE_MAX) {
            PICKIMGFROMCAM_PERM_REQUEST_CODE = PICKIMGFROMCAM_PERM_REQUEST_CODE_MIN;
        }
        return PICKIMGFROMCAM_PERM_REQUEST_CODE;
    }

    /**
     * -3 marks a result not yet received, distinct from any Permission result the switches test.
     */
    private void resetPickImgFromCamPermResults() {
        mPickImgFromCamCameraPermResult = -3;
        mPickImgFromCamStoragePermResult = -3;
    }

    /**
     * Only REQUEST_GALLERY and REQUEST_CAMERA act; any other source just stores the listener and
     * callback. Gallery opens the picker in single-select mode without asking for permission,
     * while camera asks for CAMERA and storage together and continues in
     * onRequestPermissionResult.
     */
    public void pickImageFromSource(Context context, int source, ImageListener listener, String callback) {
        mImageListener = listener;
        mCallback = callback;

        Activity act = (Activity) context;

        if (source == REQUEST_GALLERY) {
            Intent intent = new Intent(context, ImagePickerActivity.class);
            intent.putExtra(ImagePickerIntent.EXTRA_ALLOW_MULTIPLE, false);
            act.startActivityForResult(intent, REQUEST_GALLERY);
        } else if (source == REQUEST_CAMERA) {
            checkPermissions(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, getNextPickImgFromCamPermRequestCode(), null, null);
        }
    }

    private void startImageCaptureIntent(int requestCode) {
        // Runs only while the request code still maps to a Context, and removing it afterwards
        // keeps a repeated grant from launching a second capture.
        if (mRequestPermByContextMap.indexOfKey(requestCode) >= 0) {
            Activity act = (Activity) mRequestPermByContextMap.get(requestCode).get();
            // The new file's Uri is stored in mPathUri so the caller can read it back with
            // getImagePath once the camera returns.
            mPathUri = createImageFile(act);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, mPathUri);
            act.startActivityForResult(intent, REQUEST_CAMERA);
            mRequestPermByContextMap.remove(requestCode);
        }
    }

    /**
     * A countSelect of zero or less keeps the previous limit, which is 20 unless changed. The
     * callback is cleared because multi-select results go to didSelectedImages, which takes none.
     */
    public void pickImagesFromGallery(Context context, int countSelect, ImageListener listener) {
        mImageListener = listener;
        mCallback = null;
        if (countSelect > 0) {
            maxImageFromGallery = countSelect;
        }

        Intent intent = new Intent(context, ImagePickerActivity.class);
        intent.putExtra(ImagePickerIntent.EXTRA_ALLOW_MULTIPLE, true);
        intent.putExtra(ImagePickerIntent.EXTRA_MAX_COUNT, maxImageFromGallery);
        ((Activity) context).startActivityForResult(intent, REQUEST_MULTIPLE_GALLERY);
    }

    public void saveImageAtPath(Uri path) {
        mPathUri = path;
    }
    public void saveImagesAtPath(ArrayList<Uri> paths){
        mArrayPath = paths;
    }
    /**
     * Creates an empty JPEG file in the public Pictures directory and returns its Uri, or null if
     * the file cannot be created.
     */
    private Uri createImageFile(Context context) {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = SAVED_IMAGE_FILE_PREFIX + timeStamp;
        File storageDir = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES);
        File image;

        try {
            storageDir.mkdir();
            // createTempFile inserts generated characters between the prefix-plus-timestamp name
            // and the .jpg suffix, so two captures in the same second still get different files.
            image = File.createTempFile(imageFileName, SAVED_IMAGE_FILE_EXT, storageDir);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        // API 23 and later get a content Uri from this app's FileProvider, which getOrientation
        // recognises by its authority; older versions get a plain file Uri.
        if (Build.VERSION.SDK_INT >= 23) {
            return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, image);
        } else {
            return Uri.fromFile(image);
        }
    }
    /**
     * Decodes in two passes: a bounds-only pass reads the dimensions, then a real decode uses a
     * power-of-two inSampleSize. Returns null when the Uri cannot be opened, the data does not
     * decode, or memory runs out on every attempt.
     */
    @Nullable public static Bitmap imageAtPath(@NonNull Context context, @NonNull Uri uri) {
        InputStream is = null;
        Bitmap scaledBitmap = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            int attempts = 1;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode allocates no pixels and only fills outWidth and outHeight; it
            // consumes the stream, which is why a new one is opened for each real decode.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, opts);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
            // Example: a 4000x3000 image gives ratio 2.5, ceil(1.25) is 2, so the sample size is 4
            // and the bitmap decodes at 1000x750. A ratio of 1.5 gives 2, and a ratio of 1 or less
            // keeps 1.
            float ratio = Math.max(opts.outWidth / REQUIRED_SIZE, opts.outHeight / REQUIRED_SIZE);
            int sampleSize = 1;
            if (ratio > 1) {
                sampleSize = (int) Math.pow(2, Math.ceil(ratio / 2));
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Retry with a doubled sample size each time decoding runs out of memory
            do {
                is = context.getContentResolver().openInputStream(uri);
                options.inSampleSize = sampleSize;
                try {
                    scaledBitmap = BitmapFactory.decodeStream(is, null, options);
                    // A null result means the data did not decode, not a memory problem, so it
                    // returns at once instead of retrying.
                    if (scaledBitmap == null) {
                        return null;
                    }
                } catch (OutOfMemoryError oofme) {
                    Log.w(TAG, "imageAtPath: img too large to decode (OutOfMemoryError), may try with larger sampleSize. Curr sampleSize=" + sampleSize);
                    // Doubling the sample size cuts the pixel count to a quarter on each retry.
                    sampleSize *= 2;
                    attempts++;
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            } while (scaledBitmap == null && attempts < NUMBER_OF_RESIZE_ATTEMPTS);
            if (scaledBitmap == null && attempts >= NUMBER_OF_RESIZE_ATTEMPTS) {
                Log.v(TAG, "imageAtPath: gave up after too many attempts to resize");
            }
        } catch (FileNotFoundException e) {
            Log.e(TAG, "imageAtPath: IOException caught while opening/closing stream to " + uri, e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.w(TAG, "imageAtPath: IOException caught while closing stream", e);
                }
            }
        }
        return scaledBitmap;
    }
    /**
     * Returns an empty string for a null Uri or an image that does not decode. Any non-null Uri
     * also clears mPathForBase64, ending onAccessStorage reports for later storage results.
     */
    @NonNull public String base64ImageAtPath(@NonNull Context context, @Nullable Uri uri) {
        String ret = "";
        if (uri != null) {
            mPathForBase64 = false;
            Bitmap scaledBitmap = imageAtPath(context, uri);
            if (scaledBitmap != null) {
                // rotateBitmap may recycle its input and return a new bitmap, so the variable must
                // take the returned one before encoding and the final recycle.
                scaledBitmap = rotateBitmap(scaledBitmap, getOrientation(context, uri));
                ret = base64ImageFromBitmap(scaledBitmap);
                scaledBitmap.recycle();
            }
        }
        return ret;
    }
    /**
     * JPEG-compresses and Base64-encodes, lowering quality in proportion to how far the last
     * string overshot BYTE_LIMIT. After three passes the last string is returned even if still
     * over the limit, and an out-of-memory error on every pass leaves the empty string.
     */
    @NonNull public String base64ImageFromBitmap(@NonNull Bitmap bm) {
        ByteArrayOutputStream stream = null;
        String ret = "";
        int quality = QUALITY;
        // Starting one above the limit forces the first pass and makes its quality 95 * 2097152 /
        // 2097153, which integer division truncates to 94.
        int size = BYTE_LIMIT + 1;
        int i = 1;
        do {
            // Example: a first string of 3,000,000 characters gives 94 * 2097152 / 3000000 = 65
            // for the next pass. Quality only ever falls from 95, so the product stays well inside
            // int range.
            quality = quality * BYTE_LIMIT / size;
            Log.v(TAG, "base64ImageFromBitmap: compress(2) w/ quality=" + quality);
            try {
                if (stream != null) {
                    try {
                        stream.close();
                        stream = null;
                    } catch (IOException e) {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
                stream = new ByteArrayOutputStream();
                bm.compress(Bitmap.CompressFormat.JPEG, quality, stream);
                ret = Base64.encodeToString(stream.toByteArray(), Base64.NO_WRAP);
                size = ret.length();
            } catch (OutOfMemoryError oofme) {
                Log.w(TAG, "base64ImageFromBitmap - image too big (OutOfMemoryError), will try with smaller quality, cur quality: " + quality);
            }
            Log.v(TAG, "attempt=" + i + " size=" + size + " quality=" + quality);
            i++;
        } while (size > BYTE_LIMIT && i < NUMBER_OF_RESIZE_ATTEMPTS);
        if (stream != null) {
            try {
                stream.close();
                stream = null;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return ret;
    }
    @NonNull
    public static Bitmap rotateBitmap(@NonNull Bitmap sourceBitmap, int rotation)
    {
        if (rotation != 0) {
            int w = sourceBitmap.getWidth();
            int h = sourceBitmap.getHeight();
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, w / 2f, h / 2f);
            Bitmap rotatedBitmap = null;
            try {
                rotatedBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0, w, h, matrix, true);
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OOM in rotateBitmap", e);
            }
            if (sourceBitmap != rotatedBitmap && rotatedBitmap != null) {
                sourceBitmap.recycle();
                sourceBitmap = rotatedBitmap;
            }
        }
        return sourceBitmap;
    }
    /**
     * Returns degrees. file Uris and this app's own file provider Uris are read from EXIF; other
     * Uris query the MediaStore ORIENTATION column. Any failure or missing row yields 0.
     */
    public static int getOrientation(@NonNull Context context, @NonNull Uri photoUri) {
        // File Uris and this app's own provider Uris, such as camera captures made by
        // createImageFile, point at real files with EXIF data; other content Uris, such as gallery
        // picks, go to the MediaStore query.
        if ("file".equals(photoUri.getScheme()) || FILE_PROVIDER_AUTHORITY.equals(photoUri.getAuthority())) {
            InputStream is;
            try {
                is = context.getContentResolver().openInputStream(photoUri);
                ExifInterface exif = new ExifInterface();
                Integer rawOrientation = null;

                try {
                    exif.readExif(is);
                    rawOrientation = exif.getTagIntValue(ExifInterface.TAG_ORIENTATION);
                } catch (IOException e) {
                    Log.w(TAG, "Failed to read EXIF orientation", e);
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                            is = null;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The library turns the raw orientation tag into degrees; an image without the tag
                // counts as 0.
                return rawOrientation != null ? ExifInterface.getRotationForOrientationValue(rawOrientation.shortValue()) : 0;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Can't open uri: " + photoUri, e);
                return 0;
            }
        } else {
            Cursor cursor = null;

            try {
                String[] orientationColumn = { MediaStore.Images.Media.ORIENTATION };
                // A provider without the orientation column makes getColumnIndexOrThrow throw
                // IllegalArgumentException, which is caught below and mapped to 0.
                cursor = context.getContentResolver().query(photoUri, orientationColumn, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));
                } else {
                    return 0;
                }
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
                return 0;
            } catch (SQLiteException sqle) {
                sqle.printStackTrace();
                return 0;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }



    /**
     * Camera codes (0 and 1) and storage codes (10 to 12) use separate ranges, so the two families
     * never collide.
     */
    public interface ImageListener {
        int ACCESS_CAMERA_DENIED = 0;
        int ACCESS_CAMERA_DISABLED = 1;
        int ACCESS_STORAGE_DISABLED = 10;
        int ACCESS_STORAGE_DENIED = 11;
        int ACCESS_STORAGE_ENABLED = 12;
        /**
         * callback is the string given to pickImageFromSource, carried back unchanged.
         */
        void didSelectedImage(ResultSaveCode resultCode, Uri imagePath, String callback);
        void didSelectedImages(ResultSaveCode resultCode, ArrayList<Uri> path);
        void onAccessCameraResult(int code);
        void onAccessStorage(int code, Uri imgPath, String callback);
    }

    /**
     * Only saveBitmap sets this listener; it hears about denied or disabled storage and the
     * outcome of the background write.
     */
    public interface ImageSaveListener {
        int ACCES_STORAGE_RESULT_DENIED = 0;
        int ACCES_STORAGE_RESULT_DISABLED = 1;
        void onAccessStorageResult(int code);
        void onImageSaved(SaveStatusCode code);
    }

    public enum ResultSaveCode {
        RESULT_SUCCESS,
        RESULT_FAILURE,
        RESULT_DISABLED;
    }

    /**
     * Forwards a single-image result together with the callback stored by the most recent request.
     */
    public void setResultImageFromSource(ResultSaveCode result, Uri imagePath){
        if(mImageListener != null){
                mImageListener.didSelectedImage(result, imagePath, mCallback);
        }
    }
    /**
     * Forwards a multi-select result; nothing happens if no listener has been set.
     */
    public  void setResultImageFromSource(ResultSaveCode result, ArrayList<Uri> imagePaths){
        if(mImageListener != null)
            mImageListener.didSelectedImages(result, imagePaths);
    }

    /**
     * Asks only for storage permission; setting mPathForBase64 routes the grant or denial to
     * listener.onAccessStorage with this path and callback.
     */
    public void saveImage(Context context, Uri path, String callback, ImageListener listener) {
        mPathUri = path;
        mBitmapToSave = null;
        mCallback = callback;
        mImageListener = listener;
        mPathForBase64 = true;
        checkPermissions(context, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, getNextDefaultPermRequestCode(), null, null);
    }

    /**
     * Returns the target Uri at once, before permission is decided and before anything is written;
     * the write happens later in SaveBitmapTask and completion arrives via onImageSaved. A null
     * path gets a new file from createImageFile, which returns null if that file cannot be made.
     */
    public Uri saveBitmap(@NonNull Context context, @Nullable Uri path, @NonNull Bitmap bitmap, @Nullable String name, @Nullable String mime, @Nullable ImageSaveListener listener) {
        mPathUri = (path != null) ? path : createImageFile(context);
        mBitmapToSave = bitmap;
        mImageSaveListener = listener;
        checkPermissions(context, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, getNextDefaultPermRequestCode(), name, mime);
        return mPathUri;
    }

    /**
     * MEDIA_MOUNTED means external storage is present with read and write access.
     */
    private static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public enum SaveStatusCode {
        SAVE_OK,
        SAVE_ERROR_UNAVAILABLE,
        SAVE_ERROR_IO
    }

    /**
     * Holds the Context weakly and keeps the listener captured at construction, so a later
     * saveBitmap that replaces mImageSaveListener does not redirect this task's result.
     */
    private static class SaveBitmapTask extends AsyncTask<Object, Void, SaveStatusCode> {

        private final WeakReference<Context> mContext;
        private final ImageSaveListener mImageSaveListener;

        SaveBitmapTask(Context c, ImageSaveListener listenerCb) {
            mContext = new WeakReference<Context>(c);
            mImageSaveListener = listenerCb;
        }

        @Override
        protected SaveStatusCode doInBackground(Object... objects) {

            Uri uri = (Uri) objects[0];
            Bitmap bitmap = (Bitmap) objects[1];
            SaveStatusCode retCode = SaveStatusCode.SAVE_OK;

            Context context = mContext.get();
            // If the Context has been collected before the task runs, nothing is written and the
            // result is reported as SAVE_ERROR_IO.
            if (context != null) {
                if (isExternalStorageWritable()) {
                    try {
                        OutputStream ostream = context.getContentResolver().openOutputStream(uri, "w");
                        // Written at quality 100 with no size limit, unlike the capped Base64
                        // path.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ostream);
                        ostream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        retCode = SaveStatusCode.SAVE_ERROR_IO;
                    }
                } else {
                    retCode = SaveStatusCode.SAVE_ERROR_UNAVAILABLE;
                }
            } else {
                retCode = SaveStatusCode.SAVE_ERROR_IO;
            }

            return retCode;
        }

        @Override
        protected void onPostExecute(SaveStatusCode code) {
            if (mImageSaveListener != null) {
                mImageSaveListener.onImageSaved(code);
            }
        }
    }

}
