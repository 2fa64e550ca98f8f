// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.protocol.types;

public class PlayerState {
    public final Track track;
    public final boolean isPaused;
    public final long playbackPosition;
    public final PlayerOptions playbackOptions;

    public PlayerState(Track track, boolean isPaused, long playbackPosition, PlayerOptions playbackOptions) {
        this.track = track;
        this.isPaused = isPaused;
        this.playbackPosition = playbackPosition;
        this.playbackOptions = playbackOptions;
    }
}
