/*
 * Plays the Dailymotion video whose id arrives in the "video_id" extra, and forwards pause, resume
 * and back presses to the web video view.
 */
package com.telranor.telranor.activities;

import android.app.Activity;
import android.os.Bundle;

import com.dailymotion.websdk.DMWebVideoView;
import com.telranor.telranor.R;

public class DailymotionPlayerActivity extends Activity {
    private DMWebVideoView mVideoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_dailymotion);
        mVideoView = (DMWebVideoView) findViewById(R.id.dmWebVideoView);
        String videoId = getIntent().getStringExtra("video_id");

        // Without a "video_id" extra the view is shown but no video is loaded.
        if(videoId != null) {
            mVideoView.setVideoId(videoId, true);
        }

        // Allow the player to switch automatically to native full screen
        mVideoView.setAllowAutomaticNativeFullscreen(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.onResume();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the video view alone decides what back does, given
        // this activity.
        mVideoView.handleBackPress(this);
    }
}
