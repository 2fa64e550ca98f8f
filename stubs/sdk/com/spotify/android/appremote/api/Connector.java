// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.android.appremote.api;

public interface Connector {
    interface ConnectionListener {
        void onConnected(SpotifyAppRemote spotifyAppRemote);

        void onFailure(Throwable error);
    }
}
