// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.protocol.types;

public final class Repeat {
    public static final int OFF = 0;
    public static final int ALL = 2;

    private Repeat() {}
}
