// Stand-in for the YouTube player service, which is not served here: only the members the app calls.
// Playability comes from the id alone (ids not of the 11-character form are NOT_PLAYABLE), and
// videos play on a clock for a plain length.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    enum PlayerStyle { DEFAULT, MINIMAL }

    /**
     * Only NOT_PLAYABLE here; the library's enum has more reasons.
     */
    enum ErrorReason { NOT_PLAYABLE }

    interface Provider {
        void initialize(String apiKey, OnInitializedListener listener);
    }

    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult result);
    }

    interface PlayerStateChangeListener {
        void onLoading();

        void onLoaded(String videoId);

        void onAdStarted();

        void onVideoStarted();

        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    interface PlaybackEventListener {
        void onPlaying();

        void onPaused();

        void onStopped();

        void onBuffering(boolean isBuffering);

        void onSeekTo(int newPositionMillis);
    }

    interface OnFullscreenListener {
        void onFullscreen(boolean isFullscreen);
    }

    void setPlayerStateChangeListener(PlayerStateChangeListener listener);

    void setPlaybackEventListener(PlaybackEventListener listener);

    void setOnFullscreenListener(OnFullscreenListener listener);

    void setPlayerStyle(PlayerStyle style);

    void setFullscreen(boolean fullscreen);

    void loadVideo(String videoId);

    void play();

    void pause();

    void seekToMillis(int millis);

    int getCurrentTimeMillis();

    void release();
}
