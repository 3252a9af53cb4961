package com.telranor.telranor;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.telranor.telranor.activities.DefaultWithSideMenuActivity;

import org.cobaltians.cobalt.fragments.CobaltFragment;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the pages' side of the bridge as the web engine would: a page loads, sends JSON through
 * CobaltBridge, and the scripts the app runs in it are read back. Tests using it declare
 * {@code @Config(shadows = Pages.RecordingWebView.class)}.
 */
public final class Pages {

    private Pages() {
    }

    /**
     * The web engine's part: keeps every script the app runs in a page.
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        public final List<String> scripts = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    public static ActivityController<DefaultWithSideMenuActivity> launch() {
        ActivityController<DefaultWithSideMenuActivity> controller = Robolectric.buildActivity(DefaultWithSideMenuActivity.class).setup();
        idle();
        return controller;
    }

    /**
     * The launcher screen with its pages loaded.
     */
    public static ActivityController<DefaultWithSideMenuActivity> launchLoaded() {
        ActivityController<DefaultWithSideMenuActivity> controller = launch();
        loaded(content(controller.get()));
        loaded(sideMenu(controller.get()));
        return controller;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static CobaltFragment content(FragmentActivity activity) {
        return (CobaltFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    public static CobaltFragment sideMenu(FragmentActivity activity) {
        return (CobaltFragment) activity.getSupportFragmentManager().findFragmentById(R.id.side_menu);
    }

    public static WebView webView(CobaltFragment fragment) {
        return fragment.getView().findViewById(R.id.web_view);
    }

    /**
     * The page has loaded: messages waiting for it go out.
     */
    public static void loaded(CobaltFragment fragment) {
        WebView webView = webView(fragment);
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        idle();
    }

    /**
     * The page sends a message through the bridge.
     */
    public static void send(CobaltFragment fragment, String json) throws Exception {
        Object bridge = shadowOf(webView(fragment)).getJavascriptInterface("CobaltBridge");
        bridge.getClass().getMethod("send", String.class).invoke(bridge, json);
        idle();
    }

    public static void event(CobaltFragment fragment, String event, String data, String callback) throws Exception {
        send(fragment, new JSONObject().put("type", "event").put("event", event)
                .put("data", data != null ? new JSONObject(data) : null).put("callback", callback).toString());
    }

    /**
     * The messages the app has sent to the page, oldest first.
     */
    public static List<JSONObject> received(CobaltFragment fragment) throws Exception {
        List<JSONObject> messages = new ArrayList<>();
        RecordingWebView shadow = Shadow.extract(webView(fragment));
        for (String script : shadow.scripts) {
            messages.add(new JSONObject(script.substring("cobalt.receive(".length(), script.length() - 2)));
        }
        return messages;
    }

    /**
     * The data of the last message of that type the page got under that name, or null.
     */
    private static JSONObject last(CobaltFragment fragment, String type, String name) throws Exception {
        JSONObject found = null;
        for (JSONObject message : received(fragment)) {
            if (type.equals(message.optString("type")) && name.equals(message.optString(type))) {
                found = message.optJSONObject("data");
                if (found == null) found = new JSONObject();
            }
        }
        return found;
    }

    public static JSONObject callback(CobaltFragment fragment, String callback) throws Exception {
        return last(fragment, "callback", callback);
    }

    public static JSONObject eventReceived(CobaltFragment fragment, String event) throws Exception {
        return last(fragment, "event", event);
    }

}
