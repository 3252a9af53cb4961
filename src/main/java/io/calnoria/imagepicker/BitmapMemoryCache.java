package io.calnoria.imagepicker;

import android.graphics.Bitmap;
import android.os.Build;
import android.support.v4.util.LruCache;

public class BitmapMemoryCache {
    private final LruCache<String, Bitmap> mMemoryCache;
    private static BitmapMemoryCache sInstance;

    /**
     * Singleton class which manage a cache of Bitmap.
     *
     * @param cacheSizePercent the cache size in percent of the actual allocated memory
     */
    public static BitmapMemoryCache getInstance(float cacheSizePercent) {
        // Only the first call creates the cache, so the first caller's cacheSizePercent fixes its
        // size; later calls return the same instance and ignore their argument.
        if (sInstance == null) {
            sInstance = new BitmapMemoryCache(cacheSizePercent);
        }
        return sInstance;
    }

    /**
     * Max size is in kilobytes. For example, a 256 MB heap gives 262144 KB, and at 0.8 the cache
     * holds up to 209715 KB.
     */
    private BitmapMemoryCache(float cacheSizePercent) {
        // Get max available memory
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

        // Use a certain percentage of the available memory for this cache.
        final int cacheSize = (int) (maxMemory * cacheSizePercent);

        // Instantiate the memory cache.
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // sizeOf must use the same kilobyte unit as the max size, or eviction happens at the
            // wrong point.
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size is measured in kilobytes rather than number of item
                return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ?
                        bitmap.getAllocationByteCount() / 1024 : bitmap.getByteCount() / 1024;
            }
        };
    }

    public Bitmap getBitmap(String key) {
        return mMemoryCache.get(key);
    }

    public void addBitmap(String key, Bitmap bitmap) {
        // Ensure the added bitmap is not already in cache
        if (getBitmap(key) == null) {
            // An existing entry is never overwritten, so the first bitmap stored under a key
            // stays.
            mMemoryCache.put(key, bitmap);
        }
    }
}
