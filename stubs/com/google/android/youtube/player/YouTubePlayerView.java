/*
 * Stand-in for the YouTube Android player API (com.google.android.youtube.player), which no
 * registry serves and which needs the YouTube app: a plain view whose player loads the video it is given
 * in a web view on the video's embed page.
 */
package com.google.android.youtube.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final WebView mWebView;

    @SuppressLint("SetJavaScriptEnabled")
    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        addView(mWebView);
    }

    public void initialize(final String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (developerKey == null || developerKey.isEmpty()) {
                    listener.onInitializationFailure(YouTubePlayerView.this, YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE);
                    return;
                }
                listener.onInitializationSuccess(YouTubePlayerView.this, new YouTubePlayer() {
                    @Override
                    public void loadVideo(String videoId) {
                        mWebView.loadUrl("https://www.youtube.com/embed/" + videoId + "?autoplay=1");
                    }
                }, false);
            }
        });
    }
}
