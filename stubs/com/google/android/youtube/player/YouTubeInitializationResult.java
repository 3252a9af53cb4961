/*
 * Stand-in for the YouTube Android player API (com.google.android.youtube.player), which no
 * registry serves and which needs the YouTube app: why a player could not start.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    INVALID_APPLICATION_SIGNATURE
}
