// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.android.appremote.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

/** A connection to the Spotify app; the app's one player outlives every connection. */
public class SpotifyAppRemote {
    public static final String SPOTIFY_PACKAGE_NAME = "com.spotify.music";

    private static final PlayerApi player = new PlayerApi();
    private boolean connected = true;

    public static boolean isSpotifyInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SPOTIFY_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void connect(Context context, ConnectionParams params, Connector.ConnectionListener listener) {
        boolean installed = isSpotifyInstalled(context);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (installed) {
                listener.onConnected(new SpotifyAppRemote());
            } else {
                listener.onFailure(new IllegalStateException("Couldn't find Spotify app"));
            }
        });
    }

    public static void disconnect(SpotifyAppRemote remote) {
        if (remote != null) remote.connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public PlayerApi getPlayerApi() {
        return player;
    }
}
