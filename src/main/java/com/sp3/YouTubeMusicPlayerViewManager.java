/*
 * Embeds a YouTube player fragment inside a React Native FrameLayout, drives it from JS commands
 * and reports state back as bubbling events. Setting the apiKey prop starts player initialization,
 * which completes asynchronously. The init command attaches the fragment to the view whose tag it
 * receives, and queueSongs hands over a song list. Each new queue is probed first: videos load one
 * by one, the listeners advance through them and record failing indexes, and then the survivors
 * are queued again for real playback and sent to JS. The manager holds a single player, queue,
 * index and probe flag, shared by every view and callback.
 */
package com.sp3;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Handler;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class YouTubeMusicPlayerViewManager
        extends ViewGroupManager<FrameLayout>
        implements
        YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlayerStateChangeListener,
        YouTubePlayer.PlaybackEventListener,
        YouTubePlayer.OnFullscreenListener
{
    /**
     * These ids must match the names in getCommandsMap. Init's id, 1, is declared further down
     * next to the init state.
     */
    private final static int COMMAND_QUEUE_SONGS = 2;
    private final static int COMMAND_SKIP_TO_BEGINNING = 3;
    private final static int COMMAND_SKIP_TO_PREVIOUS = 4;
    private final static int COMMAND_PLAY = 5;
    private final static int COMMAND_PAUSE = 6;
    private final static int COMMAND_SKIP_TO_NEXT = 7;
    private final static int COMMAND_CLOSE_PLAYER = 8;
    private final static int COMMAND_FULLSCREEN = 9;

    /**
     * Compared with ErrorReason.toString(), which is the enum constant's name.
     */
    private final static String NOT_PLAYABLE_ERROR = "NOT_PLAYABLE";

    private static final String REACT_CLASS = "YouTubeMusicPlayerView";

    private ReactApplicationContext reactContext;
    private YouTubePlayerFragment playerFragment;
    /**
     * Keeps the fragment from being attached more than once.
     */
    private boolean initDone = false;
    private final static int COMMAND_INIT = 1;

    private YouTubePlayer youTubePlayer = null;
    /**
     * Video ids in play order, taken from inputSongs. It stays null until the first queueSongs
     * call.
     */
    private List<String> queued = null;
    /**
     * The React tag received by init. It is both the fragment container's view id and the target
     * of every event.
     */
    private int reactId = -1;
    /**
     * Set to false when a queue arrives before the player exists, so that onInitializationSuccess
     * loads it later.
     */
    private boolean queueingDone = true;

    private Handler timerHandler;
    private Runnable timerRunnable;

    /**
     * Positions in inputSongs, not in queued, that failed while probing.
     */
    private HashSet<Integer> notPlayableSongsIndexes = new HashSet<>();
    private boolean isTestingPlaylist = false;

    private ReadableArray inputSongs = null;
    /**
     * Position in queued of the song currently loaded.
     */
    private int index = 0;

    public YouTubeMusicPlayerViewManager(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
        // A single fragment is created per manager and reused for every view.
        playerFragment = new YouTubePlayerFragment();
    }

    @Override
    protected FrameLayout createViewInstance(ThemedReactContext reactContext) {
        FrameLayout view = new FrameLayout(reactContext);
        return view;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    public Map<String, Integer> getCommandsMap() {
        Map<String, Integer> map = MapBuilder.of();

        map.put("init", COMMAND_INIT);
        map.put("queueSongs", COMMAND_QUEUE_SONGS);
        map.put("skipToBeginning", COMMAND_SKIP_TO_BEGINNING);
        map.put("skipToPrevious", COMMAND_SKIP_TO_PREVIOUS);
        map.put("play", COMMAND_PLAY);
        map.put("pause", COMMAND_PAUSE);
        map.put("skipToNext", COMMAND_SKIP_TO_NEXT);
        map.put("closePlayer", COMMAND_CLOSE_PLAYER);
        map.put("fullscreen", COMMAND_FULLSCREEN);

        return map;
    }

    @Override
    public void receiveCommand(FrameLayout root, String commandId, ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        // The command id arrives as the decimal form of a number from getCommandsMap. A
        // non-numeric id throws NumberFormatException, and a number with no case is ignored.
        int command = Integer.parseInt(commandId);
        switch (command) {
            case COMMAND_INIT:
                // The first argument is the view's React tag.
                init(root, args.getInt(0));
                break;
            case COMMAND_QUEUE_SONGS:
                // A queue from JS always starts a fresh probe, with no unplayable indexes yet.
                isTestingPlaylist = false;
                notPlayableSongsIndexes.clear();
                queueSongs(Objects.requireNonNull(args.getArray(0)));
                break;
            case COMMAND_SKIP_TO_BEGINNING:
                skipToBeginning();
                break;
            case COMMAND_SKIP_TO_PREVIOUS:
                skipToPrevious();
                break;
            case COMMAND_PLAY:
                play();
                break;
            case COMMAND_PAUSE:
                pause();
                break;
            case COMMAND_SKIP_TO_NEXT:
                skipToNext();
                break;
            case COMMAND_CLOSE_PLAYER:
                closePlayer();
                break;
            case COMMAND_FULLSCREEN:
                fullscreen();
                break;
        }
    }


    @Override
    public Map getExportedCustomBubblingEventTypeConstants() {
        // Each event bubbles and reaches JS as the matching on... prop.
        return MapBuilder.builder()
                .put(
                        "stateChange",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onStateChange")
                        )
                )
                .put(
                        "playlistIndexChange",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onPlaylistIndexChange")
                        )
                )
                .put(
                        "playTimeChange",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onPlayTimeChange")
                        )
                )
                .put(
                        "songDataChange",
                        MapBuilder.of(
                                "phasedRegistrationNames",
                                MapBuilder.of("bubbled", "onSongDataChange")
                        )
                )
                .build();
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
        // A restored player is not adopted, so youTubePlayer stays null and every command skips
        // it.
        if (!wasRestored) {
            this.youTubePlayer = youTubePlayer;

            this.youTubePlayer.setPlayerStateChangeListener(this);
            this.youTubePlayer.setPlaybackEventListener(this);
            this.youTubePlayer.setOnFullscreenListener(this);

            this.youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);

            // Play-time events start only once a player exists.
            startTimer();

            // Plays a queue that arrived before the player was ready.
            if (!queueingDone) {
                loadIndexedSong();
                queueingDone = true;
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        if (errorReason.isUserRecoverableError()) {
            // Needs a current activity; requireNonNull throws without one. The dialog uses request
            // code 0.
            errorReason.getErrorDialog(Objects.requireNonNull(reactContext.getCurrentActivity()), 0).show();
        }
    }

    @Override
    public void onLoaded(String videoId) {
        // While probing, a successful load just moves on, or finishes the probe at the last index.
        // For example, with three songs where only index 1 errors: 0 loads, skip to 1, error marks
        // 1, skip to 2, which loads at the last index. queuePlayableSongs then requeues songs 0
        // and 2.
        if(isTestingPlaylist) {
            if(index < queued.size() - 1) {
                skipToNext();
            } else {
                queuePlayableSongs();
            }
        } else {
            // Outside probing, JS learns the index only when a video has loaded.
            fireIndexEvent();
        }
    }

    @Override
    public void onVideoEnded() {
        // At the last song nothing loads, so playback stops and no event fires.
        trySkipToNext();
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason errorReason) {
        // While probing, any error marks the song unplayable. During playback only the
        // NOT_PLAYABLE error is handled; other errors leave the index unchanged and fire no event.
        if(isTestingPlaylist || errorReason.toString().equals(NOT_PLAYABLE_ERROR)) {
            if(isTestingPlaylist) {
                notPlayableSongsIndexes.add(index);
                // Marking before skipping matters: when the last song fails, trySkipToNext returns
                // false and the filter runs with that index already excluded.
                boolean gotNext = trySkipToNext();
                if(!gotNext) queuePlayableSongs();
            } else {
                fireIndexEvent();
            }
        }
    }

    @Override
    public void onPlaying() {
        // Play and pause both emit stateChange, with "playing" or "paused".
        WritableMap event = Arguments.createMap();
        event.putString("playerState", "playing");
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(reactId, "stateChange", event);
    }

    @Override
    public void onPaused() {
        WritableMap event = Arguments.createMap();
        event.putString("playerState", "paused");
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(reactId, "stateChange", event);
    }

    /**
     * The interfaces require these callbacks; these events are ignored.
     */
    @Override
    public void onAdStarted() {}

    @Override
    public void onLoading() {}

    @Override
    public void onVideoStarted() {}

    @Override
    public void onStopped() {}

    @Override
    public void onBuffering(boolean isBuffering) {}

    @Override
    public void onSeekTo(int newPositionMillis) {}

    @Override
    public void onFullscreen(boolean isFullscreen) {
        // Fullscreen gets the full control set, and the embedded view returns to the minimal
        // style.
        if(isFullscreen) {
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.DEFAULT);
        } else {
            youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);
        }
    }

    @ReactProp(name = "apiKey")
    public void setApiKey(FrameLayout root, String apiKey) {
        // Each time the prop is set, the same fragment is initialized again; the result arrives
        // later in onInitializationSuccess or onInitializationFailure.
        playerFragment.initialize(apiKey, this);
    }

    private void init(FrameLayout root, int reactId) {
        if (!initDone) {
            this.reactId = reactId;
            // React tags double as view ids, so the container is looked up by the tag.
            setupLayoutHack(root.findViewById(reactId));

            FragmentManager fragmentManager =
                    Objects.requireNonNull(reactContext.getCurrentActivity()).getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this.reactId, playerFragment);
            // Putting the transaction on the back stack lets back navigation pop the fragment.
            transaction.addToBackStack(null);
            transaction.commit();
            initDone = true;
        }
    }

    private void queueSongs(ReadableArray inputSongs) {
        this.inputSongs = inputSongs;
        index = 0;
        // This toggles rather than sets. A queueSongs command from JS clears the flag first, so it
        // starts probing, and the call from queuePlayableSongs switches probing off, so the
        // filtered list plays normally.
        isTestingPlaylist = !isTestingPlaylist;

        List<String> list = new ArrayList<>();
        for (int i = 0; i < inputSongs.size(); i++) {
            // Every entry must be a map; only its "id" is used here.
            list.add(Objects.requireNonNull(inputSongs.getMap(i)).getString("id"));
        }
        queued = list;

        // Without a player, loading is deferred to onInitializationSuccess through queueingDone.
        if (youTubePlayer != null) {
            loadIndexedSong();
        } else {
            queueingDone = false;
        }
    }

    private void skipToBeginning() {
        // Restarts the current video rather than changing the index.
        if (youTubePlayer != null) youTubePlayer.seekToMillis(0);
    }

    private void skipToPrevious() {
        // At index 0 nothing happens.
        if (youTubePlayer != null && index > 0) {
            index--;
            loadIndexedSong();
        }
    }

    private void play() {
        if (youTubePlayer != null) youTubePlayer.play();
    }

    private void pause() {
        if (youTubePlayer != null) youTubePlayer.pause();
    }

    private void skipToNext() {
        // The JS command and the probe advance through the same path, so both respect the
        // last-index bound.
        if (youTubePlayer != null) trySkipToNext();
    }

    private void closePlayer() {
        // The timer is stopped before release so that it does not read a released player.
        stopTimer();
        if (youTubePlayer != null) youTubePlayer.release();
        // A released player cannot be used again; commands skip it until a new one is initialized.
        youTubePlayer = null;
    }

    private void fullscreen() {
        if (youTubePlayer != null) youTubePlayer.setFullscreen(true);
    }

    // Children added by the native fragment are not laid out by React, so lay them out every frame.
    private void setupLayoutHack(final ViewGroup view) {
        // The callback reposts itself, so it runs every frame from init onward; nothing in this
        // class cancels it, closePlayer included.
        Choreographer.getInstance().postFrameCallback(new Choreographer.FrameCallback() {
            @Override
            public void doFrame(long frameTimeNanos) {
                manuallyLayoutChildren(view);
                // Manual layout bypasses the normal pass, so global layout listeners in the tree
                // are notified explicitly.
                view.getViewTreeObserver().dispatchOnGlobalLayout();
                Choreographer.getInstance().postFrameCallback(this);
            }
        });
    }

    /**
     * Each child is measured to exactly the container's measured size and placed at its top-left.
     * A 1080x608 container gives each child 1080x608 at (0,0).
     */
    private void manuallyLayoutChildren(ViewGroup view) {
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            child.measure(
                    View.MeasureSpec.makeMeasureSpec(view.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(view.getMeasuredHeight(), View.MeasureSpec.EXACTLY)
            );
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    private void startTimer() {
        // The Handler binds to the looper of the thread that calls this, which is the
        // initialization callback's thread.
        timerHandler= new Handler();
        timerRunnable = new Runnable() {
            @Override
            public void run() {
                if (youTubePlayer != null) {
                    WritableMap event = Arguments.createMap();
                    // Reports whole seconds, truncated: 61800 ms is sent as 61. The tick repeats
                    // every 200 ms until stopTimer.
                    event.putInt("playbackTime", (int) (youTubePlayer.getCurrentTimeMillis() / 1000));
                    reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(reactId, "playTimeChange", event);
                }
                timerHandler.postDelayed(this, 200);
            }
        };

        // The first tick runs on the next pass of the looper, without waiting 200 ms.
        timerHandler.postDelayed(timerRunnable, 0);
    }

    private void stopTimer() {
        // The null check covers closePlayer arriving before any player was initialized.
        if (timerHandler != null) timerHandler.removeCallbacks(timerRunnable);
    }

    /**
     * Only durationInMillis, id and isrc are carried over from each song that was not marked. The
     * playback queue gets flat maps, and the UI copy wraps each map under "attributes".
     */
    private void queuePlayableSongs() {
        WritableArray queue = new WritableNativeArray();
        WritableArray queueForUI = new WritableNativeArray();

        for(int i=0; i<inputSongs.size(); i++) {
            if(!notPlayableSongsIndexes.contains(i)) {
                ReadableMap song = inputSongs.getMap(i);
                WritableMap songMap = new WritableNativeMap();

                songMap.putInt("durationInMillis", song.getInt("durationInMillis"));
                songMap.putString("id", song.getString("id"));
                songMap.putString("isrc", song.getString("isrc"));

                // Pushing a native map consumes it, so the playback queue gets a copy and the
                // original goes into the UI wrapper.
                queue.pushMap(songMap.copy());

                WritableMap queueForUISong = new WritableNativeMap();
                queueForUISong.putMap("attributes", songMap);
                queueForUI.pushMap(queueForUISong);
            }
        }
        // The indexes set still holds positions in inputSongs until the next queue from JS clears
        // it.
        queueSongs(queue);

        // JS receives the filtered list, which the indexes from later playlistIndexChange events
        // refer to.
        WritableMap event = Arguments.createMap();
        event.putArray("queue", queueForUI);
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(reactId, "songDataChange", event);
    }

    private void loadIndexedSong() {
        // youTubePlayer must be non-null. An empty queue, left when every song is unplayable, loads
        // nothing.
        if (index < queued.size()) youTubePlayer.loadVideo(queued.get(index));
    }

    private void fireIndexEvent() {
        // The index counts positions in queued, which after probing is the filtered list.
        WritableMap event = Arguments.createMap();
        event.putInt("index", index);
        reactContext.getJSModule(RCTEventEmitter.class).receiveEvent(reactId, "playlistIndexChange", event);
    }

    private boolean trySkipToNext() {
        // An empty queue gives size - 1 = -1, so this is false. With three songs at index 2 it is
        // also false, and the index is unchanged.
        boolean canSkip = index < queued.size() - 1;
        if(canSkip) {
            index++;
            loadIndexedSong();
        }
        return canSkip;
    }
}
