// Stand-in for the YouTube player service, which is not served here: only the members the app calls.
// Playability comes from the id alone (ids not of the 11-character form are NOT_PLAYABLE), and
// videos play on a clock for a plain length.
package com.google.android.youtube.player;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.regex.Pattern;

/** A fragment that hosts one plain player; it shows an empty black surface. */
public class YouTubePlayerFragment extends Fragment implements YouTubePlayer.Provider {
    /**
     * Every video lasts 30 seconds here, whatever its id.
     */
    public static final int VIDEO_LENGTH_MILLIS = 30_000;
    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    private final Handler main = new Handler(Looper.getMainLooper());
    private PlainPlayer player;

    @Override
    public void initialize(String apiKey, YouTubePlayer.OnInitializedListener listener) {
        main.post(() -> {
            // Any non-empty key succeeds without being checked against the service, and a null or
            // empty one fails with INVALID_APPLICATION_SIGNATURE.
            if (apiKey == null || apiKey.isEmpty()) {
                listener.onInitializationFailure(this, YouTubeInitializationResult.INVALID_APPLICATION_SIGNATURE);
            } else {
                player = new PlainPlayer();
                listener.onInitializationSuccess(this, player, false);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A plain black view stands where the library shows its player.
        View surface = new View(inflater.getContext());
        surface.setBackgroundColor(0xFF000000);
        return surface;
    }

    private class PlainPlayer implements YouTubePlayer {
        private PlayerStateChangeListener stateListener;
        private PlaybackEventListener playbackListener;
        private OnFullscreenListener fullscreenListener;
        private final Runnable ended = this::end;
        private String videoId;
        private int positionMillis;
        private long playingSince = -1;
        private boolean released;

        @Override
        public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
            stateListener = listener;
        }

        @Override
        public void setPlaybackEventListener(PlaybackEventListener listener) {
            playbackListener = listener;
        }

        @Override
        public void setOnFullscreenListener(OnFullscreenListener listener) {
            fullscreenListener = listener;
        }

        /**
         * The style is ignored in this stub.
         */
        @Override
        public void setPlayerStyle(PlayerStyle style) {
        }

        @Override
        public void setFullscreen(boolean fullscreen) {
            checkLive();
            main.post(() -> fullscreenListener.onFullscreen(fullscreen));
        }

        @Override
        public void loadVideo(String id) {
            checkLive();
            stopClock();
            videoId = id;
            positionMillis = 0;
            main.post(() -> {
                stateListener.onLoading();
                if (id == null || !VIDEO_ID.matcher(id).matches()) {
                    videoId = null;
                    stateListener.onError(ErrorReason.NOT_PLAYABLE);
                    return;
                }
                stateListener.onLoaded(id);
                // The listener may have loaded another video from onLoaded; that one plays instead.
                if (!id.equals(videoId) || playingSince >= 0) return;
                // This player never calls onAdStarted, onBuffering or onStopped.
                stateListener.onVideoStarted();
                startClock();
            });
        }

        @Override
        public void play() {
            checkLive();
            if (videoId != null && playingSince < 0) main.post(this::startClock);
        }

        @Override
        public void pause() {
            checkLive();
            if (playingSince >= 0) {
                stopClock();
                main.post(() -> playbackListener.onPaused());
            }
        }

        @Override
        public void seekToMillis(int millis) {
            checkLive();
            boolean playing = playingSince >= 0;
            stopClock();
            positionMillis = millis;
            main.post(() -> playbackListener.onSeekTo(millis));
            if (playing) main.post(this::startClock);
        }

        @Override
        public int getCurrentTimeMillis() {
            checkLive();
            long sinceStart = playingSince < 0 ? 0 : SystemClock.uptimeMillis() - playingSince;
            return (int) Math.min(VIDEO_LENGTH_MILLIS, positionMillis + sinceStart);
        }

        @Override
        public void release() {
            stopClock();
            released = true;
        }

        private void startClock() {
            if (released || playingSince >= 0) return;
            playingSince = SystemClock.uptimeMillis();
            main.postDelayed(ended, VIDEO_LENGTH_MILLIS - positionMillis);
            playbackListener.onPlaying();
        }

        private void stopClock() {
            if (playingSince >= 0) positionMillis = getCurrentTimeMillis();
            playingSince = -1;
            main.removeCallbacks(ended);
        }

        private void end() {
            stopClock();
            stateListener.onVideoEnded();
        }

        private void checkLive() {
            if (released) throw new IllegalStateException("This YouTubePlayer has been released");
        }
    }
}
