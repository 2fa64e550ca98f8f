// Stand-in for the Spotify app reached through the App Remote API, which is not served here: only
// the members the app calls, over a plain in-process player.
package com.spotify.android.appremote.api;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.spotify.protocol.client.CallResult;
import com.spotify.protocol.client.Subscription;
import com.spotify.protocol.types.Empty;
import com.spotify.protocol.types.PlayerOptions;
import com.spotify.protocol.types.PlayerState;
import com.spotify.protocol.types.Repeat;
import com.spotify.protocol.types.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * The Spotify app's player: one track at a time for a plain length, then the next queued one;
 * every change is told to the subscribers on the main thread.
 */
public class PlayerApi {
    /**
     * Every track lasts this fixed 30 seconds in this stub, unlike the Spotify app, where each
     * track plays for its own length before the next one starts.
     */
    public static final long TRACK_LENGTH_MILLIS = 30_000;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Subscription<PlayerState>> subscriptions = new ArrayList<>();
    private final List<String> queue = new ArrayList<>();
    private final Runnable ended = this::next;
    private String trackUri;
    private long positionMillis;
    private long playingSince = -1;
    private int repeatMode = Repeat.ALL;

    public synchronized CallResult<PlayerState> getPlayerState() {
        return done(state());
    }

    public synchronized Subscription<PlayerState> subscribeToPlayerState() {
        Subscription<PlayerState> subscription = new Subscription<>(main);
        subscriptions.add(subscription);
        subscription.post(state());
        return subscription;
    }

    public synchronized CallResult<Empty> play(String uri) {
        stopClock();
        trackUri = uri;
        positionMillis = 0;
        startClock();
        return changed();
    }

    public synchronized CallResult<Empty> queue(String uri) {
        queue.add(uri);
        return done(new Empty());
    }

    public synchronized CallResult<Empty> pause() {
        stopClock();
        return changed();
    }

    public synchronized CallResult<Empty> resume() {
        if (trackUri != null) startClock();
        return changed();
    }

    public synchronized CallResult<Empty> seekTo(long millis) {
        boolean playing = playingSince >= 0;
        stopClock();
        positionMillis = millis;
        if (playing) startClock();
        return changed();
    }

    public synchronized CallResult<Empty> setRepeat(int mode) {
        repeatMode = mode;
        return changed();
    }

    private synchronized void next() {
        stopClock();
        if (queue.isEmpty()) {
            positionMillis = TRACK_LENGTH_MILLIS;
        } else {
            trackUri = queue.remove(0);
            positionMillis = 0;
            startClock();
        }
        changed();
    }

    private void startClock() {
        if (playingSince >= 0) return;
        playingSince = SystemClock.uptimeMillis();
        main.postDelayed(ended, TRACK_LENGTH_MILLIS - positionMillis);
    }

    private void stopClock() {
        positionMillis = position();
        playingSince = -1;
        main.removeCallbacks(ended);
    }

    private long position() {
        long sinceStart = playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince;
        return Math.min(TRACK_LENGTH_MILLIS, positionMillis + sinceStart);
    }

    private PlayerState state() {
        Track track = trackUri == null ? null : new Track(trackUri);
        return new PlayerState(track, playingSince < 0, position(), new PlayerOptions(repeatMode));
    }

    /** The call's own result comes first; the state event, as it is then, follows it. */
    private CallResult<Empty> changed() {
        main.post(() -> {
            PlayerState state = state();
            for (Subscription<PlayerState> subscription : subscriptions) subscription.post(state);
        });
        return done(new Empty());
    }

    private <T> CallResult<T> done(T value) {
        return new CallResult<>(main, value);
    }
}
