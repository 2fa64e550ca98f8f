// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.android.appremote.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;
import java.util.WeakHashMap;

/** A connection to the Spotify app; the app's player outlives every connection. */
public class SpotifyAppRemote {
    public static final String SPOTIFY_PACKAGE_NAME = "com.spotify.music";

    /** The Spotify app's one player, kept per device (the app's process context). */
    private static final Map<Context, PlayerApi> players = new WeakHashMap<>();
    private final PlayerApi player;
    private boolean connected = true;

    private SpotifyAppRemote(PlayerApi player) {
        this.player = player;
    }

    public static boolean isSpotifyInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(SPOTIFY_PACKAGE_NAME, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Params are ignored here; the real SDK authorizes the client ID and redirect URI with them.
     */
    public static void connect(Context context, ConnectionParams params, Connector.ConnectionListener listener) {
        boolean installed = isSpotifyInstalled(context);
        PlayerApi player;
        synchronized (players) {
            player = players.computeIfAbsent(context.getApplicationContext(), device -> new PlayerApi());
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (installed) {
                listener.onConnected(new SpotifyAppRemote(player));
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
