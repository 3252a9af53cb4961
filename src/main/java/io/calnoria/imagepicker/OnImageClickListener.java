package io.calnoria.imagepicker;

/**
 * Called only when multiple selection is off. In multiple mode clicks toggle selection instead.
 */
public interface OnImageClickListener {
    /**
     * Callback method to be invoked when Image is clicked in single selection.
     *
     * @param position the position of the view in the adapter.
     */
    void onImageClick(int position);
}
