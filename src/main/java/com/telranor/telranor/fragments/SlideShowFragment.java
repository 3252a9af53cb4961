/*
 * Shows a swipeable pager of photos driven by a Cobalt web page and reports user actions back to
 * it. The web side sends events: "slideshow:init" loads the photo list and start position,
 * "slideshow:deletePhoto" filters the list and refreshes the adapter, "slideshow:savePhoto" asks
 * the current page's fragment to save its image, and "slideshow:setBackground" recolors the pager.
 * Page changes, taps and long presses return to the web side as events carrying a "photo_id".
 * setUpViews passes mImageFetcher to the adapter, so it relies on onCreate having created the
 * fetcher, whose tasks and cache the lifecycle methods then pause, flush and close.
 */
package com.telranor.telranor.fragments;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import com.telranor.telranor.R;
import com.telranor.telranor.adapters.BitmapFragmentAdapter;
import com.telranor.telranor.util.CustomViewPager;

import fr.obdelor.displayimage.util.ImageCache;
import fr.obdelor.displayimage.util.ImageFetcher;

import org.cobaltians.cobalt.Cobalt;
import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideShowFragment extends CobaltFragment implements BitmapFragmentAdapter.OnPageListener {

	private final static String TAG = SlideShowFragment.class.getSimpleName();

	/**
	 * Overwritten with the callback of every event onUnhandledEvent receives, so it holds only the
	 * most recent one.
	 */
	String mCallback;

    /**
     * The string identifying the cache directory
     */
    private static final String IMAGE_CACHE_DIR = "images";

    protected CustomViewPager mViewPager;
    protected ImageFetcher mImageFetcher;
    /**
     * Photo list from "slideshow:init"; each entry is an object whose integer "id" identifies the
     * photo, and deletePhoto replaces it with a filtered copy.
     */
    protected JSONArray mIndexPhoto;

    /**
     * Stays null until setUpViews runs, which is why the save branch checks it.
     */
    BitmapFragmentAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);

		DisplayMetrics metrics = new DisplayMetrics();

		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

	    // Image size: half of the longest screen side
	    int longest = (metrics.heightPixels > metrics.widthPixels ? metrics.heightPixels : metrics.widthPixels) / 2;

	    ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), IMAGE_CACHE_DIR);
	    // Set memory cache to 25% of mem class
        cacheParams.setMemCacheSizePercent(0.25f);
        // longest is passed as the fetcher's image size; for example, a 1080x1920 screen gives
        // 1920 / 2 = 960.
        mImageFetcher = new ImageFetcher(getActivity(), longest);
        mImageFetcher.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
        mImageFetcher.setImageFadeIn(false);
    }

    /**
     * Callback method to be invoked when the activity this fragment is being attached
     * to became resumed. You can use this method to restart any thread associated with
     * this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Lets fetch tasks run again after onPause told them to stop early.
        mImageFetcher.setExitTasksEarly(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // On every pause, pending fetch work is told to quit early and the image cache is flushed.
        mImageFetcher.setExitTasksEarly(true);
        mImageFetcher.flushCache();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The cache is cleared before it is closed, so cached images do not outlive this fragment.
        mImageFetcher.clearCache();
        mImageFetcher.closeCache();
    }

    @Override
	protected int getLayoutToInflate() {
		return R.layout.fragment_slideshow_album;
	}

    @Override
    protected boolean onUnhandledEvent(String event, JSONObject data, String callback) {

	    // Logs the event, keeps its callback, then dispatches on the event name.
	    Log.d(TAG, "event received : " + event + (data != null ? " - with data : " + data.toString() : ""));
	    this.mCallback = callback;

        switch (event) {
            case "slideshow:init":
                initSlideShow(data);
                break;

            case "slideshow:savePhoto":
	            if (mPagerAdapter != null) {
		            // Saves the photo shown at the pager's current position; getFragment may
		            // return null when that page has no fragment, in which case nothing is saved.
		            BitmapFragment fragment = mPagerAdapter.getFragment(mViewPager.getCurrentItem());

		            if (data != null && fragment != null) {
			            try {
				            // "photo_id" is required, so a missing one throws and nothing is
				            // saved; the permission title and message are optional and default to
				            // null, and the event's callback is passed on for the reply.
				            fragment.saveImage(
						        this,
				                data.getInt("photo_id"),
								data.optString("perm_title", null),
								data.optString("perm_message", null),
								callback
						    );
			            }
			            catch (JSONException e) {
				            e.printStackTrace();
			            }

		            }

	            }
                break;

            case "slideshow:deletePhoto":
                if (data != null) {
                    try {
                        // A missing or non-integer "photo_id" throws before deletePhoto runs, so
                        // the list is left unchanged.
                        int idDeletePhoto = data.getInt("photo_id");
                        deletePhoto(idDeletePhoto);
                    }
                    catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
	        case "slideshow:setBackground":
		        if (data != null) {
		            try {
			            final String color = data.getString("color");
						// The color change is posted to the UI thread, because Android views may
						// only be changed there.
						getActivity().runOnUiThread(new Runnable() {
		                    @Override
		                    public void run() {
				                mViewPager.setBackgroundColor(Cobalt.parseColor(color));
		                    }
		                });
		            } catch (JSONException e) {
		                e.printStackTrace();
		            }
		        }
		        break;

            default:
	            return false;

        }
        // Each of the four known events reports itself handled, even when its data was null or
        // failed to parse.
        return true;
    }

    @Override
    protected boolean onUnhandledMessage(JSONObject message) {
	    // Plain messages and callbacks are not handled here.
	    return false;
    }

    @Override
    protected boolean onUnhandledCallback(String event, JSONObject data) {
        return false;
    }

    @Override
    protected void setUpViews(View rootView) {
        super.setUpViews(rootView);

        mViewPager = (CustomViewPager) rootView.findViewById(R.id.pager);
        // The adapter gets the pager, the shared image fetcher and this fragment as its page
        // listener.
        mPagerAdapter = new BitmapFragmentAdapter(getFragmentManager(), mViewPager, mImageFetcher, this);
        mViewPager.setAdapter(mPagerAdapter);
        // Keeps two pages on each side of the current one alive, so neighbouring photos are
        // already loaded when swiped to.
        mViewPager.setOffscreenPageLimit(2);

    }

    /**
     * Page change callback method, notifies the web side of the shown photo
     *
     * @param data
     */
    @Override
    public void onPageChange(JSONObject data) {
	    if(data != null) {
            try {
	            JSONObject pageData = new JSONObject();
                // The page data's "id" is forwarded under the key "photo_id", with no callback.
                pageData.put("photo_id", data.getInt("id"));
                sendEvent("slideshow:onChange", pageData, null);
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
	    }
	    
    }

    /**
     * Long touch callback method to handle image long touch
     *
     * @param id
     */
    @Override
    public void onPageLongTouch(int id) {
	    // An id of -1 is not reported, the same value getCurrentPhotoId returns when no page
	    // fragment exists.
	    if(id != -1) {
	        try {
	            JSONObject data = new JSONObject();
                data.put("photo_id", id);
                sendEvent("slideshow:onLongTouch", data, null);
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
	    }
	    
    }

    /**
     * Click callback method to handle image click
     *
     * @param id
     */
    @Override
    public void onTouch(int id) {
	    if(id != -1) {
            try {
                JSONObject data = new JSONObject();
                data.put("photo_id", id);
                sendEvent("slideshow:onTouch", data, null);
            } 
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
	    
    }

    /**
     * Set data for slide show
     *
     */

    // Load indexPhoto
    private void initSlideShow(JSONObject data) {
        if (data != null) {
            try {
                // Both "startId" and "photos" are required; if either is missing, the exception is
                // logged and the pager keeps its current photos.
                final int idPhotoStart = data.getInt("startId");
                mIndexPhoto = data.getJSONArray("photos");
				
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Photos are set before the position, since getIndex maps the start photo
                        // id to a page index within the new list.
                        mPagerAdapter.setPhotos(mIndexPhoto);
                        mViewPager.setCurrentItem(mPagerAdapter.getIndex(idPhotoStart));
                    }
                });
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the id of the photo at the current pager position, or -1 when that page has no
     * fragment.
     */
    public int getCurrentPhotoId() {
	    BitmapFragment fragment = mPagerAdapter.getFragment(mViewPager.getCurrentItem());
	    return fragment != null ? fragment.getPhotoId() : -1;
    }

    private void deletePhoto(int idPhoto) {
        // Rebuilds the list without the matching entries; for example, ids [4, 7, 9] with idPhoto
        // 7 give [4, 9]. Every duplicate of the id is removed, and entries that fail to parse are
        // dropped as well.
        int length = mIndexPhoto.length();
        JSONArray remainingPhotos = new JSONArray();

        for (int i =0; i<length; i++) {
            try {
                JSONObject photo = mIndexPhoto.getJSONObject(i);
                if (idPhoto != photo.getInt("id"))
                    remainingPhotos.put(photo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        mIndexPhoto = remainingPhotos;

        // When the last photo is removed, the adapter shows its placeholder page.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mPagerAdapter.setPhotos(mIndexPhoto);
                // After the new list is handed over, the pager is told to redraw its pages.
                mPagerAdapter.notifyDataSetChanged();
            }
        });
    }

}
