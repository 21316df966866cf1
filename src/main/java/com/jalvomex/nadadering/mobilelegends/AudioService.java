package com.jalvomex.nadadering.mobilelegends;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the current playlist with MediaPlayer, and tells the screens through local broadcasts.
 */
public class AudioService extends Service {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  /** The track played when play comes without a track index and there is no current track */
  public int startIndex;

  /** Binding alone never starts playback: a playlist handed over starts only with auto-play on. */
  public void setAutoPlay(boolean autoPlay) { throw new UnsupportedOperationException("TODO(playback)"); }

  public Playlist getPlaylist() { throw new UnsupportedOperationException("TODO(playback)"); }

  public void setPlaylist(Playlist playlist) { throw new UnsupportedOperationException("TODO(playback)"); }

  /** A playlist service has loaded this playlist; called on its worker thread. */
  public static void onPlaylistLoaded(Playlist playlist) { throw new UnsupportedOperationException("TODO(playback)"); }

  /** A playlist service has expanded this (pre-expansion) playlist; called on its worker thread. */
  public static void onPlaylistExpanded(Playlist playlist) { throw new UnsupportedOperationException("TODO(playback)"); }

  /** Null when nothing is current. */
  public AudioItem getCurrentItem() { throw new UnsupportedOperationException("TODO(playback)"); }

  public PlaybackState getState() { throw new UnsupportedOperationException("TODO(playback)"); }

  public boolean isPlaying() { throw new UnsupportedOperationException("TODO(playback)"); }

  public boolean isPaused() { throw new UnsupportedOperationException("TODO(playback)"); }

  public boolean isStopped() { throw new UnsupportedOperationException("TODO(playback)"); }

  /** True while playing from the network, false while playing an asset or a downloaded file. */
  public boolean isStreaming() { throw new UnsupportedOperationException("TODO(playback)"); }

  /** A track is prepared, so its duration, position and title can be read. */
  public boolean isPrepared() { throw new UnsupportedOperationException("TODO(playback)"); }

  /** In milliseconds; -1 when unknown. */
  public int getDuration() { throw new UnsupportedOperationException("TODO(playback)"); }

  /** In milliseconds; -1 when unknown. */
  public int getCurrentPosition() { throw new UnsupportedOperationException("TODO(playback)"); }

  public void seekTo(int milliseconds) { throw new UnsupportedOperationException("TODO(playback)"); }

  public String getNowPlayingText() { throw new UnsupportedOperationException("TODO(playback)"); }

  public Playlist.RepeatMode getRepeatMode() { throw new UnsupportedOperationException("TODO(playback)"); }

  public void setRepeatMode(Playlist.RepeatMode mode) { throw new UnsupportedOperationException("TODO(playback)"); }

  public Playlist.ShuffleMode getShuffleMode() { throw new UnsupportedOperationException("TODO(playback)"); }

  public String getPlayAction() { throw new UnsupportedOperationException("TODO(playback)"); }

  public String getPauseAction() { throw new UnsupportedOperationException("TODO(playback)"); }

  public String getStopAction() { throw new UnsupportedOperationException("TODO(playback)"); }

  public String getNextAction() { throw new UnsupportedOperationException("TODO(playback)"); }

  public String getPreviousAction() { throw new UnsupportedOperationException("TODO(playback)"); }

  @Override
  public IBinder onBind(Intent intent) { throw new UnsupportedOperationException("TODO(playback)"); }
}
