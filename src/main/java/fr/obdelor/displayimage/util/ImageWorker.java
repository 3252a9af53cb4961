package fr.obdelor.displayimage.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * Loads bitmaps into image views off the main thread, through an {@link ImageCache}: the view
 * shows the loading image meanwhile, and gets the bitmap only if it still wants that load.
 * Subclasses say how a bitmap is made from its key ({@link #processBitmap(String)}).
 */
public abstract class ImageWorker {

    private static final int FADE_IN_TIME = 200;

    protected final Resources mResources;
    private ImageCache mImageCache;
    private Bitmap mLoadingBitmap;
    private boolean mFadeInBitmap = true;
    private volatile boolean mExitTasksEarly = false;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Shows the image of the url: from memory at once, else loaded in the background. The
     * listener is told when the view has it, or that it failed.
     */
    public void loadImage(String url, ImageView imageView, ImageLoadedListener listener) {
        if (url == null) {
            return;
        }
        Bitmap bitmap = mImageCache != null ? mImageCache.getBitmapFromMemCache(url) : null;
        if (bitmap != null) {
            cancelWork(imageView);
            BitmapDrawable drawable = new BitmapDrawable(mResources, bitmap);
            imageView.setImageDrawable(drawable);
            if (listener != null) {
                listener.onImageLoaded(imageView, drawable);
            }
        } else if (cancelPotentialWork(url, imageView)) {
            BitmapWorkerTask task = new BitmapWorkerTask(url, imageView, listener);
            imageView.setImageDrawable(new AsyncDrawable(mResources, mLoadingBitmap, task));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * The url's cached bitmap becomes the image shown while the next loads run.
     *
     * @return whether the cache had one
     */
    public boolean setLoadingImage(String url) {
        Bitmap bitmap = null;
        if (mImageCache != null && url != null) {
            bitmap = mImageCache.getBitmapFromMemCache(url);
            if (bitmap == null) {
                bitmap = mImageCache.getBitmapFromDiskCache(url);
            }
        }
        mLoadingBitmap = bitmap;
        return bitmap != null;
    }

    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
        mImageCache.initDiskCache();
    }

    public void flushCache() {
        if (mImageCache != null) mImageCache.flush();
    }

    public void clearCache() {
        if (mImageCache != null) mImageCache.clearCache();
    }

    public void closeCache() {
        if (mImageCache != null) mImageCache.close();
    }

    public void setImageFadeIn(boolean fadeIn) {
        mFadeInBitmap = fadeIn;
    }

    /**
     * While set, loads in progress end without touching their views.
     */
    public void setExitTasksEarly(boolean exitTasksEarly) {
        mExitTasksEarly = exitTasksEarly;
    }

    protected abstract Bitmap processBitmap(String url);

    /**
     * Drops the view's pending load, if any.
     */
    public static void cancelWork(ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            task.cancel(true);
        }
    }

    /**
     * @return false when the view already loads this url
     */
    private static boolean cancelPotentialWork(String url, ImageView imageView) {
        BitmapWorkerTask task = getBitmapWorkerTask(imageView);
        if (task != null) {
            if (url.equals(task.mUrl)) {
                return false;
            }
            task.cancel(true);
        }
        return true;
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        Drawable drawable = imageView != null ? imageView.getDrawable() : null;
        return drawable instanceof AsyncDrawable ? ((AsyncDrawable) drawable).mTaskReference.get() : null;
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final String mUrl;
        private final WeakReference<ImageView> mImageViewReference;
        private final ImageLoadedListener mListener;

        BitmapWorkerTask(String url, ImageView imageView, ImageLoadedListener listener) {
            mUrl = url;
            mImageViewReference = new WeakReference<>(imageView);
            mListener = listener;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            if (mImageCache != null && !isCancelled() && !mExitTasksEarly) {
                bitmap = mImageCache.getBitmapFromDiskCache(mUrl);
            }
            if (bitmap == null && !isCancelled() && !mExitTasksEarly) {
                bitmap = processBitmap(mUrl);
                if (bitmap != null && mImageCache != null) {
                    mImageCache.addBitmapToCache(mUrl, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            ImageView imageView = mImageViewReference.get();
            if (isCancelled() || mExitTasksEarly || imageView == null || getBitmapWorkerTask(imageView) != this) {
                return;
            }
            if (bitmap == null) {
                if (mListener != null) {
                    mListener.onFailedToLoadImage(imageView);
                }
                return;
            }
            Drawable drawable = new BitmapDrawable(mResources, bitmap);
            if (mFadeInBitmap) {
                TransitionDrawable transition = new TransitionDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT), drawable});
                imageView.setImageDrawable(transition);
                transition.startTransition(FADE_IN_TIME);
            } else {
                imageView.setImageDrawable(drawable);
            }
            if (mListener != null) {
                mListener.onImageLoaded(imageView, drawable);
            }
        }
    }

    /**
     * The drawable a view shows while its load runs: the loading image, and the load itself.
     */
    private static class AsyncDrawable extends BitmapDrawable {
        private final WeakReference<BitmapWorkerTask> mTaskReference;

        AsyncDrawable(Resources resources, Bitmap bitmap, BitmapWorkerTask task) {
            super(resources, bitmap);
            mTaskReference = new WeakReference<>(task);
        }
    }
}
