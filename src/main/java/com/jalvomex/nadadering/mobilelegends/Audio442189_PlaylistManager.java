/*
 * Runs playlist load, expand, save and cancel requests on an IntentService worker thread. Each
 * stage is recorded as a PlaylistStatus, both in a volatile field and in a private
 * SharedPreferences entry, so other components can poll it through the static getStatus helpers
 * without binding. Outcomes go out as local broadcasts carrying the filename, the playlist id or
 * the status name. A playlist that loads or expands successfully is kept in a static field, and
 * the expand and save actions act on that field. Cancel requests are caught in onStartCommand on
 * the main thread, which flags the loader or expander that onHandleIntent may be running.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442189_PlaylistManager extends IntentService {
  /**
   * Every action and broadcast name starts with this prefix, and extras use the separate
   * EXTRA_PREFIX.
   */
  public static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.";
  /**
   * Broadcast
   */
  public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  /**
   * Sent when a load ends without cancellation but yields no playlist, for example when the file
   * is stale, not found or unreadable; EXTRA_STATUS gives the reason.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  /**
   * Sent for a cancelled load or expand, a missing filename, a failed expand and a failed save.
   */
  public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  /**
   * Actions
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  /**
   * Unlike the other actions, this one is acted on in onStartCommand, not in onHandleIntent.
   */
  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  /**
   * Preferences
   */
  public static final String PREFS_FILENAME = "com.jalvomex.nadadering.mobilelegends.Audio442189.PlaylistManager";
  /**
   * Holds PlaylistStatus.name(), which getStatus turns back into the enum with valueOf.
   */
  public static final String PREF_STATUS = "STATUS";
  /**
   * Extras
   */
  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  /**
   * A value of zero or less turns off the staleness check; if the extra is absent, onHandleIntent
   * uses one day.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  /**
   * These four ids name string arrays that are read in parallel when a playlist is expanded.
   */
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  /**
   * This extra is included when broadcasting BROADCAST_ERROR and
   * BROADCAST_PLAYLIST_NOT_LOADED
   */
  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  /**
   * This extra is included when broadcasting BROADCAST_PLAYLIST_LOADED,
   * BROADCAST_ERROR, BROADCAST_PLAYLIST_EXPANDED
   */
  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  
  /**
   * Written on the worker thread and read by onDestroy on the main thread, hence volatile.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  
  /**
   * Replaced by each load and each save, and read from the main thread by onStartCommand and
   * onDestroy when cancelling.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by onStartCommand; checked after a load finishes and before an expand starts.
   */
  private volatile boolean cancelled;

  /**
   *  A reference to the current playlist, which has been successfully loaded
   *  or expanded.
   */
  private static Playlist currentPlaylist;
  
  /**
   * The name passed to IntentService names its worker thread.
   */
  public Audio442189_PlaylistManager() {
    super("Audio442189_PlaylistManager");
  }

  /**
   * Creates an intent that starts this service to load the playlist from the
   * given file, regardless of its age.
   *
   * @see android.app.IntentService
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio442189_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 makes loadPlaylist skip the age comparison, so a saved file of any age is
    // accepted.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
    return intent;
  }
  
  /**
   * Handle action Load in the provided background thread with the provided
   * parameters.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    // The loader is stored in the field before open runs, so a cancel arriving on the main thread
    // can mark it while it is reading.
    loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (loader != null) {
      PlaylistStatus loadStatus = PlaylistStatus.UNKNOWN;
      try {
        // The current time is taken before open, so the age is measured against the moment the
        // load began.
        long now = System.currentTimeMillis();
        loader.open(this, filename);
        // Don't return a playlist if the loader was cancelled or
        // interrupted.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long periodSinceLastFetch = now - loader.timestamp;
          if (maxAgeMillis > 0) {
            // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp 90,000,000 ms ago,
            // the period exceeds the limit and the result is STALE; a timestamp in the future
            // gives a negative period and is also STALE.
            if ((periodSinceLastFetch < 0 || periodSinceLastFetch > maxAgeMillis)) {
              setStatus(PlaylistStatus.STALE);
              // Returns null, so onHandleIntent sends BROADCAST_PLAYLIST_NOT_LOADED with status
              // STALE.
              return playlist;
            }
          }
          playlist = loader.build(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here; currentPlaylist is assigned later, in
          // onHandleIntent.
          AudioService.onPlaylistLoaded(playlist);
        } else if (!loader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      } catch (FileNotFoundException e) {
        loadStatus = PlaylistStatus.NOT_FOUND;
      } catch (IOException e) {
        e.printStackTrace();
        loadStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(loadStatus);
    }
    return playlist;
  }
  
  /**
   * Allows other activities to determine the status of the PlaylistManager
   * without binding to it.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus st = PlaylistStatus.UNKNOWN;
    // Returns UNKNOWN when no status has been stored; a stored name that matches no constant makes
    // valueOf throw IllegalArgumentException.
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    String statusName = null;
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      st = PlaylistStatus.valueOf(statusName);
    }
    return st;
  }
  
  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }
  
  /**
   * Lets other code supply the playlist that the expand and save actions work on.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }
  
  /**
   * Handle action Save in the provided background thread with the provided
   * parameters.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the save and falls through to the
    // ERROR_SAVING path below.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The loader is replaced with one wrapping the playlist; while the status is SAVING,
      // onDestroy does not cancel it.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try {
        loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
        // The return skips the error handling below, which only a rejected argument or an
        // IOException reaches.
        return;
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * This private method is used so a reference to the preferences file doesn't
   * have to be kept. Methods that need to work with the file just call this
   * method each time.
   */
  private void setStatus(PlaylistStatus status) {
    // The field is set before the preference so that broadcastError, which reads this.status,
    // reports the new value.
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit writes before returning, so a getStatus call made after setStatus sees the new
        // value.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Callers set the status just before calling this, so the broadcast carries the reason for the
    // error.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);    
  }
  
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and as saving in isSaving.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    PlaylistStatus st = getStatus(contextWrapper);
    return st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING;
  }
  
  static boolean isSaving(ContextWrapper contextWrapper) {
    PlaylistStatus st = getStatus(contextWrapper);
    return st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Store a reference to the broadcast manager so broadcasts can be sent.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy() {
    // A loader that is saving is left alone, so its write is not cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isPending() || loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Maximum age of the saved playlist; one day by default.
        final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Broadcast whether or not the loading was successful, which here
          // means whether the Playlist was loaded or not.
          // Just because the Playlist did not load because the file is
          // stale, does not mean the action should be broadcast as a failure.
          if (cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist != null) {
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);

              // currentPlaylist changes only on success, so a failed load keeps the previous
              // playlist.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // status holds the reason loadPlaylist set, such as STALE or NOT_FOUND.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // Reached for a null or empty filename.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // The loaded playlist is expanded with the items in the files
        // identified by the provided resource ids.
        setStatus(PlaylistStatus.EXPANDING);
        String filename = null;
        String playlistId = null;
        Playlist playlist = null;
        Playlist loadedPlaylist = getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlistId = loadedPlaylist.id;
          // All four ids must be supplied: the default 0 names no resource, and getStringArray
          // throws Resources.NotFoundException for it.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          filename = intent.getStringExtra(EXTRA_FILENAME);
          boolean saveAfterExpanding = false;
          // Only an empty filename turns saving off; a null filename still reads the flag, and
          // savePlaylist then ends in ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          // A cancel that arrived before this point stops the expand before any resources are
          // read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, loadedPlaylist.id);
            return;
          } else if (loadedPlaylist != null) {
            Resources res = getResources();
            if (res != null) {
              // The expander takes the loaded playlist's id and name and then copies its
              // description, author, category and version.
              expander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
              if (expander != null) {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descResId);
                String[] trackTypes = res.getStringArray(trackTypesResId);
                expander.description = loadedPlaylist.description;
                expander.author = loadedPlaylist.author;
                expander.category = loadedPlaylist.category;
                expander.version = loadedPlaylist.version;
                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel during addTracks or build takes priority over any playlist that was built.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (playlist != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // Remove the old playlist from AudioService's registry.
            AudioService.onPlaylistExpanded(loadedPlaylist);
            if (playlist != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced before the broadcast is sent, so receivers calling
              // getCurrentPlaylist get the expanded playlist.
              currentPlaylist = playlist;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the EXPANDED broadcast and moves the status on to SAVING, then
            // to SAVED or ERROR_SAVING.
            if (saveAfterExpanding) {
              savePlaylist(playlist, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          // No playlist has been loaded or set, so there is nothing to expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
      // work that is already running on the worker thread.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // Stopping the service leads to onDestroy, which repeats the cancellation for a loader or
        // expander that is still pending or running.
        stopSelf();
      }      
    }
    // The cancel intent is still queued, and it does nothing when it reaches onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }
}
