/*
 * Manages encrypted audio for rounds on behalf of JavaScript. load downloads a round's encrypted
 * clips, decrypt turns one clip into audio bytes with a given key, and postDecrypt wraps those
 * bytes in a player. Players are keyed by round id and clip index, driven by play, pause, stop and
 * updateVolume, and freed by releaseAudio or release. Each step reads the map the previous step
 * filled, so for any one clip the calls must come in that order.
 */
package com.sp3;

import android.media.AudioManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RNCryptoSound extends ReactContextBaseJavaModule {

  public RNCryptoSound(ReactApplicationContext reactContext) {
    super(reactContext);
    this.context = reactContext;
  }

  private ReactApplicationContext context;
  /**
   * Encrypted clips per round in download order; a clip's position in the list is the audioIndex
   * the other methods take.
   */
  private Map<Double, List<byte[]>> roundsData = new HashMap<>();
  private Map<String, RNFadeMediaPlayer> playerPool = new HashMap<>();
  /**
   * Decrypted bytes waiting for postDecrypt, which removes them once a player holds them.
   */
  private Map<String, byte[]> decryptedSongs = new HashMap<>();

  /**
   * Double formats with a decimal part, so round 3 and index 2 give "3.0_2"; every method builds
   * keys the same way, so entries are found only for the same round value.
   */
  public String createPlayerKey(Double roundId, int index) {
      return roundId + "_" + String.valueOf(index);
  }

  @ReactMethod
  public void enableAudioSession() {
      if (getCurrentActivity() != null) {
          getCurrentActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
      }
  }

  @ReactMethod
  public void load(String url, final Double roundId, final Callback callback) {
    new DownloadTask(new DownloadTask.AsyncResponse() {
      @Override
      public void processFinish(AsyncTaskResult<List<byte[]>> result) {
        if (result.getError() != null) {
          // Callbacks are error-first: an error string alone here, or null followed by a result
          // map.
          callback.invoke(result.getError().toString());
        } else {
          List<byte[]> roundLoadedData = result.getResult();
          roundsData.put(roundId, roundLoadedData);

          WritableMap params = Arguments.createMap();
          params.putInt("count", roundLoadedData.size());

          callback.invoke(null, params);
        }
      }
    }).execute(url);
  }

  @ReactMethod
  public void decrypt(final Double roundId, final int audioIndex, final String key, final Callback callback) {
    // Requires a completed load for this round and an index below its count; otherwise these
    // lookups throw before any task starts.
    byte[] encryptedFile = roundsData.get(roundId).get(audioIndex);
    new DecryptTask(key, new DecryptTask.AsyncDecryptResponse() {
      @Override
      public void processFinish(AsyncTaskResult<byte[]> result, String choices) {
        if (result.getError() != null) {
          callback.invoke(result.getError().getMessage());
        } else {
          byte[] songBytes = result.getResult();
          String playerKey = createPlayerKey(roundId, audioIndex);
          decryptedSongs.put(playerKey, songBytes);

          WritableMap params = Arguments.createMap();
          // choices comes back from the task alongside the bytes and is passed to JavaScript
          // untouched.
          params.putString("choices", choices);

          callback.invoke(null, params);
        }
      }
    }).execute(encryptedFile);
  }

  @ReactMethod
  public void postDecrypt(final Double roundId, final int audioIndex) {
    String playerKey = createPlayerKey(roundId, audioIndex);

    byte[] decryptedSong = decryptedSongs.get(playerKey);
    // Does nothing if decrypt stored no bytes for this key or a player was already built from
    // them.
    if (decryptedSong != null) {
      RNFadeMediaPlayer player = new RNFadeMediaPlayer(context, decryptedSong);
      playerPool.put(playerKey, player);
      decryptedSongs.remove(playerKey);
    }
  }

  @ReactMethod
  public void play(Double roundId, int audioIndex, Double fadeInDuration) {
      String playerKey = createPlayerKey(roundId, audioIndex);
      RNFadeMediaPlayer fadeMediaPlayer = playerPool.get(playerKey);
      if (fadeMediaPlayer != null) {
          // fadeInDuration is passed directly as the player's start-volume argument.
          fadeMediaPlayer.play(fadeInDuration);
      }
  }

  @ReactMethod
  public void pause(Double roundId, int audioIndex) {
      String playerKey = createPlayerKey(roundId, audioIndex);
      RNFadeMediaPlayer fadeMediaPlayer = playerPool.get(playerKey);
      // Only a player that reports playing is paused; calls for idle or missing players are
      // ignored.
      if (fadeMediaPlayer != null && fadeMediaPlayer.isPlaying()) {
          fadeMediaPlayer.pause();
      }
  }

  @ReactMethod
  public void stop(Double roundId, int audioIndex, Double fadeOutDuration) {
      String playerKey = createPlayerKey(roundId, audioIndex);
      RNFadeMediaPlayer fadeMediaPlayer = playerPool.get(playerKey);
      if (fadeMediaPlayer != null && fadeMediaPlayer.isPlaying()) {
          fadeMediaPlayer.stop(fadeOutDuration);
      }
  }

  @ReactMethod
  public void releaseAudio(Double roundId, int audioIndex) {
    String playerKey = createPlayerKey(roundId, audioIndex);

    RNFadeMediaPlayer player = playerPool.get(playerKey);
    if (player != null) {
      player.release();
      playerPool.remove(playerKey);
    }
  }

  @ReactMethod
  public void release(Double roundId, int audioCount) {
    // Frees players at indices 0 to audioCount-1, then drops the round's downloaded clips.
    for (int i = 0; i < audioCount; i++) {
        releaseAudio(roundId, i);
    }
    roundsData.remove(roundId);
  }

  @ReactMethod
  public void updateVolume(Double roundId, int audioIndex, float volumeStep) {
    String playerKey = createPlayerKey(roundId, audioIndex);
    RNFadeMediaPlayer player = playerPool.get(playerKey);
    if (player != null) {
      player.updateVolume(volumeStep);
    }
  }
  @Override
  public String getName() {
    return "RNCryptoSound";
  }
}
