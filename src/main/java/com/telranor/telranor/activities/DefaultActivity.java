/*
 * Handles content shared from another app through an ACTION_SEND intent at creation. Plain text or
 * an image stream is wrapped in a "share" JSON object passed to setDataNavigation, and the Cobalt
 * configuration bundle is set to page "index.html" and given to the fragment as its arguments. A
 * shared image is decoded, rotated and kept in mBitmapsToShare under its Uri until base64AtUri
 * takes it out once, encodes it and recycles it.
 */
package com.telranor.telranor.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telranor.telranor.util.Image;

import java.util.HashMap;

import org.cobaltians.cobalt.Cobalt;
import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultActivity extends AbstractActivity {

	/**
	 * Decoded shared images waiting for base64AtUri; initial capacity 1 because onCreate stores at
	 * most one image.
	 */
	HashMap<Uri, Bitmap> mBitmapsToShare = new HashMap<>(1);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String action = intent.getAction();
		String type = intent.getType();
		Bundle extras;
		// Content shared from another app
		if (Intent.ACTION_SEND.equals(action) && type != null) {

			String sharedText = null;
			Uri imagePath = null;

			if ("text/plain".equals(type)) {
				sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);

			} else if (type.startsWith("image/")) {
				imagePath = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				Bitmap img = Image.imageAtPath(this, imagePath);

				if (img != null) {
					// Rotates by the angle Image.getOrientation reports for the same Uri before
					// the bitmap is stored.
					img = Image.rotateBitmap(img, Image.getOrientation(this, imagePath));
					mBitmapsToShare.put(imagePath, img);
				}
			}
			JSONObject share = new JSONObject();
			try {
				share.put("type", "post");
				// org.json's put with a null value removes the key, so a text share carries only
				// "content" and an image share only "image_path".
				share.put("image_path", imagePath);
				share.put("content", sharedText);
				JSONObject navigationData = new JSONObject();
				navigationData.put("share", share);
				setDataNavigation(navigationData);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			extras = this.getIntent().getExtras();
			if (extras == null) {
				extras = new Bundle();
			}
			// An "extras" bundle already in the intent is reused; only when absent is the Cobalt
			// configuration for the init controller fetched.
			Bundle cobaltConfig = extras.getBundle("extras");
			if (cobaltConfig == null) {
				cobaltConfig = Cobalt.getInstance(getApplicationContext()).getConfigurationForController(getInitController());
			}
			cobaltConfig.putString("page", "index.html");
			extras.putBundle("extras",cobaltConfig);
			CobaltFragment fragment = getFragment();
			if (fragment != null) {
				fragment.setArguments(cobaltConfig);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Gives the image for a Uri once: the entry is removed and the bitmap recycled, so a second
	 * call with the same Uri returns null, as does any Uri never stored.
	 */
	public @Nullable String base64AtUri(@NonNull Uri uri) {

		if (mBitmapsToShare.containsKey(uri)) {
			Bitmap bitmap = mBitmapsToShare.get(uri);
			mBitmapsToShare.remove(uri);
			String encodedImage = Image.getInstance().base64ImageFromBitmap(bitmap);
			bitmap.recycle();

			return encodedImage;
		} else return null;
	}
}
