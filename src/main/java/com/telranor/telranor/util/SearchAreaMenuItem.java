/*
 * Puts a search field and a submit button into an action menu item and forwards what the user
 * types to the hosting activity, which init requires to be an AbstractActivity. Typing is
 * debounced through a handler and reported as "changed". A keyboard submit cancels any pending
 * report and sends "submit", and the button reports a plain press. mResetText, set when the field
 * is cleared after a submit, makes the next text change be skipped so the clearing is not
 * reported.
 */
package com.telranor.telranor.util;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SearchView;

import com.telranor.telranor.R;
import com.telranor.telranor.activities.AbstractActivity;

import org.cobaltians.cobalt.activities.CobaltActivity;
import org.cobaltians.cobalt.customviews.ActionViewMenuItem;
import org.cobaltians.cobalt.font.CobaltFontManager;
import org.json.JSONObject;

public class SearchAreaMenuItem extends ActionViewMenuItem implements SearchView.OnQueryTextListener
{
    SearchView searchView;
    Button mSubmitBtn;
    protected Boolean mResetText;
    protected Handler mHandlerSearch;
    protected Runnable mRunnable;

    public SearchAreaMenuItem(Context context)
    {
        super(context);
    }

    public SearchAreaMenuItem(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SearchAreaMenuItem(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
    }

    public SearchAreaMenuItem(Context context, JSONObject action, int index)
    {
        super(context, action, index);
    }

    @Override
    public void init()
    {
        mResetText = false;

        mRunnable = null;

        // The handler belongs to the thread running init, so debounced searches run on that
        // thread.
        mHandlerSearch = new Handler();

        mInflater.inflate(R.layout.searchview_menu_item, this, true);

        String iconUrl = mAction.optString("icon", null);
        String placeholder = mAction.optString("placeholderText", "");
        String submitText = mAction.optString("submitText", "");
        String sValue = mAction.optString("value", null);
        boolean bFocus = mAction.optBoolean("focus", false);

        searchView = (SearchView) findViewById(R.id.searchView);
        SearchManager searchManager =
                (SearchManager) mContext.getSystemService(Context.SEARCH_SERVICE);

        AbstractActivity oActivity = (AbstractActivity)mContext;
        // This cast fails if the item is not hosted by an AbstractActivity.
        SearchableInfo info = searchManager.getSearchableInfo(oActivity.getComponentName());

        searchView.setSearchableInfo(info);
        searchView.setOnQueryTextListener(this);

        mSubmitBtn = (Button) findViewById(R.id.button_submit);

        // When focus is requested, the field starts expanded; otherwise it shows only as its icon.
        searchView.setIconified(!bFocus);

        // Change the search icon
        int searchIconResId = getResources().getIdentifier("android:id/search_button", null, null);
        ImageView searchIcon = (ImageView) searchView.findViewById(searchIconResId);

        // A nonzero resource id is used as a drawable, while zero means no such resource, so the
        // name is drawn as a font icon in the bars color.
        if(iconUrl != null)
        {
            int iconResId = this.getResource(iconUrl);
            if(iconResId != 0)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    searchIcon.setImageDrawable(mContext.getDrawable(iconResId));
                } else {
                    searchIcon.setImageDrawable(mContext.getResources().getDrawable(iconResId));
                }
            }
            else
            {
                searchIcon.setImageDrawable(CobaltFontManager.getCobaltFontDrawable(mContext, iconUrl, mBarsColor));
            }
        }

        if(sValue != null)
        {
            // Submitting here also calls onQueryTextSubmit, which reports the value as a submit
            // and then empties the field.
            searchView.setQuery(sValue, true);
        }
        else
        {
            if(placeholder != null)
            {
                searchView.setQueryHint(placeholder);
            }
        }

        if(submitText != null)
        {
            mSubmitBtn.setText(submitText);
        }

        mSubmitBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((CobaltActivity) mContext).onPressed(mName);
            }
        });
    }

    @Override
    public boolean onQueryTextSubmit(String query)
    {
        // A pending "changed" search is dropped: the submit reports the text.
        if(mRunnable != null)
        {
            mHandlerSearch.removeCallbacks(mRunnable);
        }
        AbstractActivity oActivity = (AbstractActivity)mContext;
        oActivity.onSearchPressed(mName, "submit", query);
        oActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The flag is set before clearing, so the change event fired by setQuery is
                // consumed in onQueryTextChange instead of scheduling a search for empty text.
                mResetText = true;
                searchView.setQuery("", false);
                // Collapse the action view
                searchView.setIconified(true);

            }
        });

        // Returning false leaves the SearchView's own submit handling in place.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText)
    {
        if(mResetText)
        {
            // The flag skips exactly one change event, the one from the post-submit clear.
            mResetText = false;
        }
        else
        {
            search(newText);
        }

        return false;
    }

    protected void search(final String text)
    {
        if(mRunnable != null)
        {
            mHandlerSearch.removeCallbacks(mRunnable);
        }

         mRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                ((AbstractActivity) mContext).onSearchPressed(mName, "changed", text);
            }
        };

        // Each call cancels the previous runnable, so only text left unchanged for 800 ms is
        // reported: typing a at 0 ms and b at 300 ms sends one "changed" with ab at 1100 ms.
        mHandlerSearch.postDelayed(mRunnable, 800);
    }
}
