/*
 * Cobalt fragment that loads sidemenu.html, leaves "sidemenu:switch" to AbstractFragment and
 * declines callbacks and messages. On resume it reads the host activity's navigation data and logs
 * it.
 */
package com.telranor.telranor.fragments;

import android.util.Log;

import org.cobaltians.cobalt.activities.CobaltActivity;
import org.json.JSONObject;

/**
 * <p>Fragment handling side menu.</p>
 */
public class SideMenuFragment extends AbstractFragment {

    /**
     * <p>Logging tag.</p>
     */
    private final static String TAG = "SideMenuFragment";


	/***********************************************************************************************
	 *
	 * LIFE CYCLE
	 *
	 **********************************************************************************************/

	/***********************************************************************************************
	 * COBALT
	 **********************************************************************************************/

	@Override
	protected void onReady () {
		super.onReady();
	}

	@Override
	public void onResume()  {
		// Both branches call super.onResume exactly once.
		if (((CobaltActivity) mContext).getDataNavigation() != null) {
			JSONObject dataNavigation = ((CobaltActivity) mContext).getDataNavigation();
			super.onResume();
			boolean dataForDefault = dataNavigation.optBoolean("dataForDefault", false);
			// The data is read before super.onResume and, when its dataForDefault flag is true,
			// set back on the activity after that call, so the activity holds the same object
			// afterwards whatever the super call does with it.
			if (dataForDefault) {
				((CobaltActivity) mContext).setDataNavigation(dataNavigation);
			}
			Log.d(TAG, "onResume - SidemenuFragment with dataNav = " + dataNavigation.toString());
		} else {
			super.onResume();
		}

	}

	/***********************************************************************************************
	 * CALLBACKS
	 **********************************************************************************************/

	@Override
	protected boolean onUnhandledCallback(String event, JSONObject error) {
		// Returning false leaves every callback unhandled here.
		return false;
	}

	@Override
	protected boolean onUnhandledEvent(String event, JSONObject data, String callback) {
		// Delegation keeps the side-menu switch handling from AbstractFragment.
		return super.onUnhandledEvent(event, data, callback);
	}

	@Override
	protected boolean onUnhandledMessage(JSONObject message) {
		return false;
	}

	/**
	 * @see org.cobaltians.cobalt.fragments.CobaltFragment#getPage()
	 */
	@Override
	protected String getPage() {
		return "sidemenu.html";
	}
}
