// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.protocol.types;

public class Track {
    public final String uri;

    public Track(String uri) {
        this.uri = uri;
    }
}
