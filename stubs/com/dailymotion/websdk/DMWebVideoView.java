/*
 * Stand-in for the Dailymotion web SDK's player view (com.dailymotion.websdk.DMWebVideoView),
 * which no registry serves: a web view on the player's embed page for a video id.
 */
package com.dailymotion.websdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class DMWebVideoView extends WebView {

    private boolean mAllowAutomaticNativeFullscreen;
    private View mFullscreenView;
    private WebChromeClient.CustomViewCallback mFullscreenCallback;

    @SuppressLint("SetJavaScriptEnabled")
    public DMWebVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setMediaPlaybackRequiresUserGesture(false);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                if (!mAllowAutomaticNativeFullscreen) {
                    callback.onCustomViewHidden();
                    return;
                }
                // The full-screen view is only stored, never added to any window, so the video
                // does not really go full screen in this stub, unlike the Dailymotion SDK, which
                // shows that view over the activity.
                mFullscreenView = view;
                mFullscreenCallback = callback;
            }

            @Override
            public void onHideCustomView() {
                mFullscreenView = null;
                mFullscreenCallback = null;
            }
        });
    }

    public void setVideoId(String videoId, boolean autoPlay) {
        loadUrl("https://www.dailymotion.com/embed/video/" + videoId + "?api=1&autoplay=" + (autoPlay ? 1 : 0));
    }

    public void setAllowAutomaticNativeFullscreen(boolean allow) {
        mAllowAutomaticNativeFullscreen = allow;
    }

    @Override
    public void onPause() {
        evaluateJavascript("if (window.player) player.pause();", null);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        evaluateJavascript("if (window.player) player.play();", null);
    }

    /**
     * Back leaves full screen, or else finishes the activity.
     */
    public void handleBackPress(Activity activity) {
        if (mFullscreenView != null) {
            mFullscreenCallback.onCustomViewHidden();
            mFullscreenView = null;
            mFullscreenCallback = null;
        } else {
            activity.finish();
        }
    }
}
