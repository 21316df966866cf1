/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Each step
 * records a PlaylistStatus through setStatus, which writes it both to a field and to private
 * shared preferences, so readStatus and the is... helpers can query progress from other components
 * without a reference to the service. The playlist last loaded or expanded is kept in a static
 * field, so an EXPAND or SAVE request works on whatever an earlier LOAD or EXPAND, or
 * setCurrentPlaylist, left there. A CANCEL intent is seen in onStartCommand on the main thread,
 * before it is queued, and marks the running loader and expander cancelled so the worker can stop
 * early.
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

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio442193_PlaylistManager extends IntentService {
    /**
     * The trailing dot matters: every action and broadcast name is this prefix plus a suffix, and
     * the shared-preferences file name is this prefix with that last character cut off by
     * substring.
     */
    private final static String ACTION_BASE = "com.jalvomex.nadadering.mobilelegends.Audio442193.PlaylistManager.";

    /**
     * onHandleIntent compares the incoming action with these four using equals, so an intent with
     * any other action does nothing on the worker thread.
     */
    private final static String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    /**
     * These are sent only through broadcastManager, so only receivers registered with
     * LocalBroadcastManager in this process get them, and each carries CATEGORY_DEFAULT.
     */
    private final static String BROADCAST_PLAYLIST_LOADED =
          ACTION_BASE + "broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_PLAYLIST_NOT_LOADED =
          ACTION_BASE + "broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_PLAYLIST_EXPANDED =
          ACTION_BASE + "broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_PLAYLIST_SAVED =
          ACTION_BASE + "broadcast.PLAYLIST_SAVED";

    /**
     * Error broadcasts carry EXTRA_STATUS holding the status name at send time, plus the filename
     * or playlist id when the caller passes them.
     */
    private final static String BROADCAST_ERROR = ACTION_BASE + "broadcast.ERROR";

    private final static String EXTRA_FILENAME =
          "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private final static String EXTRA_FILES_RES_ID =
          "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID =
          "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID =
          "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID =
          "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING =
          "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private final static String EXTRA_PLAYLIST_ID =
          "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    private final static String EXTRA_STATUS =
          "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    /**
     * A value of 0 or less turns off the age check in loadPlaylist; a positive value rejects files
     * whose timestamp is older than it.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS =
          "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";

    public Audio442193_PlaylistManager() {
        super("Audio442193_PlaylistManager");
    }

    /**
     * Lets callers build or match broadcast action names by this shared prefix.
     */
    public static String getActionPrefix() {
        return ACTION_BASE;
    }

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread and change
     * their state while the worker thread is using them; each new request replaces the instance.
     */
    private volatile Playlist.PlaylistLoader playlistIo;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL intent in onStartCommand and checked by the LOAD and EXPAND branches before
     * they publish a result.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance, which an IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Passes a max age of 0, so a load started this way is never rejected as STALE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442193_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns the playlist only when the read finished uncancelled, without failure, and fresh
     * enough. Otherwise it returns null, with status set to STALE, NOT_FOUND or ERROR_LOADING, or
     * left at LOADING after a cancelled read.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
    playlistIo = new Playlist.PlaylistLoader();
    Playlist result = null;

    if (playlistIo != null) {
      try {
        // The clock is read before the file is opened, so the age is measured against the start of
        // the read.
        final long then = System.currentTimeMillis();

        playlistIo.open(this, filename);

        if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {

          // Check that loaded playlist data is not too old
          final long age = then - playlistIo.timestamp;

          // For example, then = 10,000,000 and timestamp = 9,000,000 give age 1,000,000: with
          // maxAge 86,400,000 (one day) the playlist is built, with maxAge 500,000 it is STALE,
          // and a timestamp later than then gives a negative age, which is also STALE.
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            setStatus(PlaylistStatus.STALE);
          } else {
            result = playlistIo.build(this);

            setStatus(PlaylistStatus.FRESH);

            // AudioService is told only about a fresh playlist, and before onHandleIntent sends
            // the loaded broadcast.
            AudioService.onPlaylistLoaded(result);
          }
        } else if (playlistIo.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (final FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this catch must stay ahead of the
        // general one for a missing file to report NOT_FOUND instead of ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (final IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return result;
  }

    /**
     * Gives UNKNOWN when nothing is stored yet; a stored string that is not a PlaylistStatus name
     * makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;

      final SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), Context.MODE_PRIVATE);

      if (sharedPreferences != null) {
        if (sharedPreferences.contains("STATUS")) {
          result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
      }
      return result;
    }

    /**
     * Seeds the playlist that a later EXPAND or SAVE request will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips the write and ends with ERROR_SAVING and
     * an error broadcast; only a completed save returns early with SAVED and the saved broadcast.
     * Because status is SAVING while this loader runs, onDestroy leaves it alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);

      playlistIo = new Playlist.PlaylistLoader(playlist);

      if (playlistIo == null) {
        return;
      }

      try {
        playlistIo.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);

        return;
      } catch (final IOException e) {
        e.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);

    broadcastError(filename, null);
  }

    /**
     * commit writes synchronously, so the new status is stored before any broadcast that follows,
     * and a receiver calling readStatus sees it.
     */
    private void setStatus(PlaylistStatus status) {
      this.status = status;

      final SharedPreferences sharedPreferences =
            getSharedPreferences(ACTION_BASE.substring(0, ACTION_BASE.length() - 1), Context.MODE_PRIVATE);

      if (sharedPreferences != null) {
        SharedPreferences.Editor editor = sharedPreferences.edit();

        if (editor != null) {
          editor.putString("STATUS", status.name());
          editor.commit();
        }
      }
    }

    /**
     * Reads status from the field, so callers set the status before calling this.
     */
    private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();

    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);

    intent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

    @Override
    public void onCreate() {
      super.onCreate();

      // onCreate runs before any onHandleIntent, so every handler branch can rely on
      // broadcastManager being set.
      broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
    // LOADING is stored before the filename is checked, so it is recorded even for a request that
    // fails at once.
    setStatus(PlaylistStatus.LOADING);

    final String filename = intent.getStringExtra(EXTRA_FILENAME);
    // The one-day default applies only when the extra is absent; createLoadIntent
    // always passes 0.
    final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
    Playlist playlist = null;

    if (filename != null && !"".equals(filename)) {
      playlist = loadPlaylist(filename, maxAge);

      // A result is broadcast only if no cancel has reached the service, the loader or the
      // expander; otherwise the load ends as CANCELLED_LOADING with an error broadcast.
      if (!cancelled && (playlistIo == null || !playlistIo.isCancelled()) && (expander == null || !expander.isCancelled())) {
        if (playlist != null) {
          if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is made current before the broadcast, so receivers calling
            // getCurrentPlaylist see it.
            this.currentPlaylist = playlist;
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The status tells receivers why the load failed: STALE, NOT_FOUND or ERROR_LOADING.
          broadcastIntent.putExtra(EXTRA_STATUS, status.name());
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
    } else {
      // A null or empty filename fails without touching any file.
      setStatus(PlaylistStatus.ERROR_LOADING);
    }

    broadcastError(filename, null);
    return;
  }

            if (ACTION_EXPAND.equals(action)) {
    setStatus(PlaylistStatus.EXPANDING);

    // EXPAND reads the static current playlist; when it is null the request ends as
    // ERROR_EXPANDING with an error broadcast that has no filename or id.
    final Playlist playlist = currentPlaylist;
    Playlist expandedPlaylist = null;
    String playlistId = null;
    int filesResId = 0;
    int titlesResId = 0;
    int descriptionsResId = 0;
    int trackTypesResId = 0;
    boolean savePlaylist = false;

    if (playlist != null) {
      playlistId = playlist.id;

      // Each id is passed to getStringArray below, so each must name a string-array resource.
      filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

      final String filename = intent.getStringExtra(EXTRA_FILENAME);

      // A save is planned only when the flag is true and the filename is not empty; a null
      // filename passes this test, and savePlaylist then reports ERROR_SAVING.
      savePlaylist = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

      if (!cancelled) {
        if (playlist != null) {
          final Resources resources = getResources();

          if (resources != null) {
            // The expander keeps the source id and name, and the lines below copy the remaining
            // metadata from the source playlist.
            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);

              expander.description = playlist.description;
              expander.author = playlist.author;
              expander.category = playlist.category;
              expander.version = playlist.version;

              expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
            }
          }
        }
      } else {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlist.id);
        return;
      }
    } else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }

    // onStartCommand can cancel the expander while addTracks runs; this check comes before the
    // result is used, so a cancelled expansion never becomes current.
    if (expander != null && expander.isCancelled()) {
      setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      broadcastError(null, playlistId);
      return;
    }

    if (expandedPlaylist != null) {
      setStatus(PlaylistStatus.EXPANDED);

      // AudioService receives the playlist as it was before expansion; the expanded one is
      // published as current just below.
      AudioService.onPlaylistExpanded(playlist);

      if (expandedPlaylist != null) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        this.currentPlaylist = expandedPlaylist;
        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
      // Saving happens after the expanded broadcast, so receivers see EXPANDED first and then
      // SAVED or an error.
      if (savePlaylist) {
        savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
    } else {
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, playlistId);
    }
    return;
  }

            if (ACTION_SAVE.equals(action)) {
    // SAVING is stored here even when savePlaylist then rejects a null playlist or empty filename.
    setStatus(PlaylistStatus.SAVING);

    final Playlist playlist = currentPlaylist;
    final String filename = intent.getStringExtra(EXTRA_FILENAME);

    savePlaylist(playlist, filename);
    return;
  }

            if (ACTION_CANCEL.equals(action)) {
    // Playlist manager cancellation handled in onStartCommand
  }
        }
    }

    @Override
    public void onDestroy() {
      // A save in progress is not cancelled, so the file write can finish; a loader or expander
      // still pending or running is marked cancelled.
      if (status != PlaylistStatus.SAVING && playlistIo != null) {
        if (playlistIo.isPending() || playlistIo.isRunning()) {
          playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
      }
      if (expander != null) {
        if (expander.isPending() || expander.isRunning()) {
          expander.cancel();
        }
      }
      super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
        final String action = intent.getAction();

        // This runs on the main thread while onHandleIntent may still be busy with an earlier
        // request, which is how the cancel reaches the running work; super still queues the CANCEL
        // intent, and it does nothing when handled.
        if (ACTION_CANCEL.equals(action)) {
          cancelled = true;

          if (playlistIo != null) {
            // Cancel I/O run loop
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
          }
          if (expander != null) {
            expander.cancel();
          }
          // stopSelf ends the service, so onDestroy runs and requests still waiting in the queue
          // are not started.
          stopSelf();
        }
      }
      return super.onStartCommand(intent, flags, startId);
    }

    static Playlist getCurrentPlaylist() {
      return currentPlaylist;
    }

    /**
     * These helpers read the stored status, not the field, so they work without a running service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);

      return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);

      return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
