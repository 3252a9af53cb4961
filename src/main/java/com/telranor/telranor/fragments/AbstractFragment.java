/*
 * Base for the app's Cobalt web fragments: it leaves callbacks and messages to subclasses and
 * itself answers one web event, "sidemenu:switch". That event's JSON names a page, a name, a
 * controller and a data object. The data object is stored on the host activity as navigation data.
 * The page then either replaces the content of the root side-menu activity or, when no such root
 * exists, the host activity is cleared and restarted. Every other event returns false.
 */
package com.telranor.telranor.fragments;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.telranor.telranor.Telranor;
import com.telranor.telranor.TelranorApplication;
import com.telranor.telranor.activities.AbstractActivity;
import com.telranor.telranor.activities.DefaultWithSideMenuActivity;

import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFragment extends CobaltFragment {
    /***********************************************************************************************
     *
     * LIFE CYCLE
     *
     **********************************************************************************************/

    /***********************************************************************************************
     * FRAGMENT
     **********************************************************************************************/

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /***********************************************************************************************
     *
     * COBALT
     *
     **********************************************************************************************/

    /***********************************************************************************************
     * CALLBACKS
     **********************************************************************************************/

    /**
     * @see CobaltFragment#onUnhandledCallback(String, JSONObject)
     */
    @Override
    protected abstract boolean onUnhandledCallback(String event, JSONObject error);

    /**
     * @see CobaltFragment#onUnhandledEvent(String, JSONObject, String)
     */
    @Override
    protected boolean onUnhandledEvent (final String event, final JSONObject data, final String
                    callback) {
        // Only "sidemenu:switch" is handled here; any other event returns false so it can be dealt
        // with elsewhere.
        switch (event) {
            case "sidemenu:switch":
                try {
                    // getString and getJSONObject throw JSONException when a key is missing or of
                    // the wrong type, so a problem with any one of page, name, controller or data
                    // skips every step below and lands in the catch.
                    String page = data.getString("page");
                    String name = data.getString("name");
                    String controller = data.getString("controller");
                    final JSONObject dataNavigation = data.getJSONObject("data");
                    ((AbstractActivity) mContext).setDataNavigation(dataNavigation);
                    // A null root means no side-menu activity exists, which sends control to the
                    // restart branch.
                    final DefaultWithSideMenuActivity activity = TelranorApplication.getRoot();
                    if (activity != null) {
                        final CobaltFragment newFragment =
                                        activity.setHashMapFragment(name,page, controller);
                        // The new fragment gets "onPageShown" with the navigation data before the
                        // navigation stack is cleaned and before the fragment is shown.
                        newFragment.sendEvent("onPageShown",dataNavigation, null);
                        activity.cleanNavigation();
                        // runOnUiThread runs the switch at once when already on the main thread
                        // and otherwise queues it there, since fragment changes belong on the main
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.switchFragment(newFragment);
                            }
                        });
                    } else {
                        // there is no side menu, so just restart an other activity with clean navigation
                        final FragmentActivity fragmentActivity = getActivity();
                        if (fragmentActivity != null && fragmentActivity instanceof AbstractActivity) {
                            ((AbstractActivity) fragmentActivity).cleanAllAndRestart();
                        }
                    }
                } catch (JSONException exception) {
                    if (Telranor.DEBUG) {
                        Log.d(TAG, TAG + " - onUnhandledEvent - no value for page in event sideMenuSwitch");
                        exception.printStackTrace();
                    }
                }
                // True is returned even when parsing failed, so a malformed switch event still
                // counts as handled.
                return true;
            default:
                return false;
        }
    }

    /**
     * @see CobaltFragment#onUnhandledMessage(JSONObject)
     */
    @Override
    protected abstract boolean onUnhandledMessage(JSONObject message);
}
