/*
 * Builds its layout in code: a VideoView fills a FrameLayout, with a MediaController anchored to
 * it, and the activity ends at once without the URL extra. The playback position passes through
 * mPosition. onPause records it, onSaveInstanceState writes it to the bundle, onCreate reads it
 * back, and onResume seeks to it before starting playback.
 */
package io.calnoria.videoplayer;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the URL of {@link #EXTRA_URL} full screen, with the media controls.
 */
public class VideoPlayerActivity extends Activity {

    public static final String EXTRA_URL = "io.calnoria.videoplayer.VideoPlayerActivity.EXTRA_URL";

    private VideoView mVideoView;
    /**
     * Playback position in milliseconds; 0 on a first start, so playback begins at the start.
     */
    private int mPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mVideoView = new VideoView(this);
        FrameLayout layout = new FrameLayout(this);
        layout.addView(mVideoView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, android.view.Gravity.CENTER));
        setContentView(layout);

        MediaController controller = new MediaController(this);
        controller.setAnchorView(mVideoView);
        mVideoView.setMediaController(controller);

        String url = getIntent().getStringExtra(EXTRA_URL);
        if (url == null) {
            // Without a URL there is nothing to play, so the activity closes before a source is
            // set.
            finish();
            return;
        }
        mVideoView.setVideoURI(Uri.parse(url));
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.seekTo(mPosition);
        mVideoView.start();
    }

    @Override
    protected void onPause() {
        // Read before pausing, so both onResume and the saved bundle get the position at which
        // playback stopped.
        mPosition = mVideoView.getCurrentPosition();
        mVideoView.pause();
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
    }
}
