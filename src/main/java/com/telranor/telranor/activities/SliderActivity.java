/*
 * Shows slides described by JSON from the launching intent in a full-screen pager, with a row of
 * dots and next/finish buttons. onCreate wires the pager, its adapter and this activity as page
 * listener, then init turns each slide into a SlideFragment kept in mSlides, which the inner
 * adapter serves by index. initUI must follow parsing because it sizes the dots from the adapter
 * count, and onPageSelected keeps the dots and buttons in step with the current page.
 */
package com.telranor.telranor.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telranor.telranor.R;
import com.telranor.telranor.fragments.SlideFragment;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SliderActivity extends FragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    private static final String TAG = "SliderActivity";

    /**
     * Intent extra key whose string value is a JSON object; kSlides names its array of slide
     * objects, each needing url, backgroundColor, title and text string fields.
     */
    public static final String kData = "data";
    public static final String kSlides = "slides";

    private ArrayList<SlideFragment> mSlides;
    private ViewPager mViewPager;
    private PagerAdapter mAdapter;
    private LinearLayout mDotsLayout;

    private ImageView[] mDots;
    /**
     * Set once the overswipe has called finish, so later scroll callbacks do not finish again.
     */
    private boolean isLastPageSwiped;

    /**
     * Counts consecutive onPageScrolled calls that report the last page at offset 0; any other
     * scroll callback resets it to 0.
     */
    private int mCounterPageScroll;

    private ImageButton mFinishButton;
    private ImageButton mNextButton;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mSlides = new ArrayList<>();
        isLastPageSwiped = false;
        mCounterPageScroll = 0;

        setContentView(R.layout.slider_layout);

        mDotsLayout = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        mViewPager = (ViewPager) findViewById(R.id.welcomePager);
        mAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mAdapter);
        mViewPager.addOnPageChangeListener(this);

        hideSystemUI();

        // Runs after the pager has its adapter, because init notifies that adapter and reads its
        // count to build the dots.
        init(getIntent());
    }

    public void init(Intent intent) {
        JSONObject data = null;

        String content = intent.getStringExtra(kData);

        try {
            // A JSONException on any slide stops the loop; slides added before it stay in mSlides
            // and are still shown.
            data = new JSONObject(content);
            JSONArray json = data.getJSONArray(kSlides);
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = (JSONObject) json.get(i);
                String url = obj.getString("url");
                String backgroundColor = obj.getString("backgroundColor");
                String title = obj.getString("title");
                String text = obj.getString("text");

                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putString("backgroundColor", backgroundColor);
                bundle.putString("title", title);
                bundle.putString("text", text);

                SlideFragment frag = SlideFragment.create(bundle);
                mSlides.add(frag);
            }
        } catch (JSONException exception) {
            Log.e(TAG, "Unable to recreate data object");
            exception.printStackTrace();
        }

        // The adapter was attached in onCreate while mSlides was still empty, so the pager must be
        // told the count changed.
        mAdapter.notifyDataSetChanged();

        initUI();
    }

    private void initUI() {
        mNextButton = (ImageButton) findViewById(R.id.btn_next);
        mNextButton.setOnClickListener(this);

        mFinishButton = (ImageButton) findViewById(R.id.btn_finish);
        mFinishButton.setOnClickListener(this);

        // One dot per slide; with no slides the array is empty and the dot row stays empty.
        mDots = new ImageView[mAdapter.getCount()];

        for (int i = 0; i < mAdapter.getCount(); i++) {
            mDots[i] = new ImageView(this);
            mDots[i].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.nonselecteditem_dot));

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            params.setMargins(10, 0, 10, 0);

            mDotsLayout.addView(mDots[i], params);
        }
        // The pager starts on item 0 and does not call onPageSelected for that initial page, so
        // the first dot, if any, is highlighted here.
        if (mDots.length > 0) {
            mDots[0].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selecteditem_dot));
        }
    }

    /**
     * On KitKat and later the layout extends under the status and navigation bars and both are
     * hidden in immersive mode; older versions instead pad the pager for the system bars through
     * fitsSystemWindows.
     */
    private void hideSystemUI() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE // don't change size
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide navbar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide statusBar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
        else {
            mViewPager.setFitsSystemWindows(true);
        }
    }

    /**
     * Back steps to the previous slide and does nothing on the first one; super is never called,
     * so back never closes the activity.
     */
    @Override
    public void onBackPressed() {
        if (mViewPager.getCurrentItem() > 0) {
            mViewPager.setCurrentItem(mViewPager.getCurrentItem() - 1);
        }
    }

    /**
     * Next advances one page and is ignored on the last page; finish closes the activity from any
     * page.
     */
    @Override
    public void onClick(View view) {

        int i = mViewPager.getCurrentItem();
        int lastIndex = mAdapter.getCount() - 1;

        switch (view.getId()) {
            case R.id.btn_next:
                if (i < lastIndex) {
                    mViewPager.setCurrentItem(i + 1);
                }
                break;
            case R.id.btn_finish:
                finish();
                break;
        }
    }

    private class ScreenSlidePagerAdapter extends FragmentPagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int i) {
            return mSlides.get(i);
        }

        @Override
        public int getCount() {
            return mSlides.size();
        }
    }

    /**
     * Closes the activity when the user drags past the last slide. Settling on the last page
     * reports it at offset 0, raising the counter to 1; a further drag beyond the end reports the
     * same position and offset again, and that second consecutive report finishes. For example,
     * with 3 slides, two calls onPageScrolled(2, 0, 0) in a row finish, while a call
     * onPageScrolled(1, 0.4f, ...) between them resets the counter.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (position == mAdapter.getCount() - 1 && positionOffset == 0 && !isLastPageSwiped) {
            if (mCounterPageScroll != 0) {
                isLastPageSwiped = true;
                finish();
            }
            mCounterPageScroll++;
        }
        else {
            mCounterPageScroll = 0;
        }
    }

    @Override
    public void onPageSelected(int position) {
        for (int j = 0; j < mDots.length; j++) {
            mDots[j].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.nonselecteditem_dot));
        }
        mDots[position].setImageDrawable(ContextCompat.getDrawable(this, R.drawable.selecteditem_dot));

        // show finish button on the last page, next button otherwise
        if (position == mDots.length - 1) {
            mNextButton.setVisibility(View.GONE);
            mFinishButton.setVisibility(View.VISIBLE);
        }
        else {
            mNextButton.setVisibility(View.VISIBLE);
            mFinishButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }
}
