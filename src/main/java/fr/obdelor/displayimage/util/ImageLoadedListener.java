package fr.obdelor.displayimage.util;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Told when an image load has ended on its view.
 */
public interface ImageLoadedListener {
    void onImageLoaded(ImageView imageView, Drawable drawable);

    void onFailedToLoadImage(ImageView imageView);
}
