/*
 * Checks that BitmapFragmentAdapter maps photo ids to pager positions and, once the pager moves,
 * tells it which fragments to rebuild. A real CustomViewPager in a Robolectric activity hosts the
 * adapter, and the listener does nothing, so only adapter state is observed.
 */
package com.telranor.telranor.adapters;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;

import com.telranor.telranor.util.CustomViewPager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class BitmapFragmentAdapterTest {

    private static final BitmapFragmentAdapter.OnPageListener NOTHING = new BitmapFragmentAdapter.OnPageListener() {
        @Override public void onPageChange(JSONObject data) { }
        @Override public void onPageLongTouch(int id) { }
        @Override public void onTouch(int id) { }
    };

    @Test
    public void idsMapToPositionsAndOnlyPagesNearTheCurrentOneAreRebuilt() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CustomViewPager pager = new CustomViewPager(activity, null);
        BitmapFragmentAdapter adapter = new BitmapFragmentAdapter(activity.getSupportFragmentManager(), pager, null, NOTHING);
        // With no photos set yet, the adapter still reports one page.
        assertEquals(1, adapter.getCount());

        JSONArray photos = new JSONArray();
        // Ids run 10, 20 … 60, so id 30 sits at index 2 and id 99 matches nothing (-1). The
        // seventh entry has no id, yet it still counts, giving seven pages.
        for (int i = 0; i < 6; i++) photos.put(new JSONObject().put("id", 10 * (i + 1)).put("url_normal", "n").put("url_original", "o"));
        photos.put(new JSONObject().put("url_normal", "no id"));
        adapter.setPhotos(photos);
        assertEquals(7, adapter.getCount());
        assertEquals(2, adapter.getIndex(30));
        assertEquals(-1, adapter.getIndex(99));

        pager.setAdapter(adapter);
        // With page 3 current, the fragments at 1 and 5 answer POSITION_NONE, which makes the
        // pager rebuild them; the one at 0 keeps its place.
        pager.setCurrentItem(3);
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(adapter.getItem(1)));
        assertEquals(PagerAdapter.POSITION_NONE, adapter.getItemPosition(adapter.getItem(5)));
        assertEquals(PagerAdapter.POSITION_UNCHANGED, adapter.getItemPosition(adapter.getItem(0)));
        // The sixth fragment carries photo id 60 in its arguments; the -1 default would expose a
        // missing key.
        assertEquals(60, adapter.getFragment(5).getArguments().getInt("com.telranor.telranor.fragments.BitmapFragment.EXTRA_ID_PHOTO", -1));
    }
}
