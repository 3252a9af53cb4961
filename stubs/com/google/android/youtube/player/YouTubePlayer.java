/*
 * Stand-in for the YouTube Android player API (com.google.android.youtube.player), which no
 * registry serves and which needs the YouTube app: the player a YouTubePlayerView hands to its listener.
 */
package com.google.android.youtube.player;

public interface YouTubePlayer {

    void loadVideo(String videoId);

    interface Provider {
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }
}
