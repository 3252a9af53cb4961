/*
 * Stand-in for PinnedHeaderListView's SectionedBaseAdapter (za.co.immedia.pinnedheaderlistview),
 * which no registry serves: a list adapter laid out in sections, each section's header followed
 * by its rows. Headers have their own view type and cannot be selected.
 */
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter {

    private static final int HEADER_VIEW_TYPE = 0;
    private static final int ITEM_VIEW_TYPE = 1;

    /**
     * The section and the row of a list position; the row is -1 for the section's header.
     */
    private int[] locate(int position) {
        int sections = getSectionCount();
        for (int section = 0; section < sections; section++) {
            int count = getCountForSection(section);
            if (position <= count) {
                return new int[]{section, position - 1};
            }
            position -= count + 1;
        }
        throw new IndexOutOfBoundsException("no position " + position);
    }

    @Override
    public final int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += getCountForSection(section) + 1;
        }
        return count;
    }

    @Override
    public final Object getItem(int position) {
        int[] location = locate(position);
        return location[1] < 0 ? null : getItem(location[0], location[1]);
    }

    @Override
    public final long getItemId(int position) {
        int[] location = locate(position);
        return location[1] < 0 ? 0 : getItemId(location[0], location[1]);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        int[] location = locate(position);
        return location[1] < 0 ? getSectionHeaderView(location[0], convertView, parent)
                : getItemView(location[0], location[1], convertView, parent);
    }

    public final boolean isSectionHeader(int position) {
        return locate(position)[1] < 0;
    }

    @Override
    public final int getItemViewType(int position) {
        return isSectionHeader(position) ? HEADER_VIEW_TYPE : ITEM_VIEW_TYPE;
    }

    /**
     * This stub always reports two view types, one for headers and one for rows. The library's
     * adapter instead adds up counts from hooks that subclasses can override for item and header
     * view types, so there a subclass can use more than one layout per kind.
     */
    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return !isSectionHeader(position);
    }

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);
}
