/*
 * Plays one YouTube video in a dark layout. onCreate reads the video id from the "video_id" intent
 * extra and starts initializing the player view with the API key from resources, passing this
 * activity as the listener. When initialization succeeds the video is loaded; when it fails, a
 * toast is shown.
 */
package com.telranor.telranor.activities;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.telranor.telranor.R;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

public class YoutubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    public String mVideoId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_youtube);

        Bundle extras = getIntent().getExtras();
        mVideoId = extras.getString("video_id");

        LinearLayout layout = (LinearLayout) findViewById(R.id.llPlayerYoutube);
        layout.setBackgroundColor(getResources().getColor(android.R.color.background_dark));

        YouTubePlayerView playerHolder = (YouTubePlayerView) findViewById(R.id.ytPlayerView);
        playerHolder.initialize(getResources().getString(R.string.youtube_api_key), this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // A restored player resumes its own state, so the video is loaded only on a fresh
        // initialization.
        if (!wasRestored) {
            youTubePlayer.loadVideo(mVideoId);
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
        Toast.makeText(getApplicationContext(), "onInit Failure", Toast.LENGTH_LONG).show();
    }

}
