/*
 * Pages through a JSON array of photos, each shown by a new BitmapFragment whose arguments carry
 * its original and normal image URLs and its photo id. Fragments alive in the pager are tracked by
 * position in mFragments, added in getItem and removed in destroyItem. This lets a page change
 * reset the zoom of the page being left, and lets getItemPosition tell which pages to rebuild.
 * setPhotos replaces the array, rebuilds the id-to-index map used by getIndex and calls
 * notifyDataSetChanged, while the listener installed on the pager forwards each selected photo to
 * the OnPageListener.
 */
package com.telranor.telranor.adapters;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.util.SimpleArrayMap;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.telranor.telranor.fragments.BitmapFragment;
import com.telranor.telranor.util.CustomViewPager;

import fr.obdelor.displayimage.util.ImageFetcher;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for the CustomViewPager showing photos
 */
public class BitmapFragmentAdapter extends FragmentStatePagerAdapter {

    private static String TAG = "BitmapFragmentAdapter";
    private CustomViewPager mViewPager;
    /**
     * Position selected before the current one; starts at 0 to match the pager's initial page.
     */
    private int mPreviousPage;
    private SparseArray<BitmapFragment> mFragments = new SparseArray<>();
    private JSONArray mPhotos;
    private ImageFetcher mImageFetcher;
    private OnPageListener mOnPageListener;
    private SimpleArrayMap<String, String> mTexts;
    /**
     * Maps photo id to its index in mPhotos; with duplicate ids, the last index written wins.
     */
    private HashMap<Integer, Integer> mPhotoIdHashmap;

    public BitmapFragmentAdapter(FragmentManager fm, CustomViewPager viewPager, ImageFetcher imageFetcher, OnPageListener onPageListener) {
        super(fm);
        this.mPreviousPage = 0;
        this.mPhotos = new JSONArray();
        this.mPhotoIdHashmap = new HashMap<>();
        this.mViewPager = viewPager;
        // setOnPageChangeListener replaces any listener set earlier on this pager.
        this.mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                BitmapFragment previousFragment = mFragments.get(mPreviousPage);
                if (previousFragment != null) {
                    previousFragment.resetBitmapZoom();
                }
                mPreviousPage = position;
                // Passes null when the position has no photo, as for the placeholder page shown
                // while the array is empty.
                mOnPageListener.onPageChange(getPhoto(position));
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        this.mImageFetcher = imageFetcher;
        this.mOnPageListener = onPageListener;
    }

    @Override
    public Fragment getItem(int i) {
        BitmapFragment fragment = new BitmapFragment();

        fragment.setImageFetcher(mImageFetcher);
        fragment.setOnPageListener(mOnPageListener);

        Bundle args = new Bundle();

        try {
            // Out-of-range positions, such as the single placeholder page when mPhotos is empty,
            // get a fragment with empty arguments.
            if (i >= 0 && i < mPhotos.length()) {
                JSONObject photo = mPhotos.getJSONObject(i);

                args.putString(BitmapFragment.EXTRAS_IMAGE_ORIGINAL, photo.getString("url_original"));
                args.putString(BitmapFragment.EXTRAS_IMAGE_NORMAL, photo.getString("url_normal"));
                int photoId = photo.getInt("id");
                args.putInt(BitmapFragment.EXTRA_ID_PHOTO, photoId);
                mPhotoIdHashmap.put(photoId, i);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        fragment.setArguments(args);
        mFragments.put(i, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        mFragments.remove(position);
    }

    /**
     * On notifyDataSetChanged, tells the pager to drop and recreate fragments within two pages of
     * the current one so they pick up new photo data, and to keep all others. For example, with
     * current item 5, fragments at positions 3 to 7 return POSITION_NONE; a fragment at 9, or one
     * not in mFragments, keeps its place.
     */
    @Override
    public int getItemPosition(Object object) {
        BitmapFragment fragment = (BitmapFragment) object;
        int pos = mFragments.indexOfValue(fragment);
        if (pos >= 0) {
            int index = mFragments.keyAt(pos);
            int currentPos = mViewPager.getCurrentItem();
            if (index >= currentPos - 2 && index <= currentPos + 2) {
                return POSITION_NONE;
            }
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        // Reports one page when there are no photos, so the pager still shows a page.
        if (mPhotos.length() <= 0) {
            return 1;
        }
        else {
            return mPhotos.length();
        }
    }

    public BitmapFragment getFragment(int position) {
        return mFragments.get(position);
    }

    /**
     * @param position index of the item in mPhotos
     * @return the photo corresponding to the position or null if index is out of bounds
     */
    public JSONObject getPhoto(int position) {
        JSONObject photo = null;
        try {
            if (position >= 0 && position < mPhotos.length()) {
                photo = mPhotos.getJSONObject(position);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return photo;
    }

    public void setPhotos(JSONArray photos) {
        mPhotos = photos;
        mPhotoIdHashmap.clear();

        // An entry without an integer id is left out of the map but stays in mPhotos.
        for(int i = 0; i < mPhotos.length(); i++){
            try {
                int index = mPhotos.getJSONObject(i).getInt("id");
                mPhotoIdHashmap.put(index, i);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        notifyDataSetChanged();
    }

    public SimpleArrayMap<String, String> getTexts() {
        return mTexts;
    }

    /**
     * Returns -1 for an id not found in the current photos.
     */
    public int getIndex(int photoId){
        if(mPhotoIdHashmap != null && mPhotoIdHashmap.containsKey(photoId)){
            return mPhotoIdHashmap.get(photoId);
        }
        return -1;
    }

    public void setTexts(SimpleArrayMap<String, String> texts) {
        mTexts = texts;
    }

    public interface OnPageListener {
        void onPageChange(JSONObject photo);    //Displayed page has changed

        void onTouch(int status);              //Screen touch

        void onPageLongTouch(int index);       //Long touch on the page.
    }
}
