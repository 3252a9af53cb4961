/*
 * Stand-in for the Cobalt framework's bar action view
 * (org.cobaltians.cobalt.customviews.ActionViewMenuItem), which no registry serves. Written from
 * this project's callers: it shows an action's icon (a drawable of that name, else the font
 * icon) and tells its listener when it is pressed.
 */
package org.cobaltians.cobalt.customviews;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import org.cobaltians.cobalt.font.CobaltFontManager;
import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class ActionViewMenuItem extends FrameLayout {

    public interface ActionViewMenuItemListener {
        void onPressed(String name);
    }

    protected Context mContext;
    protected LayoutInflater mInflater;
    protected JSONObject mAction;
    protected String mName;
    protected int mBarsColor;
    protected ImageButton mImageButton;

    private ActionViewMenuItemListener mListener;
    private CobaltFragment mFragmentHostingWebView;

    public ActionViewMenuItem(Context context) {
        this(context, new JSONObject(), Color.WHITE);
    }

    public ActionViewMenuItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ActionViewMenuItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mAction = new JSONObject();
        mBarsColor = Color.WHITE;
    }

    public ActionViewMenuItem(Context context, JSONObject action, int barsColor) {
        super(context);
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mAction = action;
        mName = action.optString("name", null);
        mBarsColor = barsColor;
        init();
    }

    protected void init() {
        mImageButton = new ImageButton(mContext);
        mImageButton.setBackgroundColor(Color.TRANSPARENT);
        mImageButton.setContentDescription(mAction.optString("title", mName));
        addView(mImageButton);
        showIcon();
        mImageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    mListener.onPressed(mName);
                }
            }
        });
    }

    private void showIcon() {
        String icon = mAction.optString("icon", null);
        if (mImageButton != null && icon != null) {
            int resId = getResource(icon);
            mImageButton.setImageDrawable(resId != 0 ? mContext.getResources().getDrawable(resId)
                    : CobaltFontManager.getCobaltFontDrawable(mContext, icon, mBarsColor));
        }
    }

    /**
     * New content for the action: its keys replace the old ones, and it is shown.
     */
    public void setActionContent(JSONObject content) {
        try {
            for (Iterator<String> keys = content.keys(); keys.hasNext(); ) {
                String key = keys.next();
                mAction.put(key, content.get(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (mImageButton != null) {
            mImageButton.setContentDescription(mAction.optString("title", mName));
        }
        showIcon();
    }

    public void setActionViewMenuItemListener(ActionViewMenuItemListener listener) {
        mListener = listener;
    }

    public void setFragmentHostingWebView(CobaltFragment fragment) {
        mFragmentHostingWebView = fragment;
    }

    public CobaltFragment getFragmentHostingWebView() {
        return mFragmentHostingWebView;
    }

    /**
     * A drawable of that name in the app, or 0.
     */
    public int getResource(String name) {
        return mContext.getResources().getIdentifier(name, "drawable", mContext.getPackageName());
    }
}
