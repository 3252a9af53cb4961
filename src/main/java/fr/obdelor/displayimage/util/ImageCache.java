package fr.obdelor.displayimage.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmaps by key (their url): a memory cache sized as a share of the heap, and a disk cache in a
 * folder of the app's cache directory. The cache is kept across a configuration change by a
 * retained fragment.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";
    private static final String RETAIN_FRAGMENT_TAG = "fr.obdelor.displayimage.util.ImageCache";

    /**
     * The settings of a cache: its disk folder and the share of the heap its memory takes.
     */
    public static class ImageCacheParams {
        int memCacheSize = 5 * 1024; // in KiB
        final File diskCacheDir;

        public ImageCacheParams(Context context, String diskCacheDirectoryName) {
            diskCacheDir = new File(context.getCacheDir(), diskCacheDirectoryName);
        }

        /**
         * @param percent between 0.01 and 0.8 of the heap
         */
        public void setMemCacheSizePercent(float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }
    }

    private final LruCache<String, Bitmap> mMemoryCache;
    private final File mDiskCacheFolder;
    /**
     * The disk cache's folder while it is open, else null.
     */
    private File mDiskCacheDir;

    private ImageCache(ImageCacheParams params) {
        mMemoryCache = new LruCache<String, Bitmap>(params.memCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
        mDiskCacheFolder = params.diskCacheDir;
        initDiskCache();
    }

    /**
     * Opens the disk cache, again after {@link #close()}.
     */
    public synchronized void initDiskCache() {
        mDiskCacheDir = mDiskCacheFolder;
    }

    /**
     * The cache kept by the fragment manager's retained fragment, or a new one.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams params) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(RETAIN_FRAGMENT_TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, RETAIN_FRAGMENT_TAG).commitAllowingStateLoss();
        }
        if (retainFragment.mImageCache == null) {
            retainFragment.mImageCache = new ImageCache(params);
        }
        return retainFragment.mImageCache;
    }

    static String hashKeyForDisk(String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return String.format("%032x", new BigInteger(1, digest.digest(key.getBytes())));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key == null || bitmap == null) {
            return;
        }
        mMemoryCache.put(key, bitmap);
        synchronized (this) {
            if (mDiskCacheDir == null || (!mDiskCacheDir.isDirectory() && !mDiskCacheDir.mkdirs())) {
                return;
            }
            File file = new File(mDiskCacheDir, hashKeyForDisk(key));
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                Log.e(TAG, "addBitmapToCache - " + e);
            }
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return key != null ? mMemoryCache.get(key) : null;
    }

    /**
     * The bitmap kept on disk, which then goes to memory too; null when there is none.
     */
    public Bitmap getBitmapFromDiskCache(String key) {
        File file;
        synchronized (this) {
            if (key == null || mDiskCacheDir == null) {
                return null;
            }
            file = new File(mDiskCacheDir, hashKeyForDisk(key));
        }
        if (!file.isFile()) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
        return bitmap;
    }

    /**
     * Empties the memory cache and deletes the files of the disk cache.
     */
    public synchronized void clearCache() {
        mMemoryCache.evictAll();
        File[] files = mDiskCacheFolder.listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.delete()) {
                    Log.w(TAG, "clearCache - unable to delete " + file);
                }
            }
        }
    }

    /**
     * The disk cache writes each bitmap at once: this only makes sure its folder is there.
     */
    public synchronized void flush() {
        if (mDiskCacheDir != null && !mDiskCacheDir.isDirectory() && !mDiskCacheDir.mkdirs()) {
            Log.w(TAG, "flush - unable to create " + mDiskCacheDir);
        }
    }

    /**
     * Closes the disk cache: nothing more is read from or written to it.
     */
    public synchronized void close() {
        mDiskCacheDir = null;
    }

    /**
     * Kept by the fragment manager across a configuration change, with the cache it holds.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
