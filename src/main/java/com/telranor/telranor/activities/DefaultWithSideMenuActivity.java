/*
 * Hosts Cobalt web fragments under a side drawer and routes deep links and notification data into
 * them. Links arrive two ways: onStart starts a Branch session whose callback cuts the referring
 * host from the canonical URL, then either sends a "deepLink" event to the live fragment if the
 * activity has resumed or stores it through setDataNavigation; onResume re-reads the latest intent
 * from onCreate or onNewIntent for notification extras and ACTION_VIEW links. Drawer lock and
 * toggle indicator follow the back-button visibility that web configuration sets. Fragments per
 * tab are cached in a static map rebuilt at each onCreate.
 */
package com.telranor.telranor.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.telranor.telranor.Telranor;
import com.telranor.telranor.TelranorApplication;
import com.telranor.telranor.R;
import com.telranor.telranor.fragments.DefaultFragment;
import com.telranor.telranor.notifications.TelranorGCMListenerService;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cobaltians.cobalt.Cobalt;
import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONException;
import org.json.JSONObject;

public class DefaultWithSideMenuActivity extends AbstractActivity {

	private static final String BRANCH_TAG = "Branch";
	static final String TAG = "DefaultWithSideMenuActivity";
	/**
	 * Compiled as a regular expression in both deep-link paths; the app path is whatever follows
	 * its first match in the URL.
	 */
	static final String BRANCH_REFERRING_HOST_URL = "www.family-site.example";
	/**
	 * Key of the canonical URL in Branch referring params; left out when the remaining params are
	 * copied for Cobalt.
	 */
	static final String BRANCH_REFERRING_URL_PARAM = "$canonical_url";

	//Side menu
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	//Back button
	private boolean mApplyColorBackButton = false;
	private boolean mBackButtonVisible;
	private int mColorBackButton;

	/**
	 * Static, so shared by all instances; replaced by a new empty map in each onCreate, which
	 * drops fragments cached earlier.
	 */
	private static HashMap<String,CobaltFragment> sFragmentStack;
	private JSONObject mDataNotification;

	/**
	 * Set at onResume; decides whether a Branch deep link is sent straight to the fragment as an
	 * event or stored as navigation data.
	 */
	private boolean mWasResumed = false;
	/**
	 * Intent still to be examined in onResume; cleared there so each intent is checked once.
	 */
	private Intent mNewIntent;


	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.mNewIntent = intent;
		// setIntent makes getIntent in onStart return this intent, so its data is what Branch
		// receives.
		this.setIntent(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate for it to apply to the views created there.
		setTheme(R.style.AppTheme_NoActionBar);
		// Created before super.onCreate so the map exists for any getFragment call made during it.
		sFragmentStack = new HashMap<>();
		super.onCreate(savedInstanceState);
		// The launch intent is queued too, so onResume checks it like one from onNewIntent.
		mNewIntent = getIntent();
		setContentView(R.layout.side_menu_activity);
		mDrawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

		TelranorApplication.setRoot(this);

		// The loader's indeterminate drawable is tinted with the accent color only on Lollipop and
		// earlier.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
			ProgressBar resLoader = (ProgressBar) this.findViewById(R.id.loader_progress_bar);
			if (resLoader != null) {
				Drawable drawable = resLoader.getIndeterminateDrawable();
				if (drawable != null) {
					drawable.setColorFilter(getResources().getColor(R.color.accent_telranor), PorterDuff.Mode.SRC_ATOP);
					resLoader.setIndeterminateDrawable(drawable);
				}
			}
		}

		// The splash screen is hidden at once unless this is the first launch; fadeSplashscreen
		// hides it with an animation.
		if (!TelranorApplication.getFirstLaunch()) {
			ViewGroup rl_splashscreen = (ViewGroup) this.findViewById(R.id.rl_splashscreen);
			if (rl_splashscreen != null) {
				rl_splashscreen.setVisibility(View.GONE);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		Uri intentData = getIntent().getData();
		Log.d(BRANCH_TAG, "onStart: intentData=" + (intentData != null ? intentData.toString() : null));

		Branch branch = Branch.getInstance();

		// Branch init
		branch.initSession(new Branch.BranchReferralInitListener() {
			@Override
			public void onInitFinished(JSONObject referringParams, BranchError error) {

				// On any Branch error the link is only logged and nothing is routed.
				if (error != null) {
					Log.w(TAG, "onStart: Branch - onInitFinished: " + error.getMessage());
					return;
				}

				try {
					// toString(4) pretty-prints with four-space indent and can throw, hence the
					// separate catch.
					Log.d(BRANCH_TAG, "onStart: Branch - onInitFinished: referringParams=" + referringParams.toString(4));
				} catch (JSONException e) {
					Log.d(BRANCH_TAG, "onStart: Branch - onInitFinished: unable to parse referringParams");
				}

				// Retrieve deeplink keys from 'referringParams'
				String canonicalUrl = null;
				try {
					// getString throws when the canonical URL key is absent, which lands in the
					// outer catch that logs "param not found".
					canonicalUrl = referringParams.getString(BRANCH_REFERRING_URL_PARAM);
					Pattern pattern = Pattern.compile(BRANCH_REFERRING_HOST_URL);
					Matcher matcher = pattern.matcher(canonicalUrl);
					if (matcher.find()) {
						String url = canonicalUrl.substring(matcher.end());
						Log.d(BRANCH_TAG, "onStart: Branch - onInitFinished: path=" + url);

						// Copy params to pass to Cobalt
						JSONObject params = new JSONObject();
						try {
							// If copying fails midway, the params copied so far are still sent.
							Iterator<String> iterator = referringParams.keys();
							while (iterator.hasNext()) {
								String key = iterator.next();

								if (!BRANCH_REFERRING_URL_PARAM.equals(key)) {
									Object value = referringParams.get(key);
									Log.d(BRANCH_TAG, "onStart: Branch - onInitFinished: add param " + key + "=" + value.toString());
									params.put(key, value);
								}
							}
						} catch (JSONException e) {
							Log.i(BRANCH_TAG, "onStart: Branch - onInitFinished: error occured while copying params");
							e.printStackTrace();
						}

						JSONObject data = new JSONObject();
						try {
							data.put("url", url);
							data.put("params", params);
							// Already resumed means the fragment is on screen, so the event is
							// sent now; otherwise the link is stored with dataForDefault true for
							// later navigation.
							if (mWasResumed) {
								Log.d(BRANCH_TAG, "onStart: Branch - onInitFinished: activity already started, sending event...");
								if (mFragment != null) {
									mFragment.sendEvent("deepLink", data, null);
									Log.i(TAG, "onStart: Branch - onInitFinished: sent deepLink event with data: " + data.toString());
								} else {
									// With no fragment the deep link is dropped after logging.
									Log.i(TAG, "onStart: Branch - onInitFinished: fragment not found");
								}
							} else {
								Log.d(BRANCH_TAG, "onStart: Branch - onInitFinished: activity not started yet, setting navigationData...");
								JSONObject navigationData = new JSONObject();
								navigationData.put("deepLink", data);
								navigationData.put("dataForDefault", true);
								setDataNavigation(navigationData);
								Log.i(TAG, "onStart: Branch - onInitFinished: navigationData set: " + data.toString());
							}
						} catch (JSONException e) {
							Log.i(TAG, "onStart: Branch - onInitFinished: error occured while sending event");
							e.printStackTrace();
						}
					} else {
						Log.d(BRANCH_TAG, "onStart - Branch: " + BRANCH_REFERRING_URL_PARAM + " does not match " + BRANCH_REFERRING_HOST_URL);
					}
				} catch (JSONException e) {
					Log.i(BRANCH_TAG, "onStart: Branch - onInitFinished: " + BRANCH_REFERRING_URL_PARAM + " param not found");
					e.printStackTrace();
				}
			}
		}, intentData, this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		//Sync the toggle state after on Restore or onPostCreate has occurred
		mDrawerToggle.syncState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Handles the intent set in onCreate or onNewIntent, notification data first, then the
		// navigation link.
		if (mNewIntent != null) {
			checkDataNotificationForIntent(mNewIntent);
			checkDataNavigationForIntent(mNewIntent);
			mNewIntent = null;
		}

		// Set after the intent checks, so a Branch callback arriving later sends events directly.
		mWasResumed = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with TelranorApplication.setRoot(this) in onCreate.
		TelranorApplication.cleanRoot(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Sync the toggle state after onConfigurationChanged has occurred
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	//Splashscreen
	public void fadeSplashscreen() {

		final ViewGroup splashscreenLayout = (ViewGroup) this.findViewById(R.id.rl_splashscreen);
		int animationDuration = getResources().getInteger(android.R.integer.config_mediumAnimTime);
		if (splashscreenLayout != null) {

			// Fades alpha to 0 over the platform's medium animation time, then sets GONE at the
			// end so the layout no longer occupies the screen.
			splashscreenLayout.animate()
					.alpha(0f)
					.setDuration(animationDuration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							splashscreenLayout.setVisibility(View.GONE);
						}
					});

		}

	}

	//Web service loading
	public void setWSProgressBar(boolean show) {
		ProgressBar WSLoader = (ProgressBar) this.findViewById(R.id.web_service_progress_bar);
		if (WSLoader != null) {
			if (show) {
				WSLoader.setVisibility(View.VISIBLE);
			} else {
				WSLoader.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Handles plain ACTION_VIEW links whose host contains the host text; unlike the Branch path it
	 * stores only the url with dataForDefault true, without params, and never sends an event.
	 */
	public void checkDataNavigationForIntent(Intent intent) {
		String action = intent.getAction();
		Uri data = intent.getData();

		if (Intent.ACTION_VIEW.equals(action) && data != null && data.getHost().contains(BRANCH_REFERRING_HOST_URL)) {
			Pattern pattern = Pattern.compile(BRANCH_REFERRING_HOST_URL);
			Matcher matcher = pattern.matcher(data.toString());
			if (matcher.find()) {
				String url = data.toString().substring(matcher.end());

				JSONObject dataUrl = new JSONObject();
				JSONObject deep_link = new JSONObject();

				try {
					dataUrl.put("url", url);
					deep_link.put("deepLink", dataUrl);
					deep_link.put("dataForDefault", true);
					Log.d(TAG, "deeplink = " + deep_link.toString());
					setDataNavigation(deep_link);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		// The drawer is closed only when it is open and its lock mode is LOCK_MODE_UNLOCKED.
		// Otherwise back is handled normally.
		if (mDrawerLayout.getDrawerLockMode(0) == DrawerLayout.LOCK_MODE_UNLOCKED && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawers();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toggle consumes taps on the home button to open or close the drawer.
		if (mDrawerToggle.onOptionsItemSelected(item)) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	/*******************************************************************************************************
	 *                                                                                          SIDE MENU
	 ******************************************************************************************************/

	public void setDrawerState(boolean isEnabled) {
		// Enabling unlocks the drawer and shows its indicator; disabling locks it closed and hides
		// the indicator so the up arrow can show. syncState redraws the toggle either way.
		if (isEnabled) {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
			mDrawerToggle.setDrawerIndicatorEnabled(true);
			mDrawerToggle.syncState();
		} else {
			mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			mDrawerToggle.setDrawerIndicatorEnabled(false);
			mDrawerToggle.syncState();
		}
	}

	public void setDrawerVisible(boolean visible) {
		// Acts only when the drawer is not already in the requested state.
		if (visible && !mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.openDrawer(GravityCompat.START);
		} else if (!visible && mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawers();
		}
	}

	public void setDrawerToggle() {
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawers();
		} else {
			mDrawerLayout.openDrawer(GravityCompat.START);
		}
	}


	/*******************************************************************************************************
	 *                                                                                       ACTION BAR
	 ******************************************************************************************************/

	protected void updateBackButton() {
		// Both branches post to the UI thread, so callers need not be on it.
		if (mBackButtonVisible) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDrawerState(false);
					Drawable upArrow = getResources().getDrawable(R.drawable.up_arrow);
					if (upArrow != null) {
						// The color from a "back" menu item wins; otherwise Cobalt's themed bar
						// icon color is used.
						upArrow.setColorFilter(mApplyColorBackButton ? mColorBackButton : Cobalt.getInstance(DefaultWithSideMenuActivity.this).getThemedBarIconColor(DefaultWithSideMenuActivity.this), PorterDuff.Mode.SRC_ATOP);
						ActionBar supportActionBar = getSupportActionBar();
						if (supportActionBar != null) {
							supportActionBar.setHomeAsUpIndicator(upArrow);
						}
					}
				}
			});
		}
		else {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setDrawerState(true);
				}
			});

		}
	}

	@Override
	public void setupBars(JSONObject config, CobaltFragment fragment) {
		try {
			ActionBar supportActionBar = getSupportActionBar();
			if (supportActionBar != null) {
				// The default up display is turned off; updateBackButton decides between up arrow
				// and drawer indicator.
				supportActionBar.setDefaultDisplayHomeAsUpEnabled(false);
				updateBackButton();
			}
			if (config != null) {
				// Any androidNavigationIcon entry is overwritten with an empty object before the
				// config reaches super.setupBars.
				config.put("androidNavigationIcon", new JSONObject());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		super.setupBars(config, fragment);
	}

	@Override
	public void setActionItemVisible(String id, boolean visible) {
		// "header::previous" drives the back arrow state instead of a regular action item.
		if (id.equals("header::previous")) {
			mBackButtonVisible = visible;
			updateBackButton();
		} else {
			super.setActionItemVisible(id, visible);
		}
	}

	@Override
	protected void addMenuItem(Menu menu, int groupId, JSONObject item, int order, String id, int color) {
		// A "back" item is not added to the menu; its visibility and color drive the up arrow.
		String componentType = item.optString("componentType", null);
		if (componentType != null && componentType.equals("back")) {
			mBackButtonVisible = item.optBoolean("visible", false);
			mColorBackButton = color;
			mApplyColorBackButton = true;
			updateBackButton();
		} else {
			super.addMenuItem(menu, groupId, item, order, id, color);
		}
	}

	@Override
	protected CobaltFragment getFragment() {

		// Always the "root" controller on "index.html", stored under "public" and replacing any
		// earlier entry.
		CobaltFragment fragment = Cobalt.getInstance(this).getFragmentForController(DefaultFragment.class, "root", "index.html");

		sFragmentStack.put("public",fragment);

		return fragment;
	}

	public void switchFragment(Fragment fragment) {

		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		// Replaces the container's current fragment and closes the drawer; commit is applied
		// asynchronously by the fragment manager.
		fragmentTransaction.replace(getFragmentContainerId(), fragment);
		fragmentTransaction.commit();
		mDrawerLayout.closeDrawers();
	}

	/**
	 * Returns the cached fragment for a tab id; pageName and controllerName matter only the first
	 * time that id is requested.
	 */
	public CobaltFragment setHashMapFragment(String tab_ID, String pageName, String controllerName){

		CobaltFragment newFragment;

		if(sFragmentStack.containsKey(tab_ID)){

			newFragment = sFragmentStack.get(tab_ID);
		}
		else {
			newFragment = Cobalt.getInstance(this).getFragmentForController(DefaultFragment.class, controllerName, pageName);
			sFragmentStack.put(tab_ID, newFragment);
		}

		return newFragment;
	}

	public HashMap<String, CobaltFragment> getHashMapFragment() {
		return sFragmentStack;
	}

	public JSONObject getDataNotification() {
		return mDataNotification;
	}

	public void setDataNotification(JSONObject data) {
		mDataNotification = data;
	}

	private void checkDataNotificationForIntent(Intent intent) {
		// The extra must hold a JSON object; invalid text keeps the previous notification data and
		// is logged only when Telranor.DEBUG is set.
		String dataString = intent.getStringExtra(TelranorGCMListenerService.EXTRAS_NOTIFICATION_DATA);
		if (dataString != null) {
			try {
				setDataNotification(new JSONObject(dataString));
			} catch (JSONException e) {
				if (Telranor.DEBUG) {
					Log.i(TAG,"No notification data found in extras or not an object");
					e.printStackTrace();
				}
			}
		}
	}

}
