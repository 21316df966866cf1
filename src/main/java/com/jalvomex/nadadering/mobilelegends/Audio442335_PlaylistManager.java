/*
 * Runs load, expand and save jobs for one shared playlist on the IntentService worker thread. It
 * reports each outcome as a local broadcast and writes its current PlaylistStatus to private
 * SharedPreferences, so other components can poll it through readStatus and the is* helpers.
 * onHandleIntent dispatches on the action: a load opens a file through a PlaylistLoader and
 * publishes the result into the static sharedPlaylist, an expand builds a larger copy of
 * sharedPlaylist from four string-array resources and can chain into a save, and a save writes
 * sharedPlaylist. A cancel intent is handled in onStartCommand on the main thread, which sets
 * volatile flags that the worker checks once its job returns.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 */
public class Audio442335_PlaylistManager extends IntentService {
  private static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.action.CANCEL";

  /**
   * Prefix shared by every broadcast action below and returned by getActionPrefix, so receivers
   * can match on it.
   */
  private static final String MY_PACKAGE_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.";
  // Extras use a prefix without the "Audio442335" part
  private static final String EXTRA_PACKAGE_NAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.";

  private static final String BROADCAST_ERROR = MY_PACKAGE_NAME + "broadcast.ERROR";
  private static final String BROADCAST_PLAYLIST_LOADED = MY_PACKAGE_NAME + "broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED = MY_PACKAGE_NAME + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED = MY_PACKAGE_NAME + "broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED = MY_PACKAGE_NAME + "broadcast.PLAYLIST_SAVED";

  private static final String EXTRA_FILENAME = EXTRA_PACKAGE_NAME + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE_NAME + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE_NAME + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE_NAME + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE_NAME + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE_NAME + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE_NAME + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE_NAME + "extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PACKAGE_NAME + "extra.STATUS";

  /**
   * Preferences file that holds only the PREF_STATUS entry, whose value is the enum constant's
   * name.
   */
  private static final String PREFS_PLAYLIST_MANAGER = "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance within the process; it is replaced by a
   * successful load or expand and by setSharedPlaylist.
   */
  private static Playlist sharedPlaylist;

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile; no
   * shown code resets it, so it stays true for this instance.
   */
  private volatile boolean cancelled = false;
  /**
   * In-memory copy of the last status written by setStatus; broadcastError and the not-loaded
   * broadcast send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Volatile because onStartCommand and onDestroy cancel these from the main thread while the
   * worker is using them.
   */
  private volatile Playlist.PlaylistLoader playlistLoader;
  private volatile Playlist.PlaylistExpander playlistExpander;
  private android.support.v4.content.LocalBroadcastManager broadcastManager;

  public Audio442335_PlaylistManager() {
    super("Audio442335_PlaylistManager");
  }

  /** Creates an intent that makes this service load the given playlist file. */
  static Intent createLoadIntent(final Context context, final String filename) {
    final Intent intent = new Intent(ACTION_LOAD, null, context, Audio442335_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    // A max age of 0 turns off the staleness check in loadPlaylist, which compares only positive
    // ages; without this extra, onHandleIntent would fall back to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
    return intent;
  }

  /**
   * Returns null when the file is stale, missing or unreadable, or when the loader is already
   * cancelled or failed after open; a failure gives ERROR_LOADING, and only a cancel leaves the
   * status as the caller set it.
   */
  private Playlist loadPlaylist(final String filename, long maxAgeMilliseconds) {
    playlistLoader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (playlistLoader != null) {
      try {
        // Taken before open, so the time spent opening the file does not add to the computed age.
        final long now = System.currentTimeMillis();
        playlistLoader.open(this, filename);
        if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
          long age = now - playlistLoader.timestamp;
          // Example: with a one-day limit of 86,400,000 ms and a file timestamp 90,000,000 ms
          // before now, the age exceeds the limit and the result is STALE; a timestamp in the
          // future gives a negative age, which also counts as stale.
          if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = playlistLoader.build(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService hears of the playlist here, before onHandleIntent decides whether to
          // publish or drop it.
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (!playlistLoader.isCancelled()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }
      catch (FileNotFoundException notFound) {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Reads the status that setStatus persisted, so it works from any context even when the service
   * is not running; it returns UNKNOWN if nothing was ever written.
   */
  static PlaylistStatus readStatus(final ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(PREF_STATUS)) {
      // The stored text must be a PlaylistStatus constant name, as setStatus writes it; valueOf
      // throws IllegalArgumentException for anything else.
      status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }

  public static String getActionPrefix() {
    return MY_PACKAGE_NAME;
  }

  static void setSharedPlaylist(Playlist playlist) {
    sharedPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename) {
    // A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast,
    // and no file is touched.
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // While the status is SAVING, onDestroy leaves the loader running.
    setStatus(PlaylistStatus.SAVING);
    // The loader is built around the given playlist and used only to write it out.
    playlistLoader = new Playlist.PlaylistLoader(playlist);
    if (playlistLoader != null) {
      try {
        playlistLoader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
      }
      catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor prefsEditor = prefs.edit();
      if (prefsEditor != null) {
        prefsEditor.putString(PREF_STATUS, status.name());
        // commit writes synchronously on the worker thread, so the stored status is current before
        // any broadcast that follows.
        prefsEditor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // The status is read when the broadcast is sent, so every caller sets the error status first.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getSharedPlaylist() {
    return sharedPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context) {
    return (readStatus(context) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoading(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    // An expansion also counts as loading.
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(final ContextWrapper context) {
    final PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  @Override public void onCreate() {
    super.onCreate();
    // Created here so it exists before the first onHandleIntent, which sends every result through
    // it.
    broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override public void onDestroy() {
    // A save in progress is left to finish, while a running or pending load is marked CANCELLED; a
    // running or pending expansion is cancelled in every case.
    if (status != PlaylistStatus.SAVING) {
      if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
        playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }

  @Override protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // Set first so isLoading reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Default maximum age is one day
        final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        // An empty filename is rejected like a missing one, before any file access.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        final Playlist playlistLoaded = loadPlaylist(filename, maxAgeMilliseconds);
        // A cancel wins over a result: even a playlist that loaded is dropped, and not published,
        // if any cancel flag is set by this point, and the status then ends as CANCELLED_LOADING
        // instead of FRESH.
        if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        }
        else if (playlistLoaded != null) {
          final Playlist playlist = playlistLoaded;
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before the broadcast, so receivers can fetch it through getSharedPlaylist
            // at once.
            setSharedPlaylist(playlist);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        }
        else {
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          // The status here is STALE, NOT_FOUND or ERROR_LOADING.
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      }
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = sharedPlaylist;
        if (playlist != null) {
          final String pid = playlist.id;
          // A missing id reads as 0, which names no resource, so getStringArray below would throw
          // Resources.NotFoundException; callers must supply all four.
          final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          final String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Saving needs the flag set and a filename that is not empty; a null filename passes
          // this test, and savePlaylist then rejects it with ERROR_SAVING.
          final boolean doSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          Playlist expanded = null;
          // A cancel that arrived before the expansion starts skips all resource work.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null) {
            final Resources res = getResources();
            if (res != null) {
              // The expander takes id and name here, and the other metadata fields are copied from
              // the source playlist below.
              playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
              if (playlistExpander != null) {
                final String[] files = res.getStringArray(filesResId);
                final String[] titles = res.getStringArray(titlesResId);
                final String[] descriptions = res.getStringArray(descriptionsResId);
                final String[] trackTypes = res.getStringArray(trackTypesResId);
                final Playlist.PlaylistExpander expander = playlistExpander;
                expander.description = playlist.description;
                expander.author = playlist.author;
                expander.version = playlist.version;
                expander.category = playlist.category;
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancel raised during addTracks or build is checked before the result, so a cancelled
          // expansion is never published.
          if (playlistExpander != null && playlistExpander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, pid);
          }
          else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(playlist);
            if (expanded != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the shared one before the broadcast goes out.
              setSharedPlaylist(expanded);
              broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // The save runs after the expanded broadcast on the same thread, so the status moves
            // from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            if (doSave) savePlaylist(expanded, filename);
          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, pid);
          }
        }
        else {
          // With no shared playlist there is nothing to expand, so the error carries neither
          // filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever the last load, expand or setSharedPlaylist published.
        savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand
      }
    }
  }

  @Override public int onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread as the intent arrives, so the cancel reaches a job that
    // onHandleIntent is still running.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      // The loader is cancelled by setting its state directly, as onDestroy does.
      if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (playlistExpander != null) playlistExpander.cancel();
      stopSelf();
    }
    // The cancel intent is still passed to super like any other, and onHandleIntent does nothing
    // with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
