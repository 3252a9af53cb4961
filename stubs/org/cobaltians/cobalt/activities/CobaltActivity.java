/*
 * Stand-in for the Cobalt framework's activity (org.cobaltians.cobalt.activities.CobaltActivity),
 * which no registry serves. Written from this project's callers: it lays out the app's
 * activity_cobalt screen (toolbar, fragment_container, bottom_bar), hosts the controller's
 * fragment, keeps the navigation data, builds the bars that its controller (cobalt.conf) and its
 * pages ask for and reports the app's lifecycle (started, background, foreground).
 */
package org.cobaltians.cobalt.activities;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import org.cobaltians.cobalt.Cobalt;
import org.cobaltians.cobalt.customviews.ActionViewMenuItem;
import org.cobaltians.cobalt.customviews.BottomBar;
import org.cobaltians.cobalt.font.CobaltFontManager;
import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;

public class CobaltActivity extends AppCompatActivity implements ActionViewMenuItem.ActionViewMenuItemListener {

    protected static final String TAG = CobaltActivity.class.getSimpleName();

    /**
     * The app's live activities, oldest first. finish() takes an activity out at once.
     */
    protected static ArrayList<Activity> sActivitiesArrayList = new ArrayList<>();
    private static int sStartedActivities = 0;
    private static boolean sAppStarted = false;

    /**
     * The bars' action views by action name.
     */
    protected HashMap<String, ActionViewMenuItem> mMenuItemsHashMap = new HashMap<>();
    /**
     * The fragment that set the bars: it gets their actions.
     */
    protected CobaltFragment mMenuListener;

    private JSONObject mDataNavigation;
    private JSONObject mBarsConfiguration;
    private final HashMap<String, JSONObject> mActionsByName = new HashMap<>();
    private final SparseArray<String> mActionNamesById = new SparseArray<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sActivitiesArrayList.add(this);
        mDataNavigation = Cobalt.parseJSON(getIntent().getStringExtra("data"));
        setContentView(getResources().getIdentifier("activity_cobalt", "layout", getPackageName()));
        if (savedInstanceState == null) {
            CobaltFragment fragment = getFragment();
            if (fragment != null) {
                // The page a controller was started with wins over the activity's default one.
                Bundle extras = getIntent().getBundleExtra(Cobalt.kExtras);
                if (extras != null && extras.getString(Cobalt.kPage) != null) {
                    fragment.getArguments().putAll(extras);
                }
                getSupportFragmentManager().beginTransaction().replace(getFragmentContainerId(), fragment).commit();
            }
        }
    }

    /**
     * The controller's bars in cobalt.conf are set up once the activity is created; a page's
     * setBars replaces them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Bundle extras = getIntent().getBundleExtra(Cobalt.kExtras);
        String controller = extras != null ? extras.getString(Cobalt.kController) : null;
        Bundle configuration = Cobalt.getInstance(this).getConfigurationForController(controller != null ? controller : getInitController());
        JSONObject bars = Cobalt.parseJSON(configuration.getString(Cobalt.kBars));
        if (bars != null) {
            setupBars(bars, null);
        }
    }

    /**
     * A subclass may set another layout: its toolbar becomes the action bar in turn.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        Toolbar toolbar = findViewById(getResourceId("toolbar", "id"));
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (sStartedActivities++ == 0) {
            if (!sAppStarted) {
                sAppStarted = true;
                onAppStarted();
            } else {
                onAppForeground();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (--sStartedActivities == 0) {
            onAppBackground();
        }
    }

    @Override
    public void finish() {
        sActivitiesArrayList.remove(this);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        sActivitiesArrayList.remove(this);
        super.onDestroy();
    }

    public void onAppStarted() {
        if (Cobalt.DEBUG) Log.d(TAG, "onAppStarted");
    }

    public void onAppForeground() {
        if (Cobalt.DEBUG) Log.d(TAG, "onAppForeground");
    }

    public void onAppBackground() {
        if (Cobalt.DEBUG) Log.d(TAG, "onAppBackground");
    }

    /**
     * The fragment put in the container on first creation.
     */
    protected CobaltFragment getFragment() {
        return null;
    }

    public String getInitController() {
        return Cobalt.kDefaultController;
    }

    public String getInitPage() {
        return "index.html";
    }

    private int getResourceId(String name, String type) {
        return getResources().getIdentifier(name, type, getPackageName());
    }

    public int getFragmentContainerId() {
        return getResourceId("fragment_container", "id");
    }

    public int getBottomBarId() {
        return getResourceId("bottom_bar", "id");
    }

    /**
     * A drawable of that name, or 0.
     */
    public int getResourceIdentifier(String name) {
        return name != null ? getResourceId(name, "drawable") : 0;
    }

    public JSONObject getDataNavigation() {
        return mDataNavigation;
    }

    public void setDataNavigation(JSONObject dataNavigation) {
        mDataNavigation = dataNavigation;
    }

    /*******************************************************************************************
     * BARS
     ******************************************************************************************/

    /**
     * Applies a page's bars: {title, backgroundColor, color, visible:{top, bottom},
     * androidNavigationIcon:{icon, color}, actions:[{name, title, icon, position, visible, ...}]}.
     */
    public void setupBars(JSONObject configuration, CobaltFragment fragment) {
        mMenuListener = fragment;
        mBarsConfiguration = configuration;
        if (configuration == null) {
            return;
        }
        int barsColor = getBarsColor();
        ActionBar actionBar = getSupportActionBar();
        JSONObject visible = configuration.optJSONObject("visible");
        if (actionBar != null) {
            String title = configuration.optString("title", null);
            if (title != null) {
                actionBar.setTitle(title);
            }
            String backgroundColor = configuration.optString("backgroundColor", null);
            if (backgroundColor != null) {
                actionBar.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Cobalt.parseColor(backgroundColor)));
            }
            Toolbar toolbar = findViewById(getResourceId("toolbar", "id"));
            if (toolbar != null) {
                toolbar.setTitleTextColor(barsColor);
            }
            if (visible != null && visible.has("top")) {
                if (visible.optBoolean("top")) actionBar.show();
                else actionBar.hide();
            }
            // The navigation button shows with androidNavigationIcon, with its icon when it names one.
            JSONObject navigationIcon = configuration.optJSONObject("androidNavigationIcon");
            if (navigationIcon != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
                if (navigationIcon.has("icon")) {
                    String icon = navigationIcon.optString("icon");
                    int resId = getResourceIdentifier(icon);
                    Drawable drawable = resId != 0 ? getResources().getDrawable(resId)
                            : CobaltFontManager.getCobaltFontDrawable(this, icon, barsColor);
                    actionBar.setHomeAsUpIndicator(drawable);
                }
            }
        }
        BottomBar bottomBar = findViewById(getBottomBarId());
        if (bottomBar != null && visible != null && visible.has("bottom")) {
            bottomBar.setVisibility(visible.optBoolean("bottom") ? View.VISIBLE : View.GONE);
        }
        supportInvalidateOptionsMenu();
    }

    private int getBarsColor() {
        String color = mBarsConfiguration != null ? mBarsConfiguration.optString("color", null) : null;
        if (color != null) {
            try {
                return Cobalt.parseColor(color);
            } catch (IllegalArgumentException e) {
                Log.w(TAG, "getBarsColor: color " + color + " format not supported, use (#)RGB or (#)RRGGBB(AA).");
            }
        }
        return Cobalt.getInstance(this).getThemedBarIconColor(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        mMenuItemsHashMap.clear();
        mActionsByName.clear();
        mActionNamesById.clear();
        BottomBar bottomBar = findViewById(getBottomBarId());
        if (bottomBar != null) {
            bottomBar.removeAllViews();
        }
        JSONArray actions = mBarsConfiguration != null ? mBarsConfiguration.optJSONArray("actions") : null;
        if (actions != null) {
            int barsColor = getBarsColor();
            for (int i = 0; i < actions.length(); i++) {
                JSONObject action = actions.optJSONObject(i);
                if (action != null) {
                    mActionsByName.put(action.optString("name"), action);
                    mActionNamesById.put(i + 1, action.optString("name"));
                    addMenuItem(menu, i, action, i + 1, action.optString("position", "top"), barsColor);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Adds an action: "top" and "overflow" ones to the toolbar's menu, "bottom" ones to the
     * bottom bar.
     */
    protected void addMenuItem(Menu menu, int order, JSONObject action, int itemId, String position, int barsColor) {
        String name = action.optString("name", null);
        if (name == null) {
            Log.w(TAG, "addMenuItem: action " + action + " has no name");
            return;
        }
        ActionViewMenuItem actionView = new ActionViewMenuItem(this, action, barsColor);
        actionView.setActionViewMenuItemListener(this);
        actionView.setFragmentHostingWebView(mMenuListener);
        boolean visible = action.optBoolean("visible", true);
        if ("bottom".equals(position)) {
            BottomBar bottomBar = findViewById(getBottomBarId());
            if (bottomBar != null) {
                actionView.setVisibility(visible ? View.VISIBLE : View.GONE);
                bottomBar.addView(actionView);
            }
        } else {
            MenuItem menuItem = menu.add(0, itemId, order, action.optString("title", name));
            menuItem.setShowAsAction("overflow".equals(position) ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM);
            if (!"overflow".equals(position)) {
                menuItem.setActionView(actionView);
            }
            menuItem.setVisible(visible);
        }
        mMenuItemsHashMap.put(name, actionView);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String name = mActionNamesById.get(item.getItemId());
        if (name != null) {
            onPressed(name);
            return true;
        }
        // A home press the activity left is the press of the bars' back action.
        if (item.getItemId() == android.R.id.home) {
            for (JSONObject action : mActionsByName.values()) {
                if ("back".equals(action.optString("componentType"))) {
                    onPressed(action.optString("name"));
                    return true;
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows or hides an action; a later rebuild of the menu keeps it.
     */
    public void setActionItemVisible(String name, boolean visible) {
        JSONObject action = mActionsByName.get(name);
        if (action == null) {
            Log.w(TAG, "setActionItemVisible: no action " + name);
            return;
        }
        try {
            action.put("visible", visible);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        supportInvalidateOptionsMenu();
    }

    /**
     * New content for an action's view.
     */
    public void setActionContent(String name, JSONObject content) {
        ActionViewMenuItem item = mMenuItemsHashMap.get(name);
        if (item != null && content != null) {
            item.setActionContent(content);
        }
    }

    /**
     * An action was pressed: the fragment that set the bars gets
     * {type:"ui", control:"bars", data:{action:"actionPressed", name}}.
     */
    @Override
    public void onPressed(String name) {
        CobaltFragment fragment = mMenuListener;
        if (fragment == null) {
            Fragment current = getSupportFragmentManager().findFragmentById(getFragmentContainerId());
            fragment = current instanceof CobaltFragment ? (CobaltFragment) current : null;
        }
        if (fragment == null) {
            Log.w(TAG, "onPressed: no fragment for action " + name);
            return;
        }
        try {
            JSONObject data = new JSONObject();
            data.put("action", "actionPressed");
            data.put("name", name);
            JSONObject message = new JSONObject();
            message.put("type", "ui");
            message.put("control", "bars");
            message.put("data", data);
            fragment.sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
