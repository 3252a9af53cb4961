/*
 * Shows one slideshow photo with PhotoView zooming, loading a normal version first and then the
 * original through the ImageFetcher given by setImageFetcher. onCreateView starts the loads, and
 * each finished load comes back through onImageLoaded, which moves the state from thumb to full.
 * Only once the full image is in is long-press enabled and a deferred save run. Taps and
 * long-presses are reported with the photo id to the page listener. saveImage writes the shown
 * bitmap and reports the outcome through the slideshow fragment's sendCallback. Both setters must
 * be called before the view is created.
 */
package com.telranor.telranor.fragments;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telranor.telranor.R;
import com.telranor.telranor.adapters.BitmapFragmentAdapter;
import com.telranor.telranor.util.Image;

import fr.obdelor.displayimage.util.ImageFetcher;
import fr.obdelor.displayimage.util.ImageLoadedListener;
import fr.obdelor.displayimage.util.ImageWorker;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * <p>Fragment displaying a photo in a {@link SlideShowFragment}, see {@link BitmapFragmentAdapter}.</p>
 */
public class BitmapFragment extends Fragment implements ImageLoadedListener, PhotoViewAttacher.OnViewTapListener, View.OnLongClickListener, Image.ImageSaveListener {
	@SuppressWarnings("unused")
	private final static String TAG = "BitmapFragment";

    /**
     * <p>The tag for the original image URL argument, which must be a string URL
     * key : {@value #EXTRAS_IMAGE_ORIGINAL}</p>
     */
    public final static String EXTRAS_IMAGE_ORIGINAL = "com.telranor.telranor.fragments.BitmapFragment.EXTRAS_IMAGE_ORIGINAL";

	/**
	 * <p>The tag for the normalized version URL argument, which must be a string URL
	 * key : {@value #EXTRAS_IMAGE_NORMAL}</p>
	 */
	public final static String EXTRAS_IMAGE_NORMAL = "com.telranor.telranor.fragments.BitmapFragment.EXTRAS_IMAGE_NORMAL";

	/**
	 * <p>The tag for the photo id
	 * key : {@value #EXTRA_ID_PHOTO}</p>
	 */
	public static String EXTRA_ID_PHOTO = "com.telranor.telranor.fragments.BitmapFragment.EXTRA_ID_PHOTO";

    private PhotoViewAttacher mAttacher;
    private ImageFetcher mImageFetcher;
    private ImageView mImageView;
    private View mRootView;
    /**
     * Set once the normal version counts as shown; onImageLoaded uses it to tell the first load of
     * a two-step chain from the second.
     */
    private boolean mThumbBitmapLoaded = false;
    /**
     * Set once the original, or the only URL given, is shown; it gates saving and long-press.
     */
    private boolean mFullBitmapLoaded = false;
    /**
     * True while mPendingSave waits for the full image.
     */
    private boolean mSavePendingImage = false;
    /**
     * The save asked for before the original was displayed, run once it is.
     */
    private Runnable mPendingSave;
    /**
     * -1 until onCreateView reads the argument; Bundle.getInt yields 0 when the key is absent.
     * Taps and long-presses are ignored while it is -1.
     */
    private int mId = -1;
    private String mCallback;
    private BitmapFragmentAdapter.OnPageListener mOnPageListener;
	private SlideShowFragment mSlideshowFragment;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_slideshow_image, container, false);
        mImageView = (ImageView) mRootView.findViewById(R.id.image);

		Bundle imageArgs = getArguments();
		String imageUrl = imageArgs.getString(EXTRAS_IMAGE_ORIGINAL, null);
		String imageNormalUrl = imageArgs.getString(EXTRAS_IMAGE_NORMAL, null);
		mId =imageArgs.getInt(EXTRA_ID_PHOTO);

        // Without a fetcher nothing is loaded and the view stays empty, so setImageFetcher has to
        // come first.
        if(mImageFetcher != null) {
			if(imageNormalUrl != null) {

				// When setLoadingImage returns true, the normal version counts as already shown:
				// the thumb flag is set, zoom is attached and only the original is requested.
				// Otherwise the normal version is requested and onImageLoaded chains the original
				// after it.
				if(mImageFetcher.setLoadingImage(imageNormalUrl)) {
					mThumbBitmapLoaded = true;
					mAttacher = new PhotoViewAttacher(mImageView);
					mAttacher.setOnViewTapListener(this);
					if(imageUrl != null) {
						mImageFetcher.loadImage(imageUrl, mImageView, this);
					}
				}
				else {
					mImageFetcher.loadImage(imageNormalUrl, mImageView, this);
				}

			} else if(imageUrl != null)
				mImageFetcher.loadImage(imageUrl, mImageView, this);
        }
        return mRootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Create the attacher if null
        if (mAttacher == null && (mThumbBitmapLoaded || mFullBitmapLoaded)) {
            mAttacher = new PhotoViewAttacher(mImageView);
            mAttacher.setOnViewTapListener(this);
            if (mFullBitmapLoaded) {
                mAttacher.setOnLongClickListener(this);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mAttacher != null) {
            // Nulling the attacher after cleanup lets onResume and onImageLoaded create a fresh
            // one.
            mAttacher.cleanup();
            mAttacher = null;
        }
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

        // Pending loads for this view are cancelled and its drawable is cleared when the fragment
        // is destroyed.
        if (mImageView != null) {
            // Cancel any pending image work
            ImageWorker.cancelWork(mImageView);
            mImageView.setImageDrawable(null);
        }
	}

    @Override
    public void onFailedToLoadImage(ImageView iv) {

    }

    @Override
    public void onImageLoaded (ImageView iv, Drawable d) {
        if (mAttacher == null) {
            mAttacher = new PhotoViewAttacher(mImageView);
            mAttacher.setOnViewTapListener(this);
        }
        // update makes the attacher re-read the newly set drawable.
        mAttacher.update();
        Bundle args = getArguments();
        String normalImageUrl = args.getString(EXTRAS_IMAGE_NORMAL, null);
        String fullImageUrl = args.getString(EXTRAS_IMAGE_ORIGINAL, null);
        // Trace with both URLs and setLoadingImage false: the first callback finds the thumb flag
        // false, so it sets the flag and requests the original; the second finds it true and takes
        // the full branch. With only a normal URL the chain stops after the first step and the
        // full flag stays false.
        if(normalImageUrl != null && mThumbBitmapLoaded == false) {
            mThumbBitmapLoaded = true;
            mImageFetcher.setLoadingImage(normalImageUrl);
            if (fullImageUrl != null) {
                mImageFetcher.loadImage(fullImageUrl, mImageView, this);
            }
        } else {
            mFullBitmapLoaded = true;
            mAttacher.setOnLongClickListener(this);
            // A save asked for before the original arrived runs now; since the full flag is
            // already set, the repeated saveImage call saves at once.
            if (mSavePendingImage) {
                mSavePendingImage = false;
                mPendingSave.run();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        boolean bResult = false;

        // The long-press is consumed, returning true, only once the photo id is known.
        if(mId != -1) {
            mOnPageListener.onPageLongTouch(mId);
            bResult = true;
        }
        return bResult;
    }

    @Override
    public void onImageSaved (Image.SaveStatusCode statusCode) {

        // Results arriving after the fragment is detached are dropped.
        if (isAdded()) {
            JSONObject data = new JSONObject();
            try {
                switch (statusCode) {
                    case SAVE_OK:
                        data.put("result", "success");
                        break;
                    case SAVE_ERROR_IO:
                    case SAVE_ERROR_UNAVAILABLE:
                        data.put("result", "failure");
                        break;
                }

	            // Goes to the slideshow fragment and callback stored by the saveImage call that
	            // started this save.
	            mSlideshowFragment.sendCallback(mCallback, data);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAccessStorageResult (int accessCode) {

        try {
            JSONObject data = new JSONObject();

            // A denial reports "refused" and a disabled access "disabled". Any other code sends an
            // empty object.
            switch (accessCode) {
                case Image.ImageSaveListener.ACCES_STORAGE_RESULT_DENIED:
                    data.put("result", "refused");
                    break;
                case Image.ImageSaveListener.ACCES_STORAGE_RESULT_DISABLED:
                    data.put("result", "disabled");
                    break;
            }

	        // Uses the target and callback stored by the latest saveImage that reached the save
	        // step.
	        mSlideshowFragment.sendCallback(mCallback, data);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void saveImage (final SlideShowFragment slideShowFragment, final int id, final String packageId, final String uuid,
                    final String callback) {
        // A request whose id differs from this page's photo does nothing.
        if(id == mId) {
            if (mFullBitmapLoaded) {
	            mSlideshowFragment = slideShowFragment;
                mCallback = callback;
                // The bitmap is taken from the ImageView's drawable, which must be a
                // BitmapDrawable at this point.
                Image.getInstance().saveBitmap(getActivity(), null, ((BitmapDrawable) mImageView.getDrawable()).getBitmap(), packageId,
                                uuid, this);
            } else {
                // Before the original is shown, the request is kept as a Runnable that repeats
                // this call with the same arguments. A second early request replaces the first, so
                // only the latest runs. Example: saveImage for id 7 on page 7 during the thumb
                // stage waits, then runs from onImageLoaded once the original arrives.
                mSavePendingImage = true;
                mPendingSave = new Runnable() {
                    @Override
                    public void run() {
                        saveImage(slideShowFragment, id, packageId, uuid, callback);
                    }
                };
            }
        }
    }

	/***********************************************************************************************
	 * VIEW TAP LISTENER
	 **********************************************************************************************/

	@Override
	public void onViewTap(View view, float x, float y) {
		// Taps are reported only after the photo id has been read; the page listener must be set
		// by then.
		if(mId != -1) {
			mOnPageListener.onTouch(mId);
		}
	}

	public void resetBitmapZoom() {
		if (mAttacher != null) {
			// Animates back to the minimum scale; does nothing while paused, because the attacher
			// is null then.
			mAttacher.setScale(mAttacher.getMinimumScale(), true);
		}
	}

    /**
     * Must be set before onCreateView for any image to load.
     */
    public void setImageFetcher (ImageFetcher imageFetcher) {
        mImageFetcher = imageFetcher;
    }

    public void setOnPageListener (BitmapFragmentAdapter.OnPageListener onPageListener) {
        mOnPageListener = onPageListener;
    }

    /**
     * -1 before onCreateView has run.
     */
    public int getPhotoId(){
        return  mId;
    }
}
