/*
 * Plays one in-memory audio clip with ExoPlayer. The constructor builds and prepares the player at
 * once. play and pause toggle play-when-ready, and stop rewinds and re-prepares so the clip can
 * play again. After release every method does nothing, and volume changes take effect only while
 * the clip is playing.
 */
package com.sp3;

import android.content.Context;
import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.ByteArrayDataSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class RNFadeMediaPlayer {

  /**
   * Set once prepare() has been called in the constructor; play returns early until then.
   */
  private boolean mIsReady;
  private boolean mShouldStartPlaying;
  /**
   * Last volume applied to the player, starting at full volume 1.0.
   */
  private float mVolume;
  private ExoPlayer exoPlayer;

  RNFadeMediaPlayer(ReactApplicationContext context, byte[] audio) {
    createMediaPlayer(context, audio);
    mShouldStartPlaying = false;
    mVolume = 1.0f;
  }

  private void createMediaPlayer(ReactApplicationContext context, byte[] audio) {
    AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
    DefaultTrackSelector trackSelector = new DefaultTrackSelector(context, trackSelectionFactory);

    // Create a new ExoPlayer instance using the builder
    ExoPlayer.Builder builder = new ExoPlayer.Builder(context);
    builder.setTrackSelector(trackSelector);
    exoPlayer = builder.build();

    // Create a MediaSource from the byte array using a custom DataSource
    MediaSource mediaSource = createMediaSourceFromByteArray(context, audio);

    // Set the media source on the ExoPlayer
    exoPlayer.setMediaSource(mediaSource);

    // Prepare the ExoPlayer
    exoPlayer.prepare();
    // Set mIsReady to true once ExoPlayer is prepared
    mIsReady = true;
  }

  private MediaSource createMediaSourceFromByteArray(Context context, byte[] audioByteArray) {
    // The factory below hands out this single data source, which reads from the array.
    ByteArrayDataSource dataSource = new ByteArrayDataSource(audioByteArray);
    DataSource.Factory dataSourceFactory = new DataSource.Factory() {
      @Override
      public DataSource createDataSource() {
        return dataSource;
      }
    };
    // The item's URI is empty because ByteArrayDataSource reads its array whatever URI it is
    // opened with.
    MediaItem mediaItem = MediaItem.fromUri(Uri.EMPTY);
    MediaSource source = new ProgressiveMediaSource.Factory(dataSourceFactory, new DefaultExtractorsFactory())
      .createMediaSource(mediaItem);
    return source;
  }

  public boolean isPlaying() {
    // Playing means ready with play-when-ready set; a buffering, ended or paused player counts as
    // not playing.
    if (exoPlayer != null && exoPlayer.getPlaybackState() == Player.STATE_READY && exoPlayer.getPlayWhenReady()) {
      return true;
    }
    return false;
  }

  public void pause() {
    mShouldStartPlaying = false;
    if (exoPlayer != null) {
      exoPlayer.setPlayWhenReady(false);
    }
  }

  public void stop(Double duration) {
    mShouldStartPlaying = false;
    if (exoPlayer != null) {
      exoPlayer.setPlayWhenReady(false);
      // stop discards the loaded media, so seeking to 0 and preparing again lets a later play
      // start from the beginning.
      exoPlayer.stop();
      exoPlayer.seekTo(0);
      // stop() leaves the player idle, so it is prepared again for the next play.
      exoPlayer.prepare();
    }
  }

  public void release() {
    if (exoPlayer != null) {
      mVolume = 0.0f;
      exoPlayer.release();
      // Nulling the player turns every later call into a no-op, including a second release.
      exoPlayer = null;
    }
  }
  public void play() {
      play(0.0);
  }

  public void play(Double startVolume) {
    if (exoPlayer == null) {
      return;
    }
    mShouldStartPlaying = true;
    if (!mIsReady) {
      return;
    }
    exoPlayer.setPlayWhenReady(true);
    // A positive start volume sets the volume to 0, which setVolume applies only if the player
    // already reports playing.
    if (startVolume > 0) {
      setVolume(0);
      // Add logic to handle fading in the volume here
    }
  }

  public void updateVolume(float deltaVolume) {
    if (isPlaying()) {
      // No bound is applied here: from 1.0, a step of -0.25 gives 0.75.
      mVolume += deltaVolume;
      exoPlayer.setVolume(mVolume);
    }
  }

  private void setVolume(float volume) {
    if (isPlaying()) {
      mVolume = volume;
      exoPlayer.setVolume(mVolume);
    }
  }
}
