/*
 * Loads MediaStore mini thumbnails off the UI thread, rotates them by the image's orientation,
 * caches them in the shared BitmapMemoryCache under the image id as a string, and sets them on an
 * ImageView. loadBitmap is the entry point: it first cancels any task for another id bound to the
 * view, then shows a cache hit at once, or else puts an AsyncDrawable with a weak link to a new
 * task on the view and runs that task. When a task finishes, it sets its bitmap only if the view's
 * current drawable still points back to it, so a recycled grid cell keeps the image it was last
 * asked for.
 */
package io.calnoria.imagepicker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class BitmapWorkerTask extends AsyncTask<Integer, Void, Bitmap> {
    /**
     *  Allocated memory fraction to cache use.
     *  Default at 80%
     */
    private static final float CACHE_SIZE = 0.8f;


    /**
     * Held weakly so a running task does not keep a scrolled-away or destroyed ImageView in
     * memory.
     */
    private final WeakReference<ImageView> mImageViewReference;
    private final Context mContext;
    /**
     * Stays 0 until doInBackground runs. cancelPotentialWork reads 0 as an id that is not known
     * yet, so a task that has not started is cancelled rather than reused.
     */
    private int mBitmapId = 0;

    public BitmapWorkerTask(Context pContext, ImageView pImageView) {
        mContext = pContext;
        mImageViewReference = new WeakReference<>(pImageView);
    }

    @Override
    protected Bitmap doInBackground(Integer... params) {
        // Resolve parameters
        mBitmapId = params[0];
        // The arguments arrive in the order loadBitmap passes them to execute: the image id first,
        // then the orientation in degrees.
        int orientation = params[1];
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(mContext.getContentResolver(),
                mBitmapId, MediaStore.Images.Thumbnails.MINI_KIND, null);

        // A null thumbnail is neither rotated nor cached and ends as a null result, which
        // onPostExecute ignores. The cache keeps the rotated bitmap, so a cache hit in loadBitmap
        // is shown as it is.
        if (null != bitmap) {
            // Correct rotation from metadata
            bitmap = rotateBitmap(bitmap, orientation);
            // Add newly calculated bitmap to cache
            BitmapMemoryCache.getInstance(CACHE_SIZE).addBitmap(String.valueOf(mBitmapId), bitmap);
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A cancelled task's bitmap is dropped so it cannot overwrite the view.
        if (isCancelled()) {
            bitmap = null;
        }
        if (mImageViewReference != null && bitmap != null) {
            final ImageView imageView = mImageViewReference.get();
            final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
            // The view may have been recycled for another image, so only the task its
            // AsyncDrawable still points to may set the bitmap.
            if (this == bitmapWorkerTask && imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * @param context   Calling activity context
     * @param bitmapId  Current bitmap id
     * @param pImageView Imageview
     * @param orientation Orientation of the image
     */
    public static void loadBitmap(Context context, final int bitmapId, ImageView pImageView, int orientation) {
        // False means a task for this same id is already bound to the view, so nothing new is
        // started.
        if (BitmapWorkerTask.cancelPotentialWork(bitmapId, pImageView)) {
            final Bitmap bitmap = BitmapMemoryCache.getInstance(CACHE_SIZE).getBitmap(String.valueOf(bitmapId));
            if (bitmap != null) {
                pImageView.setImageBitmap(bitmap);
            } else {
                final BitmapWorkerTask task = new BitmapWorkerTask(context, pImageView);
                // The placeholder has no bitmap. It ties the view to its task so that later calls
                // can find that task and cancel it.
                final AsyncDrawable asyncDrawable =
                        new AsyncDrawable(context.getResources(), null, task);
                pImageView.setImageDrawable(asyncDrawable);

                task.execute(bitmapId, orientation);
            }
        }
    }

    private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            final Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                return ((AsyncDrawable) drawable).getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Returns true when the view has no bound task, or when its task was for another id and has
     * been cancelled. Example: a view loading id 12 gets a request for 12 and returns false; a
     * request for 40 cancels the id-12 task and returns true.
     */
    public static boolean cancelPotentialWork(int pBitmapId, ImageView pImageView) {
        boolean bCancelWork = true;
        final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(pImageView);

        if (bitmapWorkerTask != null) {
            // Works are identical, then no need to cancel
            if (bitmapWorkerTask.mBitmapId != 0 && bitmapWorkerTask.mBitmapId == pBitmapId) {
                bCancelWork = false;
            } else {
                // Cancel previous task for that view
                bitmapWorkerTask.cancel(true);
            }
        }

        return bCancelWork;
    }

    /**
     * Dedicated rotate matrix bitmap method
     * @param bitmap    Source bitmap
     * @param orientation Orientation value in int
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        // Orientation is in degrees. For example, 90 produces a new bitmap turned a quarter turn,
        // with width and height swapped, while 0 returns the same instance unchanged.
        if (orientation != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientation);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }
        return bitmap;
    }

    /**
     * A custom bitmap drawable to be able to link a BitmapWorkerTask at a displaying imageview
     */
    static class AsyncDrawable extends BitmapDrawable {
        /**
         * Weak, so a drawable left on a view does not keep a finished task alive; once that task
         * is collected, get() returns null and the view counts as having no task.
         */
        private final WeakReference<BitmapWorkerTask> mBitmapWorkerTaskReference;

        public AsyncDrawable(Resources res, Bitmap bitmap,
                             BitmapWorkerTask bitmapWorkerTask) {
            super(res, bitmap);
            mBitmapWorkerTaskReference =
                    new WeakReference<>(bitmapWorkerTask);
        }

        public BitmapWorkerTask getBitmapWorkerTask() {
            return mBitmapWorkerTaskReference.get();
        }
    }

}
