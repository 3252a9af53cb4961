package com.telranor.telranor.fragments;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telranor.telranor.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * One onboarding-style slide with an asset image, background colour, title and text taken from its
 * arguments.
 */
public class SlideFragment extends Fragment
{
	/***********************************************************************************************
	 *
	 * STATIC ATTRIBUTES
	 *
	 **********************************************************************************************/

	public static final String kUrl = "url";
	/**
	 * Bundle keys read by setArguments. All values are strings.
	 */
	public static final String kBackground = "backgroundColor";
	public static final String kTitle = "title";
	public static final String kText = "text";

	/***********************************************************************************************
	 *
	 * PRIVATE ATTRIBUTES
	 *
	 **********************************************************************************************/

	private String mImageUrl = null;
	private String mColor = null;
	private String mTitle = null;
	private String mText = null;

	/***********************************************************************************************
	 *
	 * STATIC PUBLIC METHODS
	 *
	 **********************************************************************************************/

	/**
	 * <p>Creates a <code>SlideFragment</code> and sets its arguments to <code>bundle</code>.</p>
	 *
	 * @param   bundle
	 *              Arguments to be set to the <code>SlideFragment</code>
	 * @return  the created instance.
	 */
	public static SlideFragment create(Bundle bundle)
	{
		SlideFragment fragment = new SlideFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	/***********************************************************************************************
	 *
	 * FRAGMENT
	 *
	 **********************************************************************************************/

	@Override
	public void setArguments(Bundle arguments)
	{
		// The bundle is also kept by super, so a fragment the system recreates gets it back here.
		// Only non-null values overwrite, so a later bundle missing a key keeps the earlier value.
		super.setArguments(arguments);
		String imageUrl = arguments.getString(kUrl);
		String color = arguments.getString(kBackground);
		String title = arguments.getString(kTitle);
		String text = arguments.getString(kText);

		if(imageUrl != null)
			mImageUrl = imageUrl;
		if(color != null)
			mColor = color;
		if(title != null)
			mTitle = title;
		if(text != null)
			mText = text;
	}

	/**
	 * <p>Inflates the layout for this <code>SlideFragment</code>.</p>
	 *
	 * @param   inflater
	 *              The object used to inflate the layout.
	 * @param   container
	 *              The container in which the fragment is to be inserted.
	 * @param   savedInstanceState
	 *              The state from which the instance must be restored.
	 * @return the inflated view.
	 */
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.slider_slide_layout, container, false);

		ImageView imageView = (ImageView) view.findViewById(R.id.slider_image);
		AssetManager as = getActivity().getAssets();
		try
		{
			// mImageUrl is an asset path, not a network URL. If it cannot be opened, the error is
			// printed and the image is left empty.
			InputStream stream = as.open(mImageUrl);
			imageView.setImageDrawable(Drawable.createFromStream(stream, null));
			stream.close();
		}
		catch(IOException e) {
			e.printStackTrace();
		}

		TextView title = (TextView) view.findViewById(R.id.slider_title);
		title.setText(mTitle);

		// backgroundColor must be a string Color.parseColor accepts, or an
		// IllegalArgumentException is thrown. For example, "#FF0000" gives opaque red and
		// "#80FF0000" gives half-transparent red.
		view.setBackgroundColor(Color.parseColor(mColor));

		TextView text = (TextView) view.findViewById(R.id.slider_text);
		text.setText(mText);

		return view;
	}
}
