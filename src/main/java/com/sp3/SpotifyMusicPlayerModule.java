/*
 * Exposes a React Native module that logs the user in through the Spotify auth SDK, turns a list
 * of songs into playable tracks with Spotify Web API requests sent through Volley, and drives
 * playback through Spotify App Remote. A login stores an access token through the activity-result
 * listener, and every later web request sends that token as a bearer header. playSongByISRC first
 * looks up all songs that have an id in one request, then searches the rest by isrc and, failing
 * that, by title and artist. Once completedRequests reaches the list size, initSpotifyAppRemote
 * connects if needed and starts the queue. A player-state subscription and a 200 ms polling timer
 * then turn player changes into JS events and keep playback on the module's own list. setToken
 * must be called first, because the client id it stores is read by both the login and the App
 * Remote connection.
 */
package com.sp3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.spotify.android.appremote.api.ConnectionParams;
import com.spotify.android.appremote.api.Connector;
import com.spotify.android.appremote.api.SpotifyAppRemote;
import com.spotify.protocol.types.Repeat;
import com.spotify.protocol.types.Track;
import com.spotify.sdk.android.auth.AuthorizationClient;
import com.spotify.sdk.android.auth.AuthorizationRequest;
import com.spotify.sdk.android.auth.AuthorizationResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpotifyMusicPlayerModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  /**
   * Result codes handed to the askPermission success callback; getConstants exports them so JS can
   * compare against the same numbers.
   */
  private static final int
          ASK_PERMISSION_SUCCESS = 0,
          ASK_PERMISSION_CANCEL = 1,
          ASK_PERMISSION_IMPOSSIBLE = 2,
          ASK_PERMISSION_NO_APP = 3;

  /**
   * setCountryCode reports the premium result with the first code and any other product value with
   * the second.
   */
  private static final int SET_COUNTRY_CODE_PREMIUM = 0;
  private static final int SET_COUNTRY_CODE_NOT_PREMIUM = 1;

  /**
   * Task codes sent with the UPDATE_TOKEN event, so JS knows which call to repeat once it has a
   * fresh token.
   */
  private static final int UPDATE_TOKEN_DO_NOTHING = 0;
  private static final int UPDATE_TOKEN_PLAY_SONG_BY_ISRC = 1;

  /**
   * Passed to error callbacks whenever getCurrentActivity returns null.
   */
  private static final String NO_ACTIVITY_ERROR = "Activity doesn't exist";
  /**
   * Web API endpoints; each request to them sends accessToken as a bearer header.
   */
  private static final String
          CURRENT_USER_PROFILE_ENDPOINT = "https://api.spotify.com/v1/me",
          SEARCH_ENDPOINT = "https://api.spotify.com/v1/search",
          TRACK_ENDPOINT = "https://api.spotify.com/v1/tracks";

  /**
   * Request code for the login activity; onActivityResult ignores results that carry any other
   * code.
   */
  private static final int ASK_PERMISSION_REQUEST = 1;
  /**
   * Scopes are only requested by askPermission; askWeakPermission builds the login request without
   * them.
   */
  private static final String[] SCOPES = {
          "user-read-private",
          "app-remote-control"
  };

  /**
   * The store deep link is tried first, and the web link is used when no activity can handle the
   * deep link.
   */
  private static final String PLAY_STORE_DEEPLINK = "market://details";
  private static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/details";
  /**
   * Format string whose %s is filled with this app's package name in openUriAsReferrer.
   */
  private static final String REFERRER = "adjust_campaign=%s&adjust_tracker=ADJUST_TRACKER_TOKEN&utm_source=adjust_preinstall";
  private static final String SPOTIFY_PACKAGE_NAME = "com.spotify.music";

  private static final String MODULE_NAME = "SpotifyMusicPlayer";

  /**
   * Set in onConnected and null until the first connection succeeds; every player call goes
   * through it.
   */
  private SpotifyAppRemote spotifyAppRemote;
  /**
   * Static and set by the constructor; used to emit events and to create every Volley queue.
   */
  private static ReactContext reactContext;
  private static String redirectURI;
  /**
   * Null until setToken is called; it is passed to both the login request and the App Remote
   * connection parameters.
   */
  private String clientID;
  /**
   * Player-state events are handled only while this is true.
   */
  private boolean onFocus = true;
  /**
   * The two permission callbacks are held between launching the login and its result; the cancel
   * callback is held until unsafeQueueAndPlay finds an empty list.
   */
  private Callback
          askPermissionSuccessCallback,
          askPermissionErrorCallback,
          queueAndPlayCancelCallback,
          appLifecycleErrorCallback;
  /**
   * One slot per requested song, filled at the song's input index as lookups finish; slots still
   * null are removed just before playback starts.
   */
  private ArrayList<SpotifySong> songs;
  /**
   * The queue of the most recent playSongByISRC batch, kept so the next call can cancel and stop
   * it.
   */
  private RequestQueue songsQueue;
  /**
   * completedRequests counts resolved slots of the current batch; indexOfNowPlayingSong is the
   * position in songs that the module expects to be playing.
   */
  private int completedRequests = 0, indexOfNowPlayingSong;
  private Handler timerHandler;
  /**
   * precedentTrack is the uri last reported as NOW_PLAYING_ITEM, and accessToken is stored from a
   * successful login.
   */
  private String accessToken, precedentTrack;
  private Runnable timerRunnable;
  /**
   * queueInit turns true once the first song of a batch starts and gates both the timer and the
   * event handler; eventHandlingInit forces a full report on the first handled event;
   * precedentIsPaused is the last reported pause state.
   */
  private boolean queueInit = false, eventHandlingInit = false, precedentIsPaused;
  /**
   * justResumed is set by onHostResume and consumed by the next initSpotifyAppRemote;
   * justReconnected then skips the queue correction for one player event after that reconnection.
   */
  private boolean justResumed = false, justReconnected = false;
  /**
   * True while a play issued by the module is pending, so the event handler does not treat the
   * track change it causes as an unexpected one.
   */
  private boolean onAction = false;
  /**
   * -1 means the user's repeat mode has not been read yet; closePlayer restores whatever value was
   * captured.
   */
  private int startRepeatMode = -1;

  /**
   * Polls the player position about five times a second and emits it as PLAYBACK_TIME, but only
   * once a queue has started and while playback is not paused.
   */
  private void startTimer() {
    // A timer already running is stopped first, so only one runnable ever reposts itself.
    stopTimer();
    // A Handler built without a Looper posts to the calling thread's looper, so the runnable runs
    // on that thread.
    timerHandler = new Handler();
    timerRunnable = new Runnable() {
      @Override
      public void run() {
        if (spotifyAppRemote != null && spotifyAppRemote.isConnected()) {
          if (queueInit && !precedentIsPaused) {
            spotifyAppRemote.getPlayerApi().getPlayerState().setResultCallback(
                    playerState -> {
                      // The position is divided by 1000 and truncated, so 12345 becomes 12 and
                      // consecutive polls within the same second emit the same value.
                      int playbackTime = (int) (playerState.playbackPosition / 1000);

                      // A zero value is never emitted, so the very start of a track sends no time
                      // event.
                      if (playbackTime != 0) {
                        WritableMap params = Arguments.createMap();
                        params.putInt("playbackTime", playbackTime);

                        sendEvent(reactContext, "PLAYBACK_TIME", params);
                      }
                    });
          }
        }

        // The runnable reposts itself even while disconnected or idle, so polling picks up again
        // after a connection without another startTimer call.
        timerHandler.postDelayed(this, 200);
      }
    };
    // The first run happens on the next loop pass instead of after a 200 ms delay.
    timerHandler.postDelayed(timerRunnable, 0);
  }

  /**
   * Removes only the pending runnable; the handler is kept, so a later startTimer can replace it.
   */
  private void stopTimer() {
    if (timerHandler != null) {
      timerHandler.removeCallbacks(timerRunnable);
    }
  }

  /**
   * Registers both listeners so login results and host lifecycle changes reach this module, and
   * stores the context in the static field used by all events.
   */
  SpotifyMusicPlayerModule(ReactApplicationContext reactContext) {
    super(reactContext);
    reactContext.addActivityEventListener(activityEventListener);
    reactContext.addLifecycleEventListener(this);
    SpotifyMusicPlayerModule.redirectURI = reactContext.getString(R.string.com_spotify_sdk_redirect_scheme) + "://" + reactContext.getString(R.string.com_spotify_sdk_redirect_host);
    SpotifyMusicPlayerModule.reactContext = reactContext;
  }

  /**
   * Marking the resume lets the next connection set justReconnected, which suppresses one queue
   * correction.
   */
  @Override
  public void onHostResume() {
    justResumed = true;
    startTimer();
  }

  /**
   * Polling stops while the host is in the background and starts again in onHostResume.
   */
  @Override
  public void onHostPause() {
    stopTimer();
  }

  /**
   * A live connection is closed through closePlayer, which also stops the timer, pauses, restores
   * repeat mode and disconnects; errors then go to the callback set by
   * setAppLifecycleErrorCallback.
   */
  @Override
  public void onHostDestroy() {
    if (spotifyAppRemote != null && spotifyAppRemote.isConnected()) {
      closePlayer(appLifecycleErrorCallback);
    } else {
      stopTimer();
    }
  }

  /**
   * Emits through the device event emitter; JS subscribes by event name, and params may be null.
   */
  private void sendEvent(ReactContext reactContext, String eventName, WritableMap params) {
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }

  /**
   * Delivers the result of the login activity started by askPermission to the stored callbacks.
   */
  private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {
    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      // The result is handled only for the login request code and only while both callbacks are
      // still pending.
      if (requestCode == ASK_PERMISSION_REQUEST && askPermissionErrorCallback != null && askPermissionSuccessCallback != null) {
        // A cancelled login, such as the user backing out, carries no response; getResponse reads
        // it as EMPTY, which reports a cancel.
        if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
          final AuthorizationResponse response = AuthorizationClient.getResponse(resultCode, data);

          // A token result stores the token and reports success; an error result passes the SDK's
          // error text; any other type, including a cancel, reports ASK_PERMISSION_CANCEL through
          // the success callback.
          switch (response.getType()) {
            // Response was successful and contains auth token
            case TOKEN:
              accessToken = response.getAccessToken();
              askPermissionSuccessCallback.invoke(ASK_PERMISSION_SUCCESS);
              break;
            // Auth flow returned an error
            case ERROR:
              askPermissionErrorCallback.invoke(response.getError());
              break;
            // Most likely auth flow was cancelled
            default:
              askPermissionSuccessCallback.invoke(ASK_PERMISSION_CANCEL);
          }
        }

        // Every result clears the callbacks so they are not invoked twice.
        askPermissionErrorCallback = null;
        askPermissionSuccessCallback = null;
      }
    }
  };

  /**
   * Exposes the result and task codes to JS under the same names as the Java constants.
   */
  @Override
  public Map<String, Object> getConstants() {
    final Map<String, Object> constants = new HashMap<>();
    constants.put("ASK_PERMISSION_SUCCESS", ASK_PERMISSION_SUCCESS);
    constants.put("ASK_PERMISSION_CANCEL", ASK_PERMISSION_CANCEL);
    constants.put("ASK_PERMISSION_IMPOSSIBLE", ASK_PERMISSION_IMPOSSIBLE);
    constants.put("ASK_PERMISSION_NO_APP", ASK_PERMISSION_NO_APP);

    constants.put("SET_COUNTRY_CODE_PREMIUM", SET_COUNTRY_CODE_PREMIUM);
    constants.put("SET_COUNTRY_CODE_NOT_PREMIUM", SET_COUNTRY_CODE_NOT_PREMIUM);

    constants.put("UPDATE_TOKEN_DO_NOTHING", UPDATE_TOKEN_DO_NOTHING);
    constants.put("UPDATE_TOKEN_PLAY_SONG_BY_ISRC", UPDATE_TOKEN_PLAY_SONG_BY_ISRC);
    return constants;
  }

  /**
   * Variant that never emits UPDATE_TOKEN: with canUpdateToken false, even a 401 is reported
   * through errorCallback.
   */
  private void handleVolleyError(VolleyError error, final RequestQueue queue, final boolean cancelAll, Callback errorCallback) {
    handleVolleyError(error, queue, cancelAll, false, 0, null, errorCallback);
  }

  /**
   * Reads the body as {"error":{"status","message"}}; a 401 with canUpdateToken emits UPDATE_TOKEN
   * carrying task and params instead of calling errorCallback, another status reports the message,
   * and an unreadable body or a missing response reports error.toString(). The queue is stopped on
   * every path, so a request that fails ends its whole queue.
   */
  private void handleVolleyError(VolleyError error, final RequestQueue queue, final boolean cancelAll, final boolean canUpdateToken, int task, WritableArray params, Callback errorCallback) {
    if (error.networkResponse != null && error.networkResponse.data != null) {
      try {
        // The body bytes are decoded with the platform's default charset.
        String responseBody = new String(error.networkResponse.data);
        JSONObject errorJSON = new JSONObject(responseBody).getJSONObject("error");
        int status = errorJSON.getInt("status");

        if (canUpdateToken && status == 401) {
          WritableMap errorParams = Arguments.createMap();
          errorParams.putInt("task", task);
          errorParams.putArray("params", params);

          sendEvent(reactContext, "UPDATE_TOKEN", errorParams);
        } else {
          String message = errorJSON.getString("message");

          errorCallback.invoke(message);
        }
      } catch (Exception ex) {
        errorCallback.invoke(error.toString());
      }
    } else {
      errorCallback.invoke(error.toString());
    }

    // With cancelAll the filter matches every request, so sibling requests still waiting in the
    // queue are dropped as well.
    if (cancelAll) {
      queue.cancelAll(new RequestQueue.RequestFilter() {
        @Override
        public boolean apply(Request<?> request) {
          return true;
        }
      });
    }

    queue.stop();
  }

  /**
   * Reads the product field of the current user's profile; the exact value premium gives
   * SET_COUNTRY_CODE_PREMIUM and any other value gives SET_COUNTRY_CODE_NOT_PREMIUM. A missing
   * product field goes to errorCallback, and the queue is stopped after either result.
   */
  @ReactMethod
  public void setCountryCode(Callback errorCallback, Callback successCallback) {
    final RequestQueue queue = Volley.newRequestQueue(reactContext);

    final JsonObjectRequest spotifyRequest = new JsonObjectRequest
            (Request.Method.GET, CURRENT_USER_PROFILE_ENDPOINT, null, new Response.Listener<JSONObject>() {
              @Override
              public void onResponse(JSONObject response) {
                try {
                  String product = response.getString("product");
                  if (product.equals("premium")) {
                    successCallback.invoke(SET_COUNTRY_CODE_PREMIUM);
                  } else {
                    successCallback.invoke(SET_COUNTRY_CODE_NOT_PREMIUM);
                  }
                } catch (Exception ex) {
                  errorCallback.invoke(ex.getMessage());
                } finally {
                  queue.stop();
                }
              }
            }, new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                handleVolleyError(error, queue, false, errorCallback);
              }
            }) {

      // The header is built each time the request is sent, so it uses whatever accessToken holds
      // at that moment.
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
      }
    };
    queue.add(spotifyRequest);
  }

  /**
   * Full login, which requests SCOPES.
   */
  @ReactMethod
  public void askPermission(Callback errorCallback, Callback successCallback) {
    askPermission(errorCallback, successCallback, true);
  }

  /**
   * Same login flow as askPermission, but without requesting any scopes.
   */
  @ReactMethod
  public void askWeakPermission(Callback errorCallback, Callback successCallback) {
    askPermission(errorCallback, successCallback, false);
  }

  /**
   * With no activity the error callback gets NO_ACTIVITY_ERROR; without the Spotify app installed,
   * the success callback gets ASK_PERMISSION_NO_APP; otherwise the login activity is launched and
   * the outcome arrives later in activityEventListener.
   */
  private void askPermission(Callback errorCallback, Callback successCallback, boolean scopes) {
    Activity currentActivity = getCurrentActivity();

    if (currentActivity != null) {
      if (!SpotifyAppRemote.isSpotifyInstalled(reactContext)) {
        successCallback.invoke(ASK_PERMISSION_NO_APP);
      } else {
        // Stored before launching so that onActivityResult finds them; a second call before a
        // result replaces the first pair.
        askPermissionSuccessCallback = successCallback;
        askPermissionErrorCallback = errorCallback;

        try {
          AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(clientID, AuthorizationResponse.Type.TOKEN, redirectURI);

          if (scopes) {
            builder.setScopes(SCOPES);
          }

          AuthorizationRequest request = builder.build();
          currentActivity.startActivityForResult(AuthorizationClient.createLoginActivityIntent(currentActivity, request), ASK_PERMISSION_REQUEST);
        } catch (Exception ex) {
          // Failures while building or launching the login request go to the error callback, and
          // the stored callbacks stay set.
          errorCallback.invoke(ex.getMessage());
        }
      }
    } else {
      errorCallback.invoke(NO_ACTIVITY_ERROR);
    }
  }

  /**
   * Expects a connected spotifyAppRemote, so it is only called as the next step of
   * initSpotifyAppRemote. Null slots are removed first: four requested songs with slot 2
   * unresolved leave three songs, and the later ones shift down one index. An empty result calls
   * the cancel callback once and clears it.
   */
  private void unsafeQueueAndPlay() {
    songs.removeAll(Arrays.asList((Object) null));

    if (songs.size() == 0) {
      if (queueAndPlayCancelCallback != null) {
        queueAndPlayCancelCallback.invoke();
        queueAndPlayCancelCallback = null;
      }
    } else {
      WritableMap queueParams = Arguments.createMap();
      WritableArray songsArray = new WritableNativeArray();
      for (int i = 0; i < songs.size(); i++) {
        songsArray.pushMap(songs.get(i).getWritableMap());
      }
      queueParams.putArray("queue", songsArray);
      // SONG_DATA carries the compacted list, so the index later sent with NOW_PLAYING_ITEM refers
      // to positions in this array.
      sendEvent(reactContext, "SONG_DATA", queueParams);

      // Playback always starts from the first resolved song.
      indexOfNowPlayingSong = 0;

      // Queue the second song before starting playback of the first one
      if (songs.size() > 1) {
        spotifyAppRemote.getPlayerApi().queue(songs.get(1).uri);
      }

      // Once the play call returns, PLAYBACK_STATE playing is sent and queueInit turns true, which
      // enables the event handler and the timer.
      spotifyAppRemote.getPlayerApi().play(songs.get(0).uri).
              setResultCallback(empty -> {
                WritableMap params = Arguments.createMap();
                params.putString("playerState", "playing");
                sendEvent(reactContext, "PLAYBACK_STATE", params);

                precedentIsPaused = false;
                queueInit = true;
              });
    }
  }

  /**
   * Subscribes to player state. Each event reports pause changes as PLAYBACK_STATE and track
   * changes as NOW_PLAYING_ITEM, and steers playback back onto the module's list when another
   * track is heard. Errors, both from subscribing and from inside an event, go to errorCallback.
   */
  private void initSpotifyEventHandler(Callback errorCallback) {
    try {
      spotifyAppRemote.getPlayerApi().subscribeToPlayerState().setEventCallback(playerState -> {
        // Events are ignored until a batch has started playing, including all events from before
        // the first play result.
        if (onFocus && queueInit) {
          try {
            boolean isPaused = playerState.isPaused;
            Track track = playerState.track;

            // The first handled event always reports its state; later events report only when the
            // pause state differs from the last one sent.
            if (!eventHandlingInit || precedentIsPaused != isPaused) {
              WritableMap params = Arguments.createMap();

              if (isPaused) {
                params.putString("playerState", "paused");
                precedentIsPaused = true;
              } else {
                params.putString("playerState", "playing");
                precedentIsPaused = false;
              }

              sendEvent(reactContext, "PLAYBACK_STATE", params);
            }

            if (track != null) {
              // The index is found by matching uris in songs; a uri not in the list sends nothing
              // and leaves precedentTrack unchanged, so it is checked again on the next event.
              if (!eventHandlingInit || !Objects.equals(precedentTrack, track.uri)) {
                // New or initial song is playing
                for (int i = 0; i < songs.size(); i++) {
                  if (songs.get(i).uri.equals(track.uri)) {
                    WritableMap params = Arguments.createMap();
                    params.putInt("index", i);

                    sendEvent(reactContext, "NOW_PLAYING_ITEM", params);

                    precedentTrack = track.uri;
                    break;
                  }
                }
              }

              // A track other than the expected one, with no reconnect in progress and no play by
              // the module pending, means the queued track started or something else is playing.
              // With songs A, B, C at index 0 and B reported, the index becomes 1, C is queued and
              // B is played explicitly. At the last song the same track is played again and then
              // paused, so playback stops at the end of the list.
              if (!justReconnected && !songs.get(indexOfNowPlayingSong).uri.equals(track.uri) && !onAction) {
                // Spotify is playing a track other than the expected one
                if (indexOfNowPlayingSong + 1 < songs.size()) {
                  // There is a next song in queue
                  // Next song plays
                  onAction = true;
                  indexOfNowPlayingSong++;
                  if (indexOfNowPlayingSong + 1 < songs.size()) {
                    spotifyAppRemote.getPlayerApi().queue(songs.get(indexOfNowPlayingSong + 1).uri);
                  }
                  spotifyAppRemote.getPlayerApi().play(songs.get(indexOfNowPlayingSong).uri).setResultCallback(empty -> {
                    onAction = false;
                  });
                } else {
                  // Current song is the last one in queue
                  onAction = true;
                  spotifyAppRemote.getPlayerApi().play(songs.get(indexOfNowPlayingSong).uri).setResultCallback(empty -> {
                    spotifyAppRemote.getPlayerApi().pause();
                    onAction = false;
                  });
                }
              }
            }

            // Cleared only after a full event is processed; an exception leaves eventHandlingInit
            // unchanged, so the next event still does the full report.
            eventHandlingInit = true;
            justReconnected = false;
          } catch (Exception ex) {
            ex.printStackTrace();
            errorCallback.invoke(ex.getMessage());
          }
        }
      });
    } catch (Exception ex) {
      errorCallback.invoke(ex.getMessage());
    }
  }

  /**
   * Runs next at once when already connected; otherwise it connects without showing the auth view
   * and runs next from onConnected. Every failure, whether thrown by next, while starting the
   * connection or reported through onFailure, goes to errorCallback. Each new connection also
   * subscribes the event handler again and restarts the timer.
   */
  private <T> void initSpotifyAppRemote(Callable<T> next, Callback errorCallback) {
    if (spotifyAppRemote != null && spotifyAppRemote.isConnected()) {
      try {
        next.call();
      } catch (Exception ex) {
        errorCallback.invoke(ex.getMessage());
      }
    } else {
      // Read now, since the flag is cleared below before onConnected runs.
      final boolean resumed = justResumed;
      try {
        ConnectionParams connectionParams =
                new ConnectionParams.Builder(clientID)
                        .setRedirectUri(redirectURI)
                        .showAuthView(false)
                        .build();
        SpotifyAppRemote.connect(getCurrentActivity().getApplicationContext(), connectionParams,
                new Connector.ConnectionListener() {

                  @Override
                  public void onConnected(SpotifyAppRemote spotifyAppRemote) {
                    // The new remote replaces the field before anything else uses it, so the event
                    // handler and next see the live connection.
                    SpotifyMusicPlayerModule.this.spotifyAppRemote = spotifyAppRemote;
                    try {
                      // A connection made right after onHostResume marks the next player event to
                      // skip the queue correction.
                      if (resumed) {
                        justReconnected = true;
                      }

                      // Only a connection made while startRepeatMode is -1 reads it, so later
                      // reconnects do not overwrite the value captured first.
                      if (startRepeatMode == -1) {
                        spotifyAppRemote.getPlayerApi().getPlayerState().setResultCallback(
                                playerState -> {
                                  startRepeatMode = playerState.playbackOptions.repeatMode;
                                });
                      }
                      // Repeat stays off while the module drives playback; closePlayer sets it
                      // back to startRepeatMode.
                      spotifyAppRemote.getPlayerApi().setRepeat(Repeat.OFF);
                      initSpotifyEventHandler(errorCallback);
                      // A new handler and runnable replace the ones from before, which
                      // startTimer stops.
                      startTimer();
                      next.call();
                    } catch (Exception ex) {
                      errorCallback.invoke(ex.getMessage());
                    }
                  }

                  @Override
                  public void onFailure(Throwable error) {
                    errorCallback.invoke(error.toString());
                  }
                });
      } catch (Exception ex) {
        errorCallback.invoke(ex.getMessage());
      }
    }

    // Cleared on every call, whether or not a connection was started.
    justResumed = false;
  }

  /**
   * Returns the first item flagged as playable from which a SpotifySong can be built, or null if
   * none qualifies. An item with no is_playable field throws JSONException to the caller, while an
   * item that fails inside the SpotifySong constructor is skipped.
   */
  private SpotifySong searchForSong(String isrc, JSONArray jsonArrayToSearch) throws JSONException {
    for (int i = 0; i < jsonArrayToSearch.length(); i++) {
      JSONObject track = jsonArrayToSearch.getJSONObject(i);

      if (track.getBoolean("is_playable")) {
        try {
          return new SpotifySong(isrc, track);
        } catch (JSONException ex) {
          // Skip tracks that can't be parsed
        }
      }
    }

    return null;
  }

  /**
   * Rebuilds the isrc, title and artist of every input song into a single nested array, so a 401
   * can be answered by JS calling playSongByISRC again with that list. It passes cancelAll, so the
   * other lookups of the batch are dropped and the queue is stopped.
   */
  private void handleSearchError(VolleyError error, final RequestQueue queue, ReadableArray songs, Callback errorCallback) {
    WritableArray params = Arguments.createArray();
    WritableArray songsArray = Arguments.createArray();
    for (int i = 0; i < songs.size(); i++) {
      ReadableMap song = songs.getMap(i);

      WritableMap songData = Arguments.createMap();
      songData.putString("isrc", song.getString("isrc"));
      songData.putString("title", song.getString("title"));
      songData.putString("artist", song.getString("artist"));
      songsArray.pushMap(songData);
    }
    params.pushArray(songsArray);

    // The params rebuild the isrc/title/artist list that playSongByISRC needs for a retry.
    handleVolleyError(error, queue, true, true, UPDATE_TOKEN_PLAY_SONG_BY_ISRC, params, errorCallback);
  }

  /**
   * Handles the batch track lookup, whose tracks array holds one entry per requested id. Each
   * playable entry whose uri equals an input id is stored at that id's index, and
   * completedRequests goes up. Otherwise the entry counts as unmatched. When every song is
   * resolved, playback starts. When matched plus unmatched entries cover every id in songIdsMap,
   * the remaining null slots go to isrc search. Example: three songs, two with ids, both playable:
   * the count reaches 2, which equals the map size, so song three is searched by isrc.
   */
  private void parseKnownSearchResult(JSONObject response, final RequestQueue queue, final int songsSize, ReadableArray songs, Map<String, Integer> songIdsMap, Callback errorCallback) {
    try {
      JSONArray jsonArray = response.getJSONArray("tracks");
      int numOfUnmatchedSongs = 0;
      for (int i = 0; i < jsonArray.length(); i++) {
        // Ids Spotify does not know come back as null, and they are counted as unmatched.
        JSONObject track = jsonArray.optJSONObject(i);
        boolean matched = false;

        // Non-playable entries are not stored, so their songs fall back to the isrc search.
        if (track != null && track.optBoolean("is_playable")) {
          try {
            String trackUri = track.getString("uri");

            for (int j = 0; j < songsSize; j++) {
              ReadableMap song = songs.getMap(j);

              String songId = song.getString("id");
              String isrc = song.getString("isrc");

              // The same rule as in playSongByISRC decides whether an input id takes part, and the
              // part after the first 14 characters is the key into songIdsMap.
              if (songId != null && songId.length() > 14) {
                if (songIdsMap.containsKey(songId.substring(14)) && songId.equals(trackUri)) {
                  int index = songIdsMap.get(songId.substring(14));
                  SpotifySong currentSong = new SpotifySong(isrc, track);
                  this.songs.set(index, currentSong);

                  matched = true;
                  completedRequests++;

                  // Every song resolved from the batch lookup alone, so no search is needed and
                  // the queue can start.
                  if (completedRequests == songsSize) {
                    queue.stop();
                    initSpotifyAppRemote(new Callable<Void>() {
                      @Override
                      public Void call() {
                        unsafeQueueAndPlay();

                        return null;
                      }
                    }, errorCallback);
                  } else if (completedRequests + numOfUnmatchedSongs == songIdsMap.size()) {
                    handleUnknownPlaySongByISRC(queue, songsSize, songs, errorCallback);
                  }

                  break;
                }
              }
            }
          } catch (JSONException ex) {
            // Track couldn't be parsed, it is counted as unmatched
          }
        }

        if (!matched) {
          numOfUnmatchedSongs++;

          if (completedRequests + numOfUnmatchedSongs == songIdsMap.size()) {
            handleUnknownPlaySongByISRC(queue, songsSize, songs, errorCallback);
          }
        }
      }
    } catch (Exception ex) {
    }
  }

  /**
   * Handles the isrc search for slot i. A hit is stored and counted, since the early return passes
   * through the outer finally. A miss issues a title and artist search whose response always
   * counts the slot as completed, found or not, so an unresolved song never blocks the batch and
   * is later removed as null. Example: two searched songs, the first found by isrc (count 1) and
   * the second by neither search (count 2), so playback starts with one song.
   */
  private void parseUnknownSearchResult(JSONObject response, final RequestQueue queue, final int songsSize, final ReadableArray songs, final int i, Callback errorCallback) {
    ReadableMap song = songs.getMap(i);
    final String isrc = song.getString("isrc");
    final String title = song.getString("title");
    final String artist = song.getString("artist");

    SpotifySong searchedSong = null;
    try {
      try {
        searchedSong = searchForSong(isrc, response.getJSONObject("tracks").getJSONArray("items"));
        if (searchedSong != null) {
          this.songs.set(i, searchedSong);
          return;
        }
      } catch (Exception ex) {
        return;
      }

      // The query text is title, a space, artist: and the artist, URL-encoded as UTF-8.
      String encodedString =
              URLEncoder.encode(title + " artist:" + artist,
                      StandardCharsets.UTF_8.toString());
      String endpoint = String.format("%s?market=from_token&type=track&q=%s", SEARCH_ENDPOINT, encodedString);

      JsonObjectRequest searchRequest = new JsonObjectRequest
              (Request.Method.GET, endpoint, null, new Response.Listener<JSONObject>() {
                @Override
                @SuppressWarnings("ConstantConditions")
                public void onResponse(JSONObject response) {
                  try {
                    JSONArray array = response.getJSONObject("tracks").getJSONArray("items");
                    SpotifySong searchedSong = searchForSong(isrc, array);
                    if (searchedSong != null) {
                      SpotifyMusicPlayerModule.this.songs.set(i, searchedSong);
                    }
                  } catch (Exception ex) {
                  } finally {
                    // Counted in finally, so a failed or empty title search still completes its
                    // slot.
                    completedRequests++;
                    if (completedRequests == songsSize) {
                      queue.stop();
                      Callable next = new Callable<Void>() {
                        @Override
                        public Void call() {
                          unsafeQueueAndPlay();

                          return null;
                        }
                      };
                      initSpotifyAppRemote(next, errorCallback);
                    }
                  }
                }
              }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  handleSearchError(error, queue, songs, errorCallback);
                }
              }) {

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
          HashMap<String, String> headers = new HashMap<>();
          headers.put("Authorization", "Bearer " + accessToken);
          return headers;
        }
      };

      queue.add(searchRequest);
    } catch (Exception ex) {
      errorCallback.invoke(ex.getMessage());
    } finally {
      // Reached after the early return on an isrc hit, which is the only path where this block
      // adds to the count.
      if (searchedSong != null) {
        completedRequests++;
      }
      if (completedRequests == songsSize) {
        queue.stop();
        initSpotifyAppRemote(new Callable<Void>() {
          @Override
          public Void call() {
            unsafeQueueAndPlay();

            return null;
          }
        }, errorCallback);
      }
    }
  }

  /**
   * Each input map supplies id, isrc, title and artist. Any batch still in flight is cancelled,
   * the slots are reset, and then the known ids are fetched in one request, or the isrc searches
   * start at once when no id qualifies. queueInit is cleared so events and timer ticks stay quiet
   * until the new batch starts.
   */
  @ReactMethod
  public void playSongByISRC(ReadableArray songs, Callback errorCallback, Callback queueAndPlayCancelCallback) {
    queueInit = false;
    this.queueAndPlayCancelCallback = queueAndPlayCancelCallback;

    // A batch still in flight is cancelled, so its responses cannot fill the new list or counter.
    if (songsQueue != null) {
      songsQueue.cancelAll(request -> true);
      songsQueue.stop();
    }
    final RequestQueue queue = Volley.newRequestQueue(reactContext);
    songsQueue = queue;
    final int songsSize = songs.size();

    // A list of songsSize nulls, so that set(index) works for any slot in any order of responses.
    this.songs = new ArrayList<>(Arrays.asList(new SpotifySong[songsSize]));

    completedRequests = 0;

    // Maps each id's part after its first 14 characters to its input index, and joins those parts
    // with commas; ids "x" and "y" give "x,y". Ids that are null or 14 characters or shorter are
    // skipped and left to the isrc search.
    Map<String, Integer> songIdsMap = new HashMap<>();
    String unmatchedIds = "";
    for (int i = 0; i < songsSize; i++) {
      ReadableMap spotifySong = songs.getMap(i);
      String id = spotifySong.getString("id");

      if (id != null && id.length() > 14) {
        String songId = id.substring(14);
        songIdsMap.put(songId, i);
        if (!unmatchedIds.equals("")) {
          unmatchedIds += "," + songId;
        } else {
          unmatchedIds = songId;
        }
      }
    }

    // The joined ids are turned into the full request URL in place, reusing the same variable.
    if (!unmatchedIds.equals("")) {
      unmatchedIds = TRACK_ENDPOINT + "?market=from_token&ids=" + unmatchedIds;
      final JsonObjectRequest spotifyRequest = new JsonObjectRequest
              (Request.Method.GET, unmatchedIds, null, new Response.Listener<JSONObject>() {
                @Override
                @SuppressWarnings("ConstantConditions")
                public void onResponse(JSONObject response) {
                  parseKnownSearchResult(response, queue, songsSize, songs, songIdsMap, errorCallback);
                }
              }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  handleSearchError(error, queue, songs, errorCallback);
                }
              }) {

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
          HashMap<String, String> headers = new HashMap<>();
          headers.put("Authorization", "Bearer " + accessToken);
          return headers;
        }
      };
      queue.add(spotifyRequest);
    } else {
      // With no usable id, every slot is still null, so one isrc search is sent per song.
      handleUnknownPlaySongByISRC(queue, songsSize, songs, errorCallback);
    }
  }

  /**
   * Sends one isrc search for each slot still null, all on the batch queue; each response is
   * handled on its own by parseUnknownSearchResult, and any error goes to handleSearchError.
   */
  private void handleUnknownPlaySongByISRC(final RequestQueue queue, final int songsSize, final ReadableArray songs, Callback errorCallback) {
    for (int i = 0; i < songsSize; i++) {
      if (this.songs.get(i) == null) {
        ReadableMap song = songs.getMap(i);
        final String isrc = song.getString("isrc");
        String endpoint = String.format("%s?market=from_token&type=track&q=isrc:%s", SEARCH_ENDPOINT, isrc);

        final int index = i;
        final JsonObjectRequest searchRequest = new JsonObjectRequest
                (Request.Method.GET, endpoint, null, new Response.Listener<JSONObject>() {
                  @Override
                  public void onResponse(JSONObject response) {
                    parseUnknownSearchResult(response, queue, songsSize, songs, index, errorCallback);
                  }
                }, new Response.ErrorListener() {
                  @Override
                  public void onErrorResponse(VolleyError error) {
                    handleSearchError(error, queue, songs, errorCallback);
                  }
                }) {

          @Override
          public Map<String, String> getHeaders() throws AuthFailureError {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Authorization", "Bearer " + accessToken);
            return headers;
          }
        };

        queue.add(searchRequest);
      }
    }
  }

  /**
   * Like the other unsafe helpers, this needs a connected remote and is only run as the next step
   * of initSpotifyAppRemote.
   */
  private void unsafePlay() {
    spotifyAppRemote.getPlayerApi().resume();
  }

  /**
   * Resumes the player, connecting first if there is no live connection.
   */
  @ReactMethod
  public void play(Callback errorCallback) {
    // Each public control wraps its helper in a Callable, so a call made while disconnected
    // connects first and then acts.
    Callable next = new Callable<Void>() {
      @Override
      public Void call() {
        unsafePlay();

        return null;
      }
    };
    initSpotifyAppRemote(next, errorCallback);
  }

  private void unsafePause() {
    spotifyAppRemote.getPlayerApi().pause();
  }

  @ReactMethod
  public void pause(Callback errorCallback) {
    Callable next = new Callable<Void>() {
      @Override
      public Void call() {
        unsafePause();

        return null;
      }
    };
    initSpotifyAppRemote(next, errorCallback);
  }

  /**
   * Does nothing on the last song. Example: three songs at index 1: the index becomes 2, nothing
   * more is queued, and song 2 is played. onAction keeps the event handler from correcting this
   * jump.
   */
  private void unsafeSkipToNext() {
    if (indexOfNowPlayingSong + 1 < songs.size()) {
      onAction = true;
      indexOfNowPlayingSong++;
      if (indexOfNowPlayingSong + 1 < songs.size()) {
        spotifyAppRemote.getPlayerApi().queue(songs.get(indexOfNowPlayingSong + 1).uri);
      }
      spotifyAppRemote.getPlayerApi().play(songs.get(indexOfNowPlayingSong).uri).setResultCallback(
              empty -> {
                onAction = false;
              });
    }
  }

  @ReactMethod
  public void skipToNext(Callback errorCallback) {
    Callable next = new Callable<Void>() {
      @Override
      public Void call() {
        unsafeSkipToNext();

        return null;
      }
    };
    initSpotifyAppRemote(next, errorCallback);
  }

  /**
   * Does nothing at index 0. Example: going from index 2 to 1, songs[2] is queued again and
   * songs[1] is played, so the next natural advance lands back on the song that was left.
   */
  private void unsafeSkipToPrevious() {
    if (indexOfNowPlayingSong > 0) {
      onAction = true;
      indexOfNowPlayingSong--;
      spotifyAppRemote.getPlayerApi().queue(songs.get(indexOfNowPlayingSong + 1).uri);
      spotifyAppRemote.getPlayerApi().play(songs.get(indexOfNowPlayingSong).uri).setResultCallback(
              empty -> {
                onAction = false;
              });
    }
  }

  @ReactMethod
  public void skipToPrevious(Callback errorCallback) {
    Callable next = new Callable<Void>() {
      @Override
      public Void call() {
        unsafeSkipToPrevious();

        return null;
      }
    };
    initSpotifyAppRemote(next, errorCallback);
  }

  /**
   * Restarts the current track from the beginning; the index and the queue stay unchanged.
   */
  private void unsafeSkipToBeginning() {
    spotifyAppRemote.getPlayerApi().seekTo(0);
  }

  @ReactMethod
  public void skipToBeginning(Callback errorCallback) {
    Callable next = new Callable<Void>() {
      @Override
      public Void call() {
        unsafeSkipToBeginning();

        return null;
      }
    };
    initSpotifyAppRemote(next, errorCallback);
  }

  /**
   * Stops the timer, then chains pause, restoring the captured repeat mode, and disconnecting,
   * each step starting only after the previous one returns. When not connected, it first connects
   * and then closes.
   */
  @ReactMethod
  public void closePlayer(Callback errorCallback) {
    Callable next = new Callable<Void>() {
      @Override
      public Void call() {
        stopTimer();

        spotifyAppRemote.getPlayerApi().pause().setResultCallback(
                empty -> {
                  spotifyAppRemote.getPlayerApi().
                          setRepeat(startRepeatMode).
                          setResultCallback(
                                  empty1 -> {
                                    SpotifyAppRemote.disconnect(spotifyAppRemote);
                                  });
                });

        return null;
      }
    };
    initSpotifyAppRemote(next, errorCallback);
  }

  /**
   * Clears the cookies kept by the auth SDK's web login.
   */
  @ReactMethod
  public void clearCache() {
    AuthorizationClient.clearCookies(reactContext);
  }

  /**
   * Resolves a song to a Spotify uri. An id longer than 14 characters is looked up directly, and a
   * playable result is returned. A non-playable result, an invalid-id error or a missing id falls
   * back to an isrc search and then to a title and artist search. Any other lookup error goes to
   * errorCallback.
   */
  @ReactMethod
  public void getSongLink(final ReadableMap song, Callback errorCallback, Callback successCallback) {
    final RequestQueue queue = Volley.newRequestQueue(reactContext);

    String songId = song.getString("id");
    if (songId != null && songId.length() > 14) {
      songId = TRACK_ENDPOINT + "/" + songId.substring(14) + "?market=from_token";

      JsonObjectRequest spotifyRequest = new JsonObjectRequest
              (Request.Method.GET, songId, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                  String uri = null;
                  try {
                    boolean isPlayable = response.getBoolean("is_playable");
                    if (isPlayable) {
                      uri = response.getString("uri");
                    }
                  } catch (Exception ex) {
                    // Unexpected response, uri stays null
                  }

                  // The queue is stopped only here on success; the fallbacks keep using the same
                  // queue and stop it themselves.
                  if (uri != null) {
                    queue.stop();
                    successCallback.invoke(uri);
                  } else {
                    // Use backup approach to return song's link
                    handleUnknownGetSongLink(queue, song, errorCallback, successCallback);
                  }
                }
              }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  String message = null;
                  // Only a 400 body is parsed, so other statuses never match the invalid id
                  // message and are reported as errors.
                  if (error.networkResponse != null && error.networkResponse.statusCode == 400) {
                    try {
                      String responseBody = new String(error.networkResponse.data);
                      JSONObject errorJSON = new JSONObject(responseBody).getJSONObject("error");
                      message = errorJSON.getString("message");
                    } catch (Exception ex) {
                      // Unexpected error format, message stays null
                    }
                  }

                  if ("invalid id".equals(message)) {
                    // Api returned "invalid id" for the song
                    // Use backup approach to return song's link
                    handleUnknownGetSongLink(queue, song, errorCallback, successCallback);
                  } else {
                    handleVolleyError(error, queue, true, errorCallback);
                  }
                }
              }) {

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
          HashMap<String, String> headers = new HashMap<>();
          headers.put("Authorization", "Bearer " + accessToken);
          return headers;
        }
      };

      queue.add(spotifyRequest);
    } else {
      handleUnknownGetSongLink(queue, song, errorCallback, successCallback);
    }
  }

  /**
   * Searches by isrc on the shared queue; a hit returns its uri, a miss moves on to the title and
   * artist search, and a request error cancels the queue and is reported.
   */
  private void handleUnknownGetSongLink(final RequestQueue queue, final ReadableMap song, final Callback errorCallback, final Callback successCallback) {
    final String isrc = song.getString("isrc");
    String endpoint = String.format("%s?market=from_token&type=track&q=isrc:%s", SEARCH_ENDPOINT, isrc);

    final JsonObjectRequest searchRequest = new JsonObjectRequest
            (Request.Method.GET, endpoint, null, new Response.Listener<JSONObject>() {
              @Override
              @SuppressWarnings("ConstantConditions")
              public void onResponse(JSONObject response) {
                String uri = null;
                try {
                  JSONArray array = response.getJSONObject("tracks").getJSONArray("items");

                  SpotifySong searchedSong = searchForSong(isrc, array);
                  if (searchedSong != null) {
                    uri = searchedSong.uri;
                  }
                } catch (Exception ex) {
                }

                if (uri != null) {
                  queue.stop();
                  successCallback.invoke(uri);
                } else {
                  // Nothing found by isrc, search by title and artist
                  handleFallbackGetSongLink(queue, song, errorCallback, successCallback);
                }
              }
            }, new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                handleVolleyError(error, queue, true, errorCallback);
              }
            }) {

      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        return headers;
      }
    };

    queue.add(searchRequest);
  }

  /**
   * Last step of getSongLink: searches by title and artist and, after stopping the queue, always
   * calls successCallback, passing null when nothing matched, so JS must handle a null uri.
   */
  private void handleFallbackGetSongLink(final RequestQueue queue, final ReadableMap song, final Callback errorCallback, final Callback successCallback) {
    final String isrc = song.getString("isrc");
    final String title = song.getString("title");
    final String artist = song.getString("artist");

    try {
      // The query has the same form as the fallback in parseUnknownSearchResult.
      String encodedString =
              URLEncoder.encode(title + " artist:" + artist,
                      StandardCharsets.UTF_8.toString());
      String endpoint = String.format("%s?market=from_token&type=track&q=%s", SEARCH_ENDPOINT, encodedString);

      JsonObjectRequest searchRequest = new JsonObjectRequest
              (Request.Method.GET, endpoint, null, new Response.Listener<JSONObject>() {
                @Override
                @SuppressWarnings("ConstantConditions")
                public void onResponse(JSONObject response) {
                  String uri = null;
                  try {
                    JSONArray array = response.getJSONObject("tracks").getJSONArray("items");
                    SpotifySong searchedSong = searchForSong(isrc, array);
                    if (searchedSong != null) {
                      uri = searchedSong.uri;
                    }
                  } catch (Exception ex) {
                    // Unexpected response, uri stays null
                  } finally {
                    queue.stop();
                    successCallback.invoke(uri);
                  }
                }
              }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                  handleVolleyError(error, queue, true, errorCallback);
                }
              }) {

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
          HashMap<String, String> headers = new HashMap<>();
          headers.put("Authorization", "Bearer " + accessToken);
          return headers;
        }
      };

      queue.add(searchRequest);
    } catch (Exception ex) {
      errorCallback.invoke(ex.getMessage());
    }
  }

  /**
   * Opens the uri in whatever app handles it; the callback gets no argument on success and the
   * exception message when no activity can handle the uri.
   */
  @ReactMethod
  public void openSongLink(String uri, Callback callback) {
    Activity currentActivity = getCurrentActivity();
    if (currentActivity != null) {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(uri));
      // The referrer extra names this app as the source of the view intent.
      intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://" + reactContext.getPackageName()));
      try {
        currentActivity.startActivity(intent);
        callback.invoke();
      } catch (ActivityNotFoundException ex) {
        callback.invoke(ex.getMessage());
      }
    } else {
      callback.invoke(NO_ACTIVITY_ERROR);
    }
  }

  /**
   * Appends the Spotify package as id and the formatted referrer to the given store uri, then
   * opens it; an ActivityNotFoundException goes to the caller so it can try the next uri.
   */
  private void openUriAsReferrer(Uri uri, Activity currentActivity) throws ActivityNotFoundException {
    currentActivity.startActivity(
            new Intent(Intent.ACTION_VIEW,
                    uri.buildUpon()
                            .appendQueryParameter("id", SPOTIFY_PACKAGE_NAME)
                            .appendQueryParameter("referrer", String.format(REFERRER, reactContext.getPackageName()))
                            .build()));
  }

  /**
   * Opens the store page for the Spotify app, first through the deep link and then through the web
   * link. The callback is invoked only when both fail or there is no activity; a successful launch
   * invokes nothing.
   */
  @ReactMethod
  public void handlePermissionNoApp(Callback callback) {
    Activity currentActivity = getCurrentActivity();

    if (currentActivity != null) {
      try {
        openUriAsReferrer(Uri.parse(PLAY_STORE_DEEPLINK), currentActivity);
      } catch (ActivityNotFoundException ex) {
        try {
          openUriAsReferrer(Uri.parse(PLAY_STORE_LINK), currentActivity);
        } catch (ActivityNotFoundException ex1) {
          callback.invoke();
        } catch (Exception ex1) {
          callback.invoke();
        }
      } catch (Exception ex) {
        callback.invoke();
      }
    } else {
      callback.invoke();
    }
  }

  @Override
  public String getName() {
    return MODULE_NAME;
  }

  /**
   * Stored for onHostDestroy, which passes it to closePlayer as its error callback.
   */
  @ReactMethod
  public void setAppLifecycleErrorCallback(Callback appLifecycleErrorCallback) {
    this.appLifecycleErrorCallback = appLifecycleErrorCallback;
  }

  /**
   * The value becomes the clientID used by askPermission and by every App Remote connection, so it
   * must be set before either.
   */
  @ReactMethod
  public void setToken(String clientID) {
    this.clientID = clientID;
  }

}
