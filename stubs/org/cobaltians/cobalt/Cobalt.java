/*
 * Stand-in for the Cobalt hybrid framework's entry point (org.cobaltians.cobalt.Cobalt), which no
 * registry serves. Written from this project's callers: the resource path of the local web pages,
 * the controllers' configuration (assets www/<resource path>cobalt.conf), colours and themes.
 */
package org.cobaltians.cobalt;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

public final class Cobalt {

    public static final String TAG = "Cobalt";
    public static boolean DEBUG = false;

    public static final String kExtras = "extras";
    public static final String kController = "controller";
    public static final String kPage = "page";
    public static final String kActivity = "activity";
    public static final String kBars = "bars";
    public static final String kDefaultController = "default";
    public static final String kConfigurationFile = "cobalt.conf";

    private static Cobalt sInstance;

    private final Context mContext;
    private String mResourcePath = "";
    private JSONObject mConfiguration;

    private Cobalt(Context context) {
        mContext = context.getApplicationContext();
    }

    public static Cobalt getInstance(Context context) {
        if (sInstance == null || sInstance.mContext != context.getApplicationContext()) {
            sInstance = new Cobalt(context);
        }
        return sInstance;
    }

    public void setResourcePath(String resourcePath) {
        mResourcePath = resourcePath != null ? resourcePath : "";
        mConfiguration = null;
    }


    /**
     * The url a fragment loads for its page, under the assets' www folder.
     */
    public String getUrlForPage(String page) {
        return "file:///android_asset/www/" + mResourcePath + page;
    }

    private JSONObject getControllers() {
        if (mConfiguration == null) {
            try {
                InputStream stream = mContext.getAssets().open("www/" + mResourcePath + kConfigurationFile);
                Scanner scanner = new Scanner(stream, "UTF-8").useDelimiter("\\A");
                mConfiguration = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
                stream.close();
            } catch (Exception e) {
                Log.e(TAG, "getControllers: unable to read " + kConfigurationFile, e);
                mConfiguration = new JSONObject();
            }
        }
        JSONObject controllers = mConfiguration.optJSONObject("controllers");
        return controllers != null ? controllers : new JSONObject();
    }

    /**
     * The controller's configuration: its name, its activity's class name and its bars. An unknown
     * controller falls back to "default".
     */
    public Bundle getConfigurationForController(String controller) {
        JSONObject controllers = getControllers();
        JSONObject configuration = controller != null ? controllers.optJSONObject(controller) : null;
        if (configuration == null) {
            if (DEBUG) Log.w(TAG, "getConfigurationForController: " + controller + " not found, using " + kDefaultController);
            controller = kDefaultController;
            configuration = controllers.optJSONObject(kDefaultController);
        }
        Bundle bundle = new Bundle();
        bundle.putString(kController, controller);
        if (configuration != null) {
            bundle.putString(kActivity, configuration.optString(kActivity, null));
            JSONObject bars = configuration.optJSONObject(kBars);
            if (bars != null) {
                bundle.putString(kBars, bars.toString());
            }
        }
        return bundle;
    }

    public Intent getIntentForController(String controller, String page) {
        Bundle configuration = getConfigurationForController(controller);
        String activity = configuration.getString(kActivity);
        if (activity == null) {
            Log.e(TAG, "getIntentForController: no activity for controller " + controller);
            return null;
        }
        configuration.putString(kPage, page);
        Intent intent = new Intent();
        intent.setClassName(mContext, activity);
        intent.putExtra(kExtras, configuration);
        return intent;
    }

    public <T extends CobaltFragment> T getFragmentForController(Class<T> fragmentClass, String controller, String page) {
        try {
            T fragment = fragmentClass.newInstance();
            Bundle arguments = getConfigurationForController(controller);
            arguments.putString(kPage, page);
            fragment.setArguments(arguments);
            return fragment;
        } catch (InstantiationException | IllegalAccessException e) {
            Log.e(TAG, "getFragmentForController: unable to create " + fragmentClass.getName(), e);
            return null;
        }
    }

    /**
     * The colour of the bars' icons (colorControlNormal) in the bars' theme: the context's theme
     * with its actionBarTheme overlay, where it names one.
     */
    public int getThemedBarIconColor(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarTheme, value, true) && value.resourceId != 0) {
            context = new ContextThemeWrapper(context, value.resourceId);
        }
        if (context.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.colorControlNormal, value, true)) {
            if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
                return value.data;
            }
            if (value.resourceId != 0) {
                return ContextCompat.getColorStateList(context, value.resourceId).getDefaultColor();
            }
        }
        return Color.WHITE;
    }

    /**
     * Parses (#)RGB, (#)RRGGBB or (#)RRGGBBAA, alpha last.
     *
     * @throws IllegalArgumentException for any other form
     */
    public static int parseColor(String color) {
        if (color == null) throw new IllegalArgumentException("null color");
        String hex = color.startsWith("#") ? color.substring(1) : color;
        if (!hex.matches("[0-9a-fA-F]+")) throw new IllegalArgumentException("unknown color " + color);
        switch (hex.length()) {
            case 3:
                hex = new String(new char[]{hex.charAt(0), hex.charAt(0), hex.charAt(1), hex.charAt(1), hex.charAt(2), hex.charAt(2)});
                // fall through: now RRGGBB
            case 6:
                return (int) (0xFF000000L | Long.parseLong(hex, 16));
            case 8:
                long rgba = Long.parseLong(hex, 16);
                return (int) (((rgba & 0xFF) << 24) | (rgba >>> 8));
            default:
                throw new IllegalArgumentException("unknown color " + color);
        }
    }

    /**
     * Reads a JSON string, or null when it is missing or malformed.
     */
    public static JSONObject parseJSON(String json) {
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            Log.w(TAG, "parseJSON: " + json + " is not a JSON object");
            return null;
        }
    }
}
