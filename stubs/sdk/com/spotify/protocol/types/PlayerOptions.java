// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.protocol.types;

public class PlayerOptions {
    public final int repeatMode;

    public PlayerOptions(int repeatMode) {
        this.repeatMode = repeatMode;
    }
}
