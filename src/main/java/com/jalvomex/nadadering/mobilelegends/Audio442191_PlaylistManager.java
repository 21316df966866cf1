/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager broadcasts. A load reads a named file
 * through Playlist.PlaylistLoader, rejects it when it is older than the requested age, and keeps
 * the result in the static currentPlaylist. Expand rebuilds that playlist with tracks from four
 * string-array resources and can save it afterwards, and save writes currentPlaylist to a file.
 * Each step records its PlaylistStatus both in a volatile field and in private SharedPreferences,
 * so the static is...() helpers can read it from any context. A cancel request is handled in
 * onStartCommand on the main thread, which flags the running loader or expander so the worker sees
 * it when that call returns.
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

public class Audio442191_PlaylistManager extends IntentService {

    private static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status is persisted under PREF_STATUS in this private preferences file, so static
     * readers see it without a running service instance.
     */
    private static final String SHARED_PREFS_PLAYLIST_MANAGER = "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives each service instance for the life of the process; EXPAND and SAVE
     * work on whatever it holds, so a load or setCurrentPlaylist must come first.
     */
    private static Playlist currentPlaylist;        // last loaded or expanded playlist


    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread by the handlers, hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;            // can be cancelled
    private volatile Playlist.PlaylistLoader playlistLoader;                // can be cancelled
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;        // status of playlist operations
    /**
     * Set by a cancel request and never cleared, so any later load or expansion handled by this
     * same instance ends as cancelled.
     */
    private volatile boolean cancelled;                                     // cancel all activity if this is true
    private LocalBroadcastManager broadcastManager;


    public Audio442191_PlaylistManager() {
        super("Audio442191_PlaylistManager");
    }


    /**
     * The max age of 0 makes loadPlaylist accept a saved playlist of any age, whereas a load
     * intent without that extra gets a one-day limit in onHandleIntent.
     */
    static Intent buildLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442191_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * Load from a file
     *
     * @param filename The name of the playlist file
     * @param maxAgeMillis Maximum age of the saved playlist; 0 or less accepts any age
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist newPlaylist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) return newPlaylist;

        try {
            // Age is measured from before open(), so the time spent reading does not add to it.
            long startMillis = System.currentTimeMillis();
            playlistLoader.open(this, filename);
            // A cancelled loader makes this return null without changing the status the caller
            // set; a failed one gives ERROR_LOADING.
            if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                long loadedTimeMillis = playlistLoader.timestamp;
                long ageMillis = startMillis - loadedTimeMillis;
                // With maxAgeMillis 86,400,000 (one day) and a timestamp two days old, ageMillis
                // is 172,800,000, so the result is STALE and null is returned; a timestamp later
                // than the start gives a negative age, also STALE, and a maxAgeMillis of 0 or less
                // skips the test.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    newPlaylist = playlistLoader.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told of the new playlist before onHandleIntent makes it
                    // current or broadcasts it.
                    AudioService.onPlaylistLoaded(newPlaylist);
                }
            } else if (playlistLoader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException nf) {
            newPlaylist = null;
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            newPlaylist = null;
            setStatus(PlaylistStatus.ERROR_LOADING);
            ioe.printStackTrace();
        }

        return newPlaylist;
    }


    /**
     * The operation to be done in the Worker thread when the Intent is received.
     *
     * @param intent The value passed to startService(Intent), the operation to be done
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
            // LOADING is committed before any work, so isLoadingOrExpanding reports true for the
            // whole load.
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // An empty or missing filename fails at once with an ERROR broadcast, without creating
            // a loader.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                Playlist newPlaylist = loadPlaylist(filename, maxAge);
                // the load may have been cancelled meanwhile
                if (cancelled ||
                        (playlistLoader != null && playlistLoader.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Only a successful, uncancelled load replaces currentPlaylist; a stale,
                        // missing or failed load leaves the previous playlist in place.
                        currentPlaylist = newPlaylist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // newPlaylist is null, broadcast that it was not loaded
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Receivers get the status loadPlaylist left, for example STALE after an age
                    // rejection or NOT_FOUND for a missing file.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static current playlist; without an earlier load there is
            // nothing to expand, and an ERROR broadcast follows.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                String playlistId = playlist.id;

                // Each of the four extras must name a string-array resource for the getStringArray
                // calls below.
                int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // An empty filename turns off saving after expansion, whatever the extra says.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                // Stays null unless resources are available and build returns a playlist; a null
                // result ends in ERROR_EXPANDING below.
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    Resources resources = getResources();
                    if (resources != null) {

                        // The expander is stored in the field before the work starts, so
                        // onStartCommand or onDestroy can cancel it during the expansion.
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);

                            // Carry the loaded playlist's description, author, category and
                            // version over, so the expanded playlist keeps them.
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.version = playlist.version;

                            expandedPlaylist = playlistExpander.addTracks(
                                    files, titles,
                                    descriptions, trackTypes)
                                    .build();
                        }

                    }
                }

                // the expansion may have been cancelled meanwhile
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        final Intent expandedBroadcast = new Intent();
                        expandedBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist becomes the expanded playlist, so a later SAVE writes
                        // the expanded form.
                        currentPlaylist = expandedPlaylist;
                        expandedBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedBroadcast);
                    }
                    // save expanded playlist if requested
                    if (saveAfterExpanding) {
                        // The save runs after the EXPANDED broadcast and moves the status on to
                        // SAVING and then SAVED or ERROR_SAVING, each with its own broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty
            // filename yields ERROR_SAVING.
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
        }

    }


    /**
     * Runs on the main thread as each intent arrives, before it is queued for the worker, so a
     * cancel takes effect while an earlier load or expansion is still running; the cancel intent
     * is still passed to super and reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (playlistExpander != null) playlistExpander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Reads the persisted status, so it works from any ContextWrapper without a running service;
     * UNKNOWN counts as neither.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * A null playlist, a null or empty filename, or an IOException from save() all fall through to
     * ERROR_SAVING; only a successful save returns early with SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && !(filename == null || "".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // The saving loader replaces playlistLoader, and onDestroy leaves it alone while the
            // status is SAVING.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) return;
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }


    /**
     * The field supplies EXTRA_STATUS for broadcasts and the preference copy serves the static
     * getters; commit() writes synchronously, so the value is stored before the caller goes on to
     * broadcast.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }


    /**
     * Returns UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_PLAYLIST_MANAGER, MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }


    /**
     * EXTRA_STATUS carries the current field value, so callers set the failure status before
     * calling this; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }


    /**
     * The returned prefix begins each ACTION_ and BROADCAST_ string above, but not the EXTRA_
     * keys, which use a different prefix.
     */
    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442191.PlaylistManager.";
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so every broadcast path can rely on
        // broadcastManager being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // A loader used for saving is left alone while the status is SAVING, so a write in
        // progress is not cancelled; an active expander is cancelled in every case.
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


}
