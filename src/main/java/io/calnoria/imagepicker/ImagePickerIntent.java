package io.calnoria.imagepicker;

import android.content.Intent;

/**
 * Intents to resolve and deliver the client image picker calls
 */
public class ImagePickerIntent extends Intent {
    /**
     * Optional boolean to allow multiple selection.
     * By default, it is set to false.
     */
    public static final String EXTRA_ALLOW_MULTIPLE =
            "io.calnoria.multiplephotopicker.ImagePickerIntent.EXTRA_ALLOW_MULTIPLE";

    /**
     * Optional integer to set the maximum number of selected item.
     * By default, ImageGridViewAdapter.DEFAULT_MAX_ITEMS is used.
     */
    public static final String EXTRA_MAX_COUNT =
            "io.calnoria.multiplephotopicker.ImagePickerIntent.EXTRA_MAX_COUNT";
    /**
     * Result, path (or list of paths in multiple selection) of the selected image(s) for the calling activity.
     */
    public static final String EXTRA_RESULT =
            "io.calnoria.multiplephotopicker.ImagePickerIntent.EXTRA_RESULT";
}
