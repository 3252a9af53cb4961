/*
 * Base activity for the Cobalt web-view screens that routes framework callbacks into the app's
 * singletons and the hosted web fragment. Permission results go to Permission, picker and camera
 * results to Image, and Facebook login results to its CallbackManager. Native taps on search items
 * and the important button become "ui"/"bars" JSON messages for the CobaltFragment in the fragment
 * container. Push registration runs on app start and on each return to foreground, and the token
 * pair is sent as a "notification:subscribed" event. Four lifecycle flags only enrich the error
 * report filed when a search message has no fragment to go to.
 */
package com.telranor.telranor.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Report;
import com.facebook.CallbackManager;
import com.facebook.internal.CallbackManagerImpl;
import com.telranor.telranor.Telranor;
import com.telranor.telranor.R;
import com.telranor.telranor.fragments.DefaultFragment;
import com.telranor.telranor.util.Facebook;
import com.telranor.telranor.util.Image;
import com.telranor.telranor.util.Permission;
import com.telranor.telranor.util.ProfileMenuItem;
import com.telranor.telranor.util.SearchAreaMenuItem;

import fr.obdelor.gcm.GCMHelper;
import fr.obdelor.gcm.GCMInterface;

import io.calnoria.imagepicker.ImagePickerActivity;
import io.calnoria.imagepicker.ImagePickerIntent;

import java.util.ArrayList;
import java.util.List;

import org.cobaltians.cobalt.Cobalt;
import org.cobaltians.cobalt.activities.CobaltActivity;
import org.cobaltians.cobalt.customviews.ActionViewMenuItem;
import org.cobaltians.cobalt.customviews.BottomBar;
import org.cobaltians.cobalt.font.CobaltFontManager;
import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONException;
import org.json.JSONObject;

public class AbstractActivity extends CobaltActivity implements GCMInterface, ActivityCompat.OnRequestPermissionsResultCallback {
	protected final static String TAG = "AbstractActivity";

	/**
	 * Last CobaltFragment attached to this activity; sendRegistrationIdToBackend falls back to it
	 * when the fragment container is empty.
	 */
	protected CobaltFragment mFragment;
	/**
	 * Important button xml and references
	 */
	protected RelativeLayout mRlImportantBtn;
	/**
	 * These views stay null until setImportantButton looks them up, and setImportantButtonVisible
	 * does nothing while mRlImportantBtn is null.
	 */
	protected ImageButton mImportantButton;
	protected ImageButton mExternalImportantButton;
	protected TextView mImportantTv;
    /**
     * Set by getRegistrationId; sendRegistrationIdToBackend reads it for the device id, so
     * registration must be requested first.
     */
    private GCMHelper mGCMHelper;

	// for logging purposes
	private boolean mActivityExists;
	/**
	 * Each flag is true between a pair of callbacks: exists from onCreate to onDestroy, alive from
	 * onStart to onStop, running from onPostResume to onPause, in foreground from onAppForeground
	 * to onAppBackground. Only the Bugsnag callback in onSearchPressed reads them.
	 */
	private boolean mActivityRunning;
	private boolean mActivityAlive;
	private boolean mActivityInForeground;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityExists = true;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mActivityAlive = true;
	}

	@Override
	public void onAttachFragment(Fragment fragment) {
		super.onAttachFragment(fragment);
		if (fragment instanceof CobaltFragment) {
			// Only CobaltFragment instances are kept, so attaching any other fragment leaves the
			// previous reference in place.
			mFragment = (CobaltFragment) fragment;
		}
	}

	@Override
	public void onAppStarted() {
		super.onAppStarted();
		// get the registrationId to balance the push tokens
		getRegistrationId();
	}

	@Override
	public void onAppForeground() {
		super.onAppForeground();
		mActivityInForeground = true;
		// get the registrationId to balance the push tokens
		getRegistrationId();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		mActivityRunning = true;
		Permission.getInstance().onPostResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		mActivityRunning = false;
	}

	@Override
	public void onAppBackground() {
		super.onAppBackground();
		mActivityInForeground = false;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mActivityAlive = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mActivityExists = false;
	}

	/**
	 * Called to handle permission result, see android.os.Build.VERSION_CODES#M
	 * @param requestCode see {@link ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult for a explanation}
	 * @param permissions see {@link ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult for a explanation}
	 * @param grantResults see {@link ActivityCompat.OnRequestPermissionsResultCallback#onRequestPermissionsResult for a explanation}
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Permission sees every result first, whatever the request code.
		Permission.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Results for any request code other than the storage one go to Permission alone.
		if (requestCode != Telranor.PERMISSION_REQUEST_READ_EXTERNAL_STORAGE){
			return;
		}

		// Forward the result to every attached fragment
		FragmentManager fragmentManager = getSupportFragmentManager();
		// Every attached fragment gets the storage result, whether or not it made the request, so
		// each fragment must decide for itself whether the result concerns it.
		List<Fragment> fragmentList = fragmentManager.getFragments();

		if (fragmentList != null) {
			for (Fragment fragment : fragmentList) {
				fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Hides the important button whenever the menu is rebuilt; it comes back only if
		// setImportantButton runs again for the new menu.
		setImportantButtonVisible(View.GONE);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Multi photo picker
	 * {@link super#onActivityResult(int, int, Intent)}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if (resultCode == Activity.RESULT_OK) {
			// The picker and camera codes are handled here. Any other code goes to super.
			switch (requestCode) {
				// Crop simple photo for avatar and cover
				case Image.REQUEST_GALLERY:
					if (data != null) {
						Uri imageUri = Uri.parse("file://" + data.getStringExtra(ImagePickerIntent.EXTRA_RESULT));

						if (imageUri != null) {
							Image.getInstance().setResultImageFromSource(Image.ResultSaveCode.RESULT_SUCCESS, imageUri);
						} else {
							Image.getInstance().setResultImageFromSource(Image.ResultSaveCode.RESULT_FAILURE, imageUri);
						}
					}
					break;
				// just a camera
				case Image.REQUEST_CAMERA:
					// The picture location comes from Image rather than from the result intent, so
					// data may be null here.
					Uri pictureUri = Image.getInstance().getImagePath();
					if (pictureUri != null) {
						// The photo is in its file now: the media scanner can index it.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, pictureUri));
						Image.getInstance().setResultImageFromSource(Image.ResultSaveCode.RESULT_SUCCESS, pictureUri);
					} else {
						Image.getInstance().setResultImageFromSource(Image.ResultSaveCode.RESULT_FAILURE, pictureUri);
					}
					break;
				// for new post
				case Image.REQUEST_MULTIPLE_GALLERY:
					// Each selected path becomes a file Uri, in the order the picker returned
					// them; if the extra is missing, failure is reported with an empty list.
					ArrayList<String> pictures = data.getStringArrayListExtra(ImagePickerIntent.EXTRA_RESULT);
					ArrayList<Uri> picturesUri = new ArrayList<>();

					if (pictures != null) {
						for (String selectedMedia : pictures) {
							picturesUri.add(Uri.parse("file://" + selectedMedia));
						}

						Image.getInstance().setResultImageFromSource(Image.ResultSaveCode.RESULT_SUCCESS, picturesUri);
					} else {
						Image.getInstance().setResultImageFromSource(Image.ResultSaveCode.RESULT_FAILURE, picturesUri);
					}
					break;
				default:
					super.onActivityResult(requestCode, resultCode, data);
					break;
			}
		} else {
			// The picker's RESULT_DENIED (Activity.RESULT_FIRST_USER) on one of the picker or camera
			// codes is reported as RESULT_DISABLED. Every other non-OK result goes to super.
			if (resultCode == ImagePickerActivity.RESULT_DENIED &&
					(requestCode == Image.REQUEST_GALLERY ||
							requestCode == Image.REQUEST_MULTIPLE_GALLERY ||
							requestCode == Image.REQUEST_CAMERA)) {

				// The cast to Uri selects the single-Uri overload of setResultImageFromSource
				// rather than the list one.
				Image.getInstance().setResultImageFromSource(Image.ResultSaveCode.RESULT_DISABLED, (Uri) null);
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}

		// Runs after the branches above whatever the result code, so a Facebook login result
		// reaches both super and the callback manager.
		if (requestCode == CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()) {
			CallbackManager callbackManager = Facebook.getInstance(this).getCallbackManager();
			if (callbackManager != null) {
				callbackManager.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	protected CobaltFragment getFragment() {
		// Controller "root" and page "index.html" match getInitController and getInitPage.
		return Cobalt.getInstance(this).getFragmentForController(DefaultFragment.class, "root", "index.html");
	}

	@Override
	protected void addMenuItem(Menu menu, int id, JSONObject action, int actionId, String inBar, int i) {
		// A missing componentType gives null, which sends the action to the default Cobalt
		// handling.
		String componentType = action.optString("componentType", null);

		if (componentType != null) {
			switch (componentType) {
				case "profile":
					try {
						// The name is read before anything is added, so an action without one
						// throws here and leaves the menu unchanged. Title defaults to "profile"
						// and visible to true, and the action view is stored under its name so it
						// can be looked up later, as onSearchPressed does.
						String name = action.getString("name");
						String title = action.optString("title", "profile");
						boolean visible = action.optBoolean("visible", true);
						MenuItem menuItem;
						menuItem = menu.add(0, actionId, id, title);
						int showAsAction = setShowAsActionItem(inBar);
						MenuItemCompat.setShowAsAction(menuItem, showAsAction);
						ActionViewMenuItem actionViewMenuItem = new ProfileMenuItem(this, action, i);
                        actionViewMenuItem.setActionViewMenuItemListener(this);
                        actionViewMenuItem.setFragmentHostingWebView(mMenuListener);
						MenuItemCompat.setActionView(menuItem, actionViewMenuItem);
                        menuItem.setVisible(visible);

						mMenuItemsHashMap.put(name, actionViewMenuItem);
					} catch (JSONException e) {
						Log.w(Cobalt.TAG, TAG + "addMenuItem: action " + action.toString() + " format not supported, use at least {\n" +
								"\tname: \"name\",\n" +
								"\ttitle: \"title\",\n" + "}");
						e.printStackTrace();
					}
					break;
				case "input":
					try {
						// Same steps as the profile case, with a SearchAreaMenuItem view and
						// "search" as the default title.
						String name = action.getString("name");
						String title = action.optString("title", "search");
						boolean visible = action.optBoolean("visible", true);
						MenuItem menuItem;
						menuItem = menu.add(0, actionId, id, title);
						int showAsAction = setShowAsActionItem(inBar);
						MenuItemCompat.setShowAsAction(menuItem, showAsAction);
						ActionViewMenuItem actionViewMenuItem = new SearchAreaMenuItem(this, action, i);
                        actionViewMenuItem.setActionViewMenuItemListener(this);
						actionViewMenuItem.setFragmentHostingWebView(mMenuListener);
						MenuItemCompat.setActionView(menuItem, actionViewMenuItem);
                        menuItem.setVisible(visible);
						mMenuItemsHashMap.put(name, actionViewMenuItem);
					} catch (JSONException e) {
						Log.w(Cobalt.TAG, TAG + "addMenuItem: action " + action.toString() + " format not supported, use at least {\n" +
								"\tname: \"name\",\n" +
								"\ttitle: \"title\",\n" + "}");
						e.printStackTrace();
					}
					break;
				case "importantButton":
					// The important button is a layout view, not a menu item: menu, id and
					// actionId are not used.
					setImportantButton(action, i);
					break;
				default:
					super.addMenuItem(menu, id, action, actionId, inBar, i);
					break;
			}
		} else {
			super.addMenuItem(menu, id, action, actionId, inBar, i);
		}
	}

	/**
	 * "overflow" maps to never shown in the bar, "bottom" to always shown, and any other value to
	 * shown if room. A null position throws NullPointerException, as any switch on a null String
	 * does.
	 */
	private int setShowAsActionItem(String position) {
		switch (position) {
			case "overflow":
				return MenuItem.SHOW_AS_ACTION_NEVER;
			case "bottom":
				return MenuItem.SHOW_AS_ACTION_ALWAYS;
			default:
				return MenuItem.SHOW_AS_ACTION_IF_ROOM;
		}
	}

	public void getRegistrationId() {
		// The helper is kept in a field so the later sendRegistrationIdToBackend callback can ask
		// it for the device id.
		mGCMHelper = GCMHelper.getInstance(true);
		mGCMHelper.getRegistrationId(this);
	}

	@Override
	public void sendRegistrationIdToBackend(String registrationId) {
		// balance push tokens
		String uid = mGCMHelper.getDeviceId(this);

		if (Telranor.DEBUG) {
			Log.d(TAG, "sendRegistrationIdToBackend(registrationId: " + registrationId + ", UDID: " + uid + ")");
		}
		FragmentManager fragmentManager = getSupportFragmentManager();
		CobaltFragment fragment = null;
		// The fragment currently in the container takes precedence; mFragment is used only when
		// the container holds none.
		if (fragmentManager.findFragmentById(getFragmentContainerId()) != null) {
			fragment = (CobaltFragment) fragmentManager.findFragmentById(getFragmentContainerId());
		} else if (mFragment != null) {
			fragment = mFragment;
		}
		if (fragment != null) {
			try {
				// Event data is {"push_token": registrationId, "device_token": device id,
				// "platform_type": "android"}, sent with no callback.
				JSONObject data = new JSONObject();
				data.put("push_token", registrationId);
				data.put("device_token", uid);
				data.put("platform_type", "android");
				fragment.sendEvent("notification:subscribed", data, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (Telranor.DEBUG) {
			Log.w(TAG, "sendRegistrationIdToBackend: no fragment found to send " + "notification:subscribed" + " event.");
		}
	}

	/**
	 * Send a "ui" / "bars" message to the webview for a search menu item
	 * @param name the name of the menuItem
	 * @param action the action to send
	 * @param data the value of the input
	 */
	public void onSearchPressed(final String name, final String action, final String data) {
		// Only the fragment in the container is tried here; there is no mFragment fallback.
		CobaltFragment fragment = ((CobaltFragment) getSupportFragmentManager().findFragmentById
				(getFragmentContainerId()));
		if (fragment != null) {
			JSONObject result = new JSONObject();
			JSONObject resultData = new JSONObject();
			try {
				// For example, name "search", action "a" and data "abc" give
				// {"type":"ui","control":"bars","data":{"action":"a","name":"search","data":"abc"}}.
				result.put("type", "ui");
				result.put("control", "bars");
				resultData.put("action", action);
				resultData.put("name", name);
				resultData.put("data", data);
				result.put("data", resultData);
				fragment.sendMessage(result);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			final String errorMessage = "onSearchPressed: no fragment found to " +
					"send event with data (action: " + action + "(name: " + name + "(data: " + data + ")";
			// With no fragment to receive it, the message is dropped and reported to Bugsnag. The
			// callback attaches the lifecycle flags, whether the container view exists and its
			// class, and whether a menu item of this name is registered and still has a fragment
			// hosting a web view.
			Bugsnag.notify(getClass().getSimpleName(), errorMessage, new StackTraceElement[0], new com.bugsnag.android.Callback() {
				@Override
				public void beforeNotify(Report report) {
					com.bugsnag.android.Error error = report.getError();
					error.addToTab("errorInfo", "activityExists", mActivityExists);
					error.addToTab("errorInfo", "activityAlive", mActivityAlive);
					error.addToTab("errorInfo", "activityInForeground", mActivityInForeground);
					error.addToTab("errorInfo", "activityRunning", mActivityRunning);

					View view = findViewById(getFragmentContainerId());
					boolean viewExists = view != null;
					error.addToTab("errorInfo", "viewExists", viewExists);
					if (viewExists) {
						error.addToTab("errorInfo", "viewClass", view.getClass().getSimpleName());
					}

					boolean menuItemKnown = mMenuItemsHashMap.containsKey(name);
					error.addToTab("errorInfo", "menuItemKnown", menuItemKnown);
					if (menuItemKnown) {
						boolean menuItemFragmentExists = (mMenuItemsHashMap.get(name).getFragmentHostingWebView() != null);
						error.addToTab("errorInfo", "menuItemFragmentExists", menuItemFragmentExists);
					}
				}
			});

			if (Telranor.DEBUG) {
				Log.w(TAG, errorMessage);
			}
		}
	}

	/**
	 * Finish all activities except the current one, if it is in the stack
	 * eg. [A,B,C,D] with B = current activity => finish A, C and D
	 */
	public void cleanNavigation() {
		// activities refers to the same list as sActivitiesArrayList, not a copy. Both loops keep
		// calling get(0) or get(1), so they rely on each finish() taking that activity out of the
		// list. Trace for [A,B,C,D] with B current: at i = 1 the inner loop finishes A once, then
		// the while loop finishes C and D, leaving [B].
		ArrayList<Activity> activities = sActivitiesArrayList;
		boolean stop = false;

		for (int i = activities.size() - 1; i >= 0 && !stop; i--) {
			if (equals(sActivitiesArrayList.get(i))) {
				// The previous ones
				for (int j = i; j > 0; j--) {
					sActivitiesArrayList.get(0).finish();
				}
				stop = true;
			}
		}

		// Finish the following ones
		if (stop) {
			// Runs only if this activity was found in the list; otherwise nothing is finished.
			while (sActivitiesArrayList.size() > 1) {
				sActivitiesArrayList.get(1).finish();
			}
		}
	}

	/**
	 * Finish all activities and launch a new instance
	 */
	public void cleanAllAndRestart() {
		// Activities are finished from the oldest until one is left, the new
		// DefaultWithSideMenuActivity is started, and only then is the remaining entry finished.
		// An empty list makes that final get(0) throw.
		while (sActivitiesArrayList.size() > 1) {
			sActivitiesArrayList.get(0).finish();
		}

		Intent i = new Intent(this, DefaultWithSideMenuActivity.class);
		startActivity(i);
		// Finish the last activity
		sActivitiesArrayList.get(0).finish();
	}

	@Override
	public String getInitController() {
		// Same controller and page that getFragment passes to Cobalt.
		return "root";
	}

	@Override
	public String getInitPage() {
		return "index.html";
	}

	/**
	 * Set the important button
	 * @param action : new menu
	 * @param i : not used
	 */
	public void setImportantButton(JSONObject action, int i) {
		// The views are looked up again on each call. If any of the four is missing from the
		// layout, only the visibility step below takes effect.
		mRlImportantBtn = (RelativeLayout) findViewById(R.id.rl_important_btn);
		mImportantButton = (ImageButton) findViewById(R.id.internal_circle);
		mExternalImportantButton = (ImageButton) findViewById(R.id.external_circle);
		mImportantTv = (TextView) findViewById(R.id.background_rectangle);
		BottomBar bottomBar = (BottomBar) findViewById(getBottomBarId());

		// The button is shown only while the bottom bar is visible.
		if (bottomBar.getVisibility() == View.VISIBLE) {
			setImportantButtonVisible(View.VISIBLE);
		} else {
			setImportantButtonVisible(View.GONE);
		}
		if (mRlImportantBtn != null && mImportantButton != null && mExternalImportantButton != null && mImportantTv != null) {
			Drawable drawableIcon = null;
			String iconName = action.optString("icon", null);
			String bgButtonColor = action.optString("backgroundColor", null);
			// The icon colour defaults to the themed bar icon colour and is replaced by "color"
			// only when Cobalt.parseColor accepts it; an unparsable value keeps the default.
			int iconColor = Cobalt.getInstance(this).getThemedBarIconColor(this);
			String strColor = action.optString("color", null);
			if (strColor != null) {
				try {
					iconColor = Cobalt.parseColor(strColor);
				} catch (IllegalArgumentException e) {
					if (Cobalt.DEBUG) {
						Log.w(Telranor.TAG, TAG + " - setImportantButton : color " + strColor + " " + "format not supported, use (#)RGB or (" +
								"#)RRGGBB(AA).");
					}
					e.printStackTrace();
				}
			}
			if (iconName != null) {
				// A drawable resource with that name is preferred. An id of 0 means there is none,
				// and the name is then drawn from the Cobalt icon font in iconColor. If the
				// resource cannot be loaded, drawableIcon stays null and both images are cleared.
				int resId = getResourceIdentifier(iconName);

				if (resId != 0) {
					try {
						// Context.getDrawable(int) exists only from Lollipop on, so older versions
						// go through Resources.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
							drawableIcon = getDrawable(resId);
						} else {
							drawableIcon = getResources().getDrawable(resId);
						}
					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					}
				} else {
					drawableIcon = CobaltFontManager.getCobaltFontDrawable(this, iconName,
							iconColor);
				}
				setDrawableImportantButton(drawableIcon, iconColor, bgButtonColor);
			} else {
				// Without an icon, no colours are applied either, but the click listener below is
				// still set.
				Log.d(TAG, "No icon found");
			}

			// The name is read at click time, so an action without one logs the JSONException and
			// sends nothing. Otherwise
			// {"type":"ui","control":"bars","data":{"action":"actionPressed","name":name}} goes to
			// the CobaltFragment in the container.
			mImportantButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Fragment fragment = getSupportFragmentManager().findFragmentById(getFragmentContainerId());

					if (fragment != null && CobaltFragment.class.isAssignableFrom(fragment.getClass())) {
						try {
							String name = action.getString("name");
							JSONObject result = new JSONObject();
							JSONObject resultData = new JSONObject();
							result.put("type", "ui");
							result.put("control", "bars");
							resultData.put("action", "actionPressed");
							resultData.put("name", name);
							result.put("data", resultData);
							CobaltFragment cobaltFragment = (CobaltFragment) fragment;
							cobaltFragment.sendMessage(result);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			});
		}
	}

	public void setDrawableImportantButton(final Drawable drawableIcon, final int iconColor, final
	String bgButtonColor) {
		// The work is posted to the UI thread, so callers on other threads may use this method.
		// Both circles share the icon and tint, and the outer circle's shape and the rectangle are
		// filled with iconColor. The casts need both buttons' backgrounds to be GradientDrawable
		// shapes.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mImportantButton.setColorFilter(iconColor);
				mExternalImportantButton.setColorFilter(iconColor);
				mImportantButton.setImageDrawable(drawableIcon);
				mExternalImportantButton.setImageDrawable(drawableIcon);
				GradientDrawable bgShape = (GradientDrawable) mExternalImportantButton.getBackground();
				bgShape.setColor(iconColor);
				mImportantTv.setBackgroundColor(iconColor);
				// The inner button keeps its layout colour unless a readable "backgroundColor" is
				// given.
				if (bgButtonColor != null) {
					GradientDrawable bgShapeButton = (GradientDrawable) mImportantButton.getBackground();
					try {
						bgShapeButton.setColor(Cobalt.parseColor(bgButtonColor));
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Does nothing until setImportantButton has found the layout.
	 */
	public void setImportantButtonVisible(final int visible) {
		if (mRlImportantBtn != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mRlImportantBtn.setVisibility(visible);
				}
			});
		}
	}

	/**
	 * Display or hide a loader & block screen when WS are called
	 */
	public void setWSBlockingLoaderVisible(boolean visible) {
		// FLAG_NOT_TOUCHABLE makes the window ignore touches while the loader shows and is cleared
		// when it hides. If the layout has no loader view, neither the view nor the flag changes.
		View wsBlockingLoader = findViewById(R.id.ws_blocking_loader);
		if (wsBlockingLoader != null) {
			if (visible) {
				getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
				wsBlockingLoader.setVisibility(View.VISIBLE);
			} else {
				wsBlockingLoader.setVisibility(View.GONE);
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
			}
		}
	}
}
