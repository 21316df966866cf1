/*
 * Plays the tracks of a Playlist through a single MediaPlayer, driven by start commands (play,
 * pause, stop, next, previous) and by bound callers. A PLAY command that names a playlist id has
 * three outcomes: the service reuses its current playlist, takes one a playlist service already
 * reported through onPlaylistLoaded, or fires the load PendingIntent and waits for a
 * PLAYLIST_LOADED broadcast. startTrack picks the data source and prepares it asynchronously.
 * onPrepared, onCompletion and onError then move the state, and every state change is sent as a
 * local broadcast, drives the position ticker and updates the foreground notification.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Plays the current playlist with MediaPlayer, and tells the screens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  public enum PlaybackState { Preparing, Playing, Paused, Stopped }

  private static final String PREFIX = "com.jalvomex.nadadering.mobilelegends.";
  static final String ACTION_START = PREFIX + "audio.action.START";
  static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
  static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
  static final String ACTION_STOP = PREFIX + "audio.action.STOP";
  static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
  static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
  static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
  static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
  static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
  static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
  static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
  static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
  static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
  static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
  static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
  static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
  static final String EXTRA_STATE = PREFIX + "extra.STATE";
  static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
  static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
  static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
  /** The cache file whose downloads are played from their files */
  static final String CACHE_FILE = "audio_cache.dat";
  private static final String CHANNEL_ID = "audio_playback";
  private static final int POSITION_INTERVAL_MS = 1000;

  /** Playlists the playlist services have loaded, by id; the PLAY action of a download plays them. */
  private static final Map<String, Playlist> loadedPlaylists = new ConcurrentHashMap<>();
  /** Playlists that have been expanded since: a PLAY of their id loads the saved playlist again. */
  private static final Set<Playlist> expandedPlaylists = Collections.synchronizedSet(
      Collections.newSetFromMap(new WeakHashMap<Playlist, Boolean>()));

  /** The track played when play comes without a track index and there is no current track */
  public int startIndex;

  private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Posts the position at once, then again every POSITION_INTERVAL_MS while the state stays
   * Playing. setState removes pending runs before it starts the ticker again, so at most one chain
   * is alive.
   */
  private final Runnable positionTicker = new Runnable() {
    @Override
    public void run() {
      // A run that was already queued when playback paused or stopped ends the chain here instead
      // of rescheduling.
      if (state == PlaybackState.Playing) {
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getCurrentPosition()));
        handler.postDelayed(this, POSITION_INTERVAL_MS);
      }
    }
  };

  private Playlist playlist;
  private boolean autoPlay;
  /**
   * Created by startTrack and nulled by releasePlayer. While the state is Playing or Paused it
   * holds the prepared track that getDuration, seekTo and pause use.
   */
  private MediaPlayer player;
  private PlaybackState state = PlaybackState.Stopped;
  private AudioItem currentItem;
  /**
   * True only when the uri itself is the source, not an asset or a downloaded file; isStreaming
   * also checks the state.
   */
  private boolean streaming;
  private String nowPlayingText;

  /* A PLAY that waits for its playlist to be loaded */
  private String pendingPlaylistId;
  /**
   * Read by the loaded receiver when its broadcast arrives. A later loadAndPlay overwrites both
   * pending fields, so only the latest request plays.
   */
  private int pendingTrackIndex = -1;
  /**
   * Non-null only while a load is pending; loadAndPlay reuses it and unregisterLoadedReceiver
   * clears it.
   */
  private BroadcastReceiver loadedReceiver;

  /** Binding alone never starts playback: a playlist handed over starts only with auto-play on. */
  public void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    // With auto-play on, a handed-over playlist starts at its current track, or at startIndex when
    // it has none.
    if (autoPlay && playlist != null) {
      play(-1);
    }
  }

  /** A playlist service has loaded this playlist; called on its worker thread. */
  public static void onPlaylistLoaded(Playlist playlist) {
    // A playlist without an id cannot be named by a PLAY command, so it is not kept.
    if (playlist != null && playlist.id != null) {
      loadedPlaylists.put(playlist.id, playlist);
    }
  }

  /** A playlist service has expanded this (pre-expansion) playlist; called on its worker thread. */
  public static void onPlaylistExpanded(Playlist playlist) {
    if (playlist != null) {
      // Recorded so that a later PLAY of this id loads the playlist again instead of reusing the
      // pre-expansion object. The weak set drops the entry once the playlist is no longer
      // referenced.
      expandedPlaylists.add(playlist);
      if (playlist.id != null) {
        // The two-argument remove drops the entry only while the id still maps to an equal
        // playlist, so a newer playlist loaded under the same id stays.
        loadedPlaylists.remove(playlist.id, playlist);
      }
    }
  }

  /** Null when nothing is current. */
  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** True while playing from the network, false while playing an asset or a downloaded file. */
  public boolean isStreaming() {
    return streaming && state != PlaybackState.Stopped;
  }

  /** A track is prepared, so its duration, position and title can be read. */
  public boolean isPrepared() {
    return state == PlaybackState.Playing || state == PlaybackState.Paused;
  }

  /** In milliseconds; -1 when unknown. */
  public int getDuration() {
    // The state check keeps calls away from a player that is not yet prepared or has already been
    // released.
    return isPrepared() ? player.getDuration() : -1;
  }

  /** In milliseconds; -1 when unknown. */
  public int getCurrentPosition() {
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  public void seekTo(int milliseconds) {
    if (isPrepared()) {
      player.seekTo(milliseconds);
    }
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode mode) {
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
  }

  public Playlist.ShuffleMode getShuffleMode() {
    return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public String getPreviousAction() {
    return ACTION_PREVIOUS;
  }

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or an unknown action does nothing and falls through to START_NOT_STICKY.
    String action = intent != null ? intent.getAction() : null;
    if (ACTION_PLAY.equals(action)) {
      String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
      int trackIndex = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
      // The current playlist is reused when no id is given, or when the id matches it and it has
      // not been expanded since. For example, PLAY of "X" while X is loaded only resumes or
      // switches track, but once X has been expanded it is fetched again.
      if (playlistId == null || (playlist != null && playlistId.equals(playlist.id) && !expandedPlaylists.contains(playlist))) {
        play(trackIndex);
      } else if (loadedPlaylists.containsKey(playlistId)) {
        playlist = loadedPlaylists.get(playlistId);
        play(trackIndex);
      } else {
        // Otherwise the playlist's manager is asked to load it, and playback waits for its
        // PLAYLIST_LOADED broadcast.
        loadAndPlay(playlistId, trackIndex, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
            (PendingIntent) intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT));
      }
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
    } else if (ACTION_NEXT.equals(action)) {
      // When next reports no move, the current track is left untouched.
      if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
        startTrack(playlist.getCurrentItem());
      }
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null) {
        // Whatever previous did, the item it leaves current is prepared again from its start.
        playlist.previous();
        startTrack(playlist.getCurrentItem());
      }
    }
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    // The receiver and the ticker are removed before the player is released, so neither runs after
    // teardown.
    unregisterLoadedReceiver();
    handler.removeCallbacks(positionTicker);
    releasePlayer();
    super.onDestroy();
  }

  /**
   * Plays the track at index of the current playlist; -1 means the current track, or startIndex
   * when there is none. The current track resumes when it is paused, and goes on when it plays.
   */
  private void play(int index) {
    if (playlist == null) {
      return;
    }
    if (index == -1) {
      // For example, with no current track and startIndex 2, play(-1) targets index 2; with
      // current index 5 it targets 5.
      index = playlist.getCurrentIndex() != -1 ? playlist.getCurrentIndex() : startIndex;
    }
    // A player is kept only when it is preparing, playing or paused on that same index and track.
    // Paused resumes, while Playing or Preparing is left alone. Anything else restarts from
    // scratch, including the same index now holding a different track.
    if (state != PlaybackState.Stopped && playlist.isCurrentIndex(index) && AudioItem.areSame(currentItem, playlist.getItem(index))) {
      if (state == PlaybackState.Paused) {
        player.start();
        setState(PlaybackState.Playing);
      }
      return;
    }
    playlist.setCurrentIndex(index);
    startTrack(playlist.getCurrentItem());
  }

  /** Sends the playlist service's load intent, and plays once it reports the playlist loaded. */
  private void loadAndPlay(String playlistId, int trackIndex, String managerPrefix, PendingIntent loadIntent) {
    // Without both a load intent and the prefix of the broadcast to wait for, the request is
    // dropped silently.
    if (loadIntent == null || managerPrefix == null) {
      return;
    }
    pendingPlaylistId = playlistId;
    pendingTrackIndex = trackIndex;
    if (loadedReceiver == null) {
      loadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
          // PLAYLIST_LOADED may concern another playlist; the map lookup ignores the broadcast
          // until the pending id appears there.
          Playlist loaded = pendingPlaylistId != null ? loadedPlaylists.get(pendingPlaylistId) : null;
          if (loaded != null) {
            pendingPlaylistId = null;
            // Unregistered before play, so a second broadcast cannot restart the track.
            unregisterLoadedReceiver();
            playlist = loaded;
            play(pendingTrackIndex);
          }
        }
      };
    } else {
      // It is registered again below, with a filter for the new manager prefix, which may differ
      // from the previous one.
      LocalBroadcastManager.getInstance(this).unregisterReceiver(loadedReceiver);
    }
    IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
    // An intent carrying CATEGORY_DEFAULT matches only a filter that lists that category.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).registerReceiver(loadedReceiver, filter);
    try {
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      // A cancelled load intent never produces the broadcast, so the receiver is removed and the
      // error stops the service.
      unregisterLoadedReceiver();
      sendError(e.toString());
    }
  }

  private void unregisterLoadedReceiver() {
    if (loadedReceiver != null) {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(loadedReceiver);
      loadedReceiver = null;
    }
  }

  /** Prepares item in a new player: an asset, a downloaded file, or a stream from its URL. */
  private void startTrack(AudioItem item) {
    // The earlier player is released first, so at most one MediaPlayer exists at a time.
    releasePlayer();
    if (item == null) {
      stop();
      return;
    }
    currentItem = item;
    nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
    streaming = false;
    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      AudioCacheMap cache = item.isCacheable() ? AudioCacheService.getCache(CACHE_FILE) : null;
      CacheItem cacheItem = cache != null ? cache.getItem(item.uri) : null;
      if (item.isAsset()) {
        String folder = playlist != null ? playlist.folder : null;
        // Asset paths are joined to the playlist's folder: folder "music" and uri "a.mp3" open
        // "music/a.mp3", and an empty or missing folder opens the uri as is.
        AssetFileDescriptor fd = getAssets().openFd(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
      } else if (cacheItem != null && cacheItem.cached && cacheItem.fileName != null) {
        player.setDataSource(cacheItem.fileName);
      } else {
        player.setDataSource(item.uri);
        streaming = true;
      }
    } catch (Exception e) {
      Log.w("AudioService", "Could not play " + item.uri, e);
      sendError(getString(R.string.unable_to_play, nowPlayingText));
      return;
    }
    // Track and text are announced before the Preparing state, so screens already have the new
    // title when the state arrives.
    broadcast(new Intent(BROADCAST_TRACK_CHANGED));
    broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText));
    setState(PlaybackState.Preparing);
    // This call returns at once; onPrepared or onError follows later.
    player.prepareAsync();
  }

  private void pause() {
    // Only a playing track can pause; a pause that arrives while preparing is ignored, and
    // onPrepared still starts playback.
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
    }
  }

  private void stop() {
    releasePlayer();
    currentItem = null;
    setState(PlaybackState.Stopped);
    // stopSelf ends the started service; it stays alive while clients remain bound.
    stopSelf();
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  /** Stops, and tells the screens why. */
  private void sendError(String message) {
    // Stopping first means the screens get the Stopped state before the error message.
    stop();
    broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
  }

  @Override
  public void onPrepared(MediaPlayer mediaPlayer) {
    mediaPlayer.start();
    setState(PlaybackState.Playing);
  }

  @Override
  public void onCompletion(MediaPlayer mediaPlayer) {
    // When next reports no further track for END_OF_TRACK, playback stops and the service ends.
    if (playlist != null && playlist.next(Playlist.AdvanceReason.END_OF_TRACK)) {
      startTrack(playlist.getCurrentItem());
    } else {
      stop();
    }
  }

  @Override
  public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
    sendError(getString(R.string.unable_to_play, nowPlayingText));
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion
    // and advance the playlist.
    return true;
  }

  /** Broadcasts the new state, ticks the position while playing, and shows the notification. */
  private void setState(PlaybackState newState) {
    state = newState;
    // EXTRA_STATE carries the enum name, e.g. "Paused", which receivers can turn back into the
    // enum with valueOf.
    broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, 0));
    handler.removeCallbacks(positionTicker);
    if (newState == PlaybackState.Playing) {
      positionTicker.run();
    }
    // Stopped removes the notification. Paused leaves it shown but takes the service out of the
    // foreground. Preparing and Playing keep the service in the foreground with fresh text.
    if (newState == PlaybackState.Stopped) {
      stopForeground(true);
    } else if (newState == PlaybackState.Paused) {
      stopForeground(false);
    } else {
      startForeground(R.id.audio_playback_notification, buildNotification());
    }
  }

  /** The now-playing text; a tap opens the screen of the playing playlist. */
  private Notification buildNotification() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      // Creating a channel that already exists has no effect, so this can run on every build.
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
          getString(R.string.playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
      ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(android.R.drawable.ic_media_play)
        .setContentTitle(getString(R.string.app_name))
        .setContentText(nowPlayingText)
        .setOngoing(true);
    if (playlist != null && playlist.id != null) {
      // The playlist id is used as the class name of the activity to open.
      Intent intent = new Intent().setClassName(this, playlist.id)
          .putExtra("fromNotification", true)
          .putExtra("AutoPlayTrack", -1)
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // Request code 0 with FLAG_UPDATE_CURRENT means each new notification rewrites the extras of
      // the same pending intent.
      builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }
    return builder.build();
  }

  private void broadcast(Intent intent) {
    // Every broadcast carries CATEGORY_DEFAULT, so receiver filters must list that category.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
  }
}
