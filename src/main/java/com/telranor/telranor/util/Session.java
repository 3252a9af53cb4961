package com.telranor.telranor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bugsnag.android.Bugsnag;
import com.telranor.telranor.R;

import junit.framework.Assert;

/**
 * This class handles the values of the session
 */
public final class Session
{
    // Class name
    private static final String TAG = Session.class.getSimpleName();
    // Unique instance of the class
    private static Session sInstance = null;

    private final Context mContext;

    private static final String BUGSNAG_TAB_PAGE = "PAGE";

    // Constants saved in preferences
    private static final String PREFERENCE_USER_ID = "com.telranor.telranor.preference.PREFERENCE_USER_ID";
    private static final String PREFERENCE_BASE_URL = "com.telranor.telranor.preference.PREFERENCE_BASE_URL";


    /**
     * Session object retrieving values of the preferences
     */
    private Session(Context context)
    {
        mContext = context.getApplicationContext();
    }

    /**
     * Singleton of the Session object
     *
     * @param context
     *            activity context
     * @return the instance of the Session class
     */
    public static Session getInstance(Context context)
    {
        // The first context's application context is kept for the life of the process, and later
        // contexts are ignored; the null check only applies on that first call.
        if (sInstance == null)
        {
            Assert.assertNotNull(TAG + " - getInstance: context could not be null", context);
            sInstance = new Session(context);
        }
        return sInstance;
    }

    /**
     * Save the user id and the base URL of the Session
     *
     * @param userId the user id to save, or null for the default one
     * @param baseUrl the base URL to save
     */
    public final void setSession(String userId, String baseUrl)
    {
        if(userId == null)
        {
            // A null user id falls back to the default id, so Bugsnag and preferences always
            // receive a non-null value.
            userId = mContext.getResources().getString(R.string.bugsnag_default_user_id);
        }

        Bugsnag.setUserId(userId);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(mContext).edit();
        editor.putString(PREFERENCE_USER_ID, userId);

        // A null baseUrl leaves any previously saved URL in place.
        if(baseUrl != null)
        {
            editor.putString(PREFERENCE_BASE_URL, baseUrl);
        }

        // commit writes synchronously, so getBaseUrl sees the new value immediately after this
        // returns.
        editor.commit();
    }

    /**
     * Get the base URL of the Session
     *
     * @return the base URL of the Session
     */
    public final String getBaseUrl()
    {
        return PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFERENCE_BASE_URL, null);
    }

    /**
     * Initialize the bugsnag tool and define to which release stage it sends the error
     */
    public final void startBugsnag()
    {
        // init comes first, because the following setters act on the client it creates.
        Bugsnag.init(mContext) ;
        Bugsnag.setReleaseStage(mContext.getResources().getString(R.string.bugsnag_release_stage));
        // The last saved user id is restored, or the default id when none was saved yet.
        Bugsnag.setUserId(PreferenceManager.getDefaultSharedPreferences(mContext).getString(PREFERENCE_USER_ID, mContext.getResources().getString(R.string.bugsnag_default_user_id)));
    }

    /**
     * Update the diagnostic in bugsnag, including the current page and the last page visited.
     *
     * @param clazz the page currently displayed
     * @param clazzFragment the fragment currently displayed (if needed)
     * @param lastPageUrl last page visited
     */
    public final void setBugsnagContext(Class clazz, Class clazzFragment, String lastPageUrl)
    {
        // Update current page
        if(clazz != null)
        {
            // The context reads like "MainActivity - FeedFragment", or just the activity name when
            // there is no fragment.
            Bugsnag.setContext(clazz.getSimpleName() + (clazzFragment != null ? " - " + clazzFragment.getSimpleName() : ""));
        }
        else
        {
            Bugsnag.setContext(null);
        }

        // Update last page
        if(lastPageUrl != null)
        {
            Bugsnag.addToTab(BUGSNAG_TAB_PAGE, "last page", lastPageUrl);
        }
        else
        {
            // A null URL clears the whole PAGE tab, not only the "last page" entry.
            Bugsnag.clearTab(BUGSNAG_TAB_PAGE);
        }
    }
}
