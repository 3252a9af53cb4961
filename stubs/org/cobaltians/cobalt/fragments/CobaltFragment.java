/*
 * Stand-in for the Cobalt framework's fragment (org.cobaltians.cobalt.fragments.CobaltFragment),
 * which no registry serves. Written from this project's callers: it shows its page from the app's
 * assets in a WebView and carries JSON messages both ways. A page sends through the JavaScript
 * interface "CobaltBridge" (method send); the app answers by running cobalt.receive(message) in the
 * page. What is sent before the page has loaded waits and goes out in order once it has.
 */
package org.cobaltians.cobalt.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.cobaltians.cobalt.Cobalt;
import org.cobaltians.cobalt.activities.CobaltActivity;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public abstract class CobaltFragment extends Fragment {

    protected static final String TAG = CobaltFragment.class.getSimpleName();

    public static final String JAVASCRIPT_INTERFACE_NAME = "CobaltBridge";

    protected Context mContext;
    protected WebView mWebView;

    private boolean mPageLoaded;
    private final ArrayList<String> mPendingMessages = new ArrayList<>();
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * The layout holding the web view (id web_view); 0 for a frame holding a web view alone.
     */
    protected int getLayoutToInflate() {
        return 0;
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int layout = getLayoutToInflate();
        View view;
        if (layout != 0) {
            view = inflater.inflate(layout, container, false);
        } else {
            WebView webView = new WebView(mContext);
            webView.setId(getWebViewId());
            view = new FrameLayout(mContext);
            ((FrameLayout) view).addView(webView);
        }
        setUpViews(view);
        setUpListeners();
        if (mWebView != null) {
            mPageLoaded = false;
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.addJavascriptInterface(this, JAVASCRIPT_INTERFACE_NAME);
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String url) {
                    onPageLoaded();
                }
            });
            String page = getPage();
            if (page != null) {
                mWebView.loadUrl(Cobalt.getInstance(mContext).getUrlForPage(page));
            }
        }
        return view;
    }

    private int getWebViewId() {
        return getResources().getIdentifier("web_view", "id", mContext.getPackageName());
    }

    protected void setUpViews(View rootView) {
        mWebView = rootView.findViewById(getWebViewId());
    }

    protected void setUpListeners() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mPageLoaded = false;
        mWebView = null;
    }

    /**
     * The page this fragment shows: its "page" argument.
     */
    protected String getPage() {
        return getArguments() != null ? getArguments().getString(Cobalt.kPage) : null;
    }

    private void onPageLoaded() {
        mPageLoaded = true;
        ArrayList<String> pending = new ArrayList<>(mPendingMessages);
        mPendingMessages.clear();
        for (String message : pending) {
            evaluate(message);
        }
        onReady();
    }

    /**
     * The page has loaded and the messages sent before have gone out.
     */
    protected void onReady() {
        if (Cobalt.DEBUG) Log.d(TAG, "onReady: " + getPage());
    }

    /**
     * The activity's navigation data goes to the page as onPageShown, once.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mContext instanceof CobaltActivity) {
            CobaltActivity activity = (CobaltActivity) mContext;
            JSONObject dataNavigation = activity.getDataNavigation();
            if (dataNavigation != null) {
                sendEvent("onPageShown", dataNavigation, null);
                activity.setDataNavigation(null);
            }
        }
    }

    /*******************************************************************************************
     * FROM NATIVE TO THE PAGE
     ******************************************************************************************/

    public void sendMessage(JSONObject message) {
        if (message == null) return;
        final String script = "cobalt.receive(" + message.toString() + ");";
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mPageLoaded && mWebView != null) {
                    evaluate(script);
                } else {
                    mPendingMessages.add(script);
                }
            }
        });
    }

    private void evaluate(String script) {
        if (Cobalt.DEBUG) Log.d(TAG, "to " + getPage() + ": " + script);
        mWebView.evaluateJavascript(script, null);
    }

    public void sendEvent(String event, JSONObject data, String callback) {
        try {
            JSONObject message = new JSONObject();
            message.put("type", "event");
            message.put("event", event);
            message.put("data", data);
            message.put("callback", callback);
            sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void sendCallback(String callback, JSONObject data) {
        if (callback == null) {
            if (Cobalt.DEBUG) Log.d(TAG, "sendCallback: no callback for " + data);
            return;
        }
        try {
            JSONObject message = new JSONObject();
            message.put("type", "callback");
            message.put("callback", callback);
            message.put("data", data);
            sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /*******************************************************************************************
     * FROM THE PAGE TO NATIVE
     ******************************************************************************************/

    /**
     * The page's side of the bridge: one JSON message, handled on the UI thread.
     */
    @JavascriptInterface
    public void send(final String json) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject message = Cobalt.parseJSON(json);
                if (message != null) {
                    handleMessage(message);
                }
            }
        });
    }

    private void handleMessage(JSONObject message) {
        String type = message.optString("type");
        JSONObject data = message.optJSONObject("data");
        switch (type) {
            case "event":
                onUnhandledEvent(message.optString("event"), data, message.optString("callback", null));
                break;
            case "callback":
                onUnhandledCallback(message.optString("callback"), data);
                break;
            case "ui":
                if (!"bars".equals(message.optString("control")) || !handleBars(data)) {
                    onUnhandledMessage(message);
                }
                break;
            case "navigation":
                if (!handleNavigation(data)) {
                    onUnhandledMessage(message);
                }
                break;
            default:
                onUnhandledMessage(message);
                break;
        }
    }

    /**
     * {action:"setBars", bars}, {action:"setActionVisibility", name, visible} or
     * {action:"setActionContent", name, content}.
     */
    private boolean handleBars(JSONObject data) {
        if (data == null || !(mContext instanceof CobaltActivity)) return false;
        CobaltActivity activity = (CobaltActivity) mContext;
        switch (data.optString("action")) {
            case "setBars":
                activity.setupBars(data.optJSONObject("bars"), this);
                return true;
            case "setActionVisibility":
                activity.setActionItemVisible(data.optString("name"), data.optBoolean("visible", true));
                return true;
            case "setActionContent":
                activity.setActionContent(data.optString("name"), data.optJSONObject("content"));
                return true;
            default:
                return false;
        }
    }

    /**
     * {action:"push", data:{controller, page, data}} starts that controller's activity;
     * {action:"pop"} finishes this one.
     */
    private boolean handleNavigation(JSONObject data) {
        if (data == null || getActivity() == null) return false;
        switch (data.optString("action")) {
            case "push":
                JSONObject push = data.optJSONObject("data");
                if (push == null) return false;
                Intent intent = Cobalt.getInstance(mContext).getIntentForController(push.optString("controller", null), push.optString("page", "index.html"));
                if (intent == null) return false;
                JSONObject dataNavigation = push.optJSONObject("data");
                if (dataNavigation != null) {
                    intent.putExtra("data", dataNavigation.toString());
                }
                startActivity(intent);
                return true;
            case "pop":
                getActivity().finish();
                return true;
            default:
                return false;
        }
    }

    protected abstract boolean onUnhandledEvent(String event, JSONObject data, String callback);

    protected abstract boolean onUnhandledCallback(String callback, JSONObject data);

    protected abstract boolean onUnhandledMessage(JSONObject message);
}
