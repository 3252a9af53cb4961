/*
 * Backs the picker grid with a MediaStore cursor. Each cell loads its thumbnail through
 * BitmapWorkerTask, and in multiple-selection mode it shows a 1-based badge for its place in the
 * selection. The selection is a list of cursor positions kept in click order: onItemClick adds
 * entries, enforces the cap, removes entries and renumbers the visible cells, while bindView
 * repaints badges on recycled cells. getSelectedItems maps those positions to file paths through
 * getItem. In single-selection mode a click goes to the OnImageClickListener instead, and the
 * selection survives recreation through the save and restore methods.
 */
package io.calnoria.imagepicker;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class ImageGridViewAdapter extends CursorAdapter implements AdapterView.OnItemClickListener {

    /**
     * Default max number of selected item.
     */
    public static final int DEFAULT_MAX_ITEMS = 20;

    private static final String INSTANCE_STATE =
            "io.calnoria.multiplephotopicker.ImageGridViewAdapter.INSTANCE_STATE";

    /**
     * Cursor positions in the order they were selected; an entry's index plus one is its badge
     * number.
     */
    private ArrayList<Integer> mSelectedItems = new ArrayList<>();
    private boolean mAllowMultiple;
    private int mMaxItems;
    private OnImageClickListener mImageClickListener;

    public ImageGridViewAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putIntegerArrayList(INSTANCE_STATE, mSelectedItems);
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing bundle or key keeps the current list.
        if (savedInstanceState != null) {
            ArrayList<Integer> newSelectedItems = savedInstanceState.getIntegerArrayList(INSTANCE_STATE);
            if (newSelectedItems != null) {
                mSelectedItems = newSelectedItems;
            }
        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.image_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Instantiate view items
        final ImageView imageView = (ImageView) view.findViewById(R.id.image);
        // Get current image id
        final int id = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
        // Image orientation
        final int orientation = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.ORIENTATION));

        // Run an asynctask to load bitmap
        BitmapWorkerTask.loadBitmap(context, id, imageView, orientation);

        // Update user interface with user selection
        if (mAllowMultiple) {
            final int position = cursor.getPosition();
            // Example: with the selection [5, 2, 9], the row at position 2 is at index 1, so its
            // badge reads 2.
            int selectedPosition = mSelectedItems.indexOf(position);
            if (selectedPosition < 0) {
                // This is not a currently selected item
                setItemSelected(view, false, null);
            } else {
                // This is a currently selected item
                setItemSelected(view, true, selectedPosition + 1);
            }
        }
    }

    @Override
    public Object getItem(int position) {
        final Cursor cursor = getCursor();
        // Moves the adapter's cursor to that row, then reads the DATA column, which holds the
        // image's file path.
        cursor.moveToPosition(position);
        return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
    }

    public ArrayList<String> getSelectedItems() {
        ArrayList<String> items = new ArrayList<>();
        // The paths come out in selection order, not grid order.
        for (int position : mSelectedItems) {
            items.add((String) getItem(position));
        }
        return items;
    }

    public void setAllowMultiple(boolean allowMultiple) {
        mAllowMultiple = allowMultiple;
    }

    public void setMaxItem(int maxItems) {
        mMaxItems = maxItems;
    }

    public void setOnImageClickListener(OnImageClickListener imageClickListener) {
        mImageClickListener = imageClickListener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!mAllowMultiple) {
            if (mImageClickListener != null) {
                mImageClickListener.onImageClick(position);
            }
        } else {
            int selectedPosition = mSelectedItems.indexOf(position);
            if (selectedPosition < 0) {
                // This is not a currently selected item
                if (mSelectedItems.size() < mMaxItems) {
                    mSelectedItems.add(position);
                    setItemSelected(view, true, mSelectedItems.size());
                } else {
                    // Maximum item
                    Toast.makeText(parent.getContext(), R.string.maxItem, Toast.LENGTH_LONG).show();
                }
            } else {
                // This is a currently selected item
                // Update all view items above this one (number changes)
                for (int i = selectedPosition + 1; i < mSelectedItems.size(); i++) {
                    // Each later entry moves down one place once this one is removed, so entry i
                    // gets badge i instead of i + 1. Example: with [5, 2, 9], deselecting 5 gives
                    // position 2 badge 1 and position 9 badge 2, then the list becomes [2, 9].
                    int curPosition = mSelectedItems.get(i);
                    // getChildAt counts only the visible children, so the adapter position is
                    // offset by the first visible one. Off-screen cells are repainted by bindView
                    // when they scroll back in.
                    int viewPosition = curPosition - parent.getFirstVisiblePosition();
                    // Make sure that this view is currently being used
                    if (curPosition >= parent.getFirstVisiblePosition() && curPosition <= parent.getLastVisiblePosition()) {
                        View v = parent.getChildAt(viewPosition);
                        setItemSelected(v, true, i);
                    }
                }
                setItemSelected(view, false, null);
                // selectedPosition is an int, so remove(int) drops the entry by index, not by
                // value. It runs after the loop because the loop depends on the old indices.
                mSelectedItems.remove(selectedPosition);
            }
        }
    }

    /**
     * Shows or hides the numbered badge and the border; number is read only when isSelected is
     * true.
     */
    private void setItemSelected(View view, boolean isSelected, @Nullable Integer number) {
        final TextView textView = (TextView) view.findViewById(R.id.numberItem);
        final RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rlimage);
        if (isSelected) {
            textView.setText(Integer.toString(number));
            textView.setVisibility(View.VISIBLE);
            relativeLayout.setBackgroundResource(R.drawable.image_border);
        } else {
            textView.setText("");
            textView.setVisibility(View.GONE);
            relativeLayout.setBackgroundResource(android.R.color.transparent);
        }
    }
}
