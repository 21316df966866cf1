/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action, and reports each outcome through a local broadcast. Every step
 * records a PlaylistStatus both in the volatile status field and in a private preferences file, so
 * the static isLoading, isExpanding and isSaving helpers can query progress from another component
 * without binding to the service. A load or expand leaves its result in the static
 * currentPlaylist, and a later expand or save works on that, so an expand needs a prior successful
 * load or a setCurrentPlaylist call. A cancel intent is caught in onStartCommand on the main
 * thread, which sets the cancelled flag and marks the active loader and expander.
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

public class Audio442328_PlaylistManager extends IntentService {
    /**
     * Holds the last value passed to setStatus; broadcastError and the not-loaded broadcast report
     * it, and onDestroy reads it to leave a saving loader alone.
     */
    private volatile PlaylistStatus status;
    /**
     * Loader of the most recent load or save; volatile because onStartCommand and onDestroy on the
     * main thread mark it cancelled while the worker thread is using it.
     */
    private volatile Playlist.PlaylistLoader store;
    /**
     * Expander of the most recent expand, cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by a cancel intent and never reset in this class, so later load and expand requests
     * handled by the same instance also report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared by every request in the
     * process.
     */
    private static Playlist currentPlaylist;
    /**
     * Every action constant begins with this prefix; the extra keys use a different, shorter
     * prefix and do not match it.
     */
    private static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.";
    public static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.action.CANCEL";
    public static final String PLAYLIST_LOADED_BROADCAST_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String PREFS_FILE = "com.jalvomex.nadadering.mobilelegends.Audio442328.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * The name given to super names the worker thread. The initial UNKNOWN is not written to
     * preferences, so readStatus keeps returning the last persisted value until the first
     * setStatus.
     */
    public Audio442328_PlaylistManager() {
        super(Audio442328_PlaylistManager.class.getSimpleName());
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds an explicit intent for this service that carries the filename; pass it to
     * startService to queue a load.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442328_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. Without this extra,
        // onHandleIntent uses one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or in error. On
     * cancellation the status is left as the caller set it; a loader error sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        store = new Playlist.PlaylistLoader();
        if (store == null) { return null; }
        try {
            // The time is taken before open, so the time spent reading the file does not count
            // toward the age.
            long now = System.currentTimeMillis();
            store.open(this, filename);
            // A cancel can arrive while open runs; then no status is set here and null is
            // returned, leaving onHandleIntent to report CANCELLED_LOADING.
            boolean done = store.isCancelled();
            if (!done && !store.hasFailed()) {
                long age = now - store.timestamp;
                // With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms ago is
                // STALE, and so is a negative age from a timestamp in the future; a max age of
                // zero or less accepts any age.
                if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = store.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the result in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(result);
                }
            } else if (!done) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads what setStatus persisted, so it reflects progress from any instance of the service,
     * even one that has ended; it is UNKNOWN if nothing was ever written. valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                        PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_KEY)) {
            result = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here, so every broadcast helper depends on onCreate having run, which the
        // service lifecycle ensures before onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // When the service is torn down, a loader that is still pending or running is marked
        // CANCELLED, except while status is SAVING, when the loader holds a save.
        if (status != PlaylistStatus.SAVING &&
                store != null && (store.isPending() || store.isRunning())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is.
        if (expander != null &&
            (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    /**
     * Lets a caller supply the playlist that a later EXPAND or SAVE request uses.
     */
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

    /**
     * Sends the current status name, so callers set the status first to report the right cause;
     * filename and playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST_NAME);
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

    private void savePlaylist(Playlist playlist, String filename) {
        // A missing playlist or an empty or null filename fails at once with ERROR_SAVING and an
        // error broadcast, and nothing is written.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The save reuses the store field, so a cancel during the write still reaches this loader,
        // while onDestroy skips it because status is SAVING.
        store = new Playlist.PlaylistLoader(playlist);
        if (store == null) { return; }

        boolean error = false;
        try {
            store.save(this, filename);
            // SAVED is set only if save returns normally; on IOException, ERROR_SAVING replaces it
            // below.
            setStatus(PlaylistStatus.SAVED);
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        // The success broadcast carries only the filename, not the playlist id.
        if (!error) {
            Intent intent = new Intent();
            intent.setAction(Audio442328_PlaylistManager.PLAYLIST_SAVED_BROADCAST_NAME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(Audio442328_PlaylistManager.EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the single worker thread, one intent at a time in arrival order, so a LOAD
        // queued before an EXPAND finishes first and its result is the one expanded.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoading turns true while the file is being
                // read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra means a one-day limit; createLoadIntent sends 0 to turn the
                // limit off.
                final long maxAge =
                    intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // if filename is not blank or null, load playlist
                if (filename != null && !"".equals(filename)) {
                    // if cancelled, bail out
                    playlist = loadPlaylist(filename, maxAge);
                    // The cancel check comes after the load, so a cancel that arrives during the
                    // load discards even a successful result. The cancelled flag, a cancelled
                    // loader, or a cancelled expander left from an earlier expand in this instance
                    // all count.
                    if (cancelled || (store != null && store.isCancelled())
                                  || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            // send broadcast that playlist loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio442328_PlaylistManager.PLAYLIST_LOADED_BROADCAST_NAME);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so receivers
                            // can already read it through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(Audio442328_PlaylistManager.EXTRA_FILENAME, filename);
                            broadcast.putExtra(Audio442328_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio442328_PlaylistManager.PLAYLIST_NOT_LOADED_BROADCAST_NAME);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(Audio442328_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio442328_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // An empty or null filename is reported as ERROR_LOADING without touching any
                    // file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Works on the static currentPlaylist; with none set, control falls through to
                // ERROR_EXPANDING with a null playlist id.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                if (playlist != null) {
                    // All four array ids must be supplied: a missing one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs the extra to be true and the filename not to be empty; a null
                    // filename still passes this test and is then rejected by savePlaylist with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    playlistId = playlist.id;
                    // if cancelled, report it and skip expanding
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist == null) { return; }
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The new expander replaces the field before the arrays are read, so a
                            // cancel from this point on reaches this expansion.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // read the resource arrays
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // copy the playlist's description, author, category and version to the expander
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;

                                // expand the items
                                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancel during addTracks or build is caught here, and any expanded result
                    // is dropped without changing currentPlaylist.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while currentPlaylist and the
                        // broadcast use the expanded one.
                        AudioService.onPlaylistExpanded(playlist);

                        if (expanded != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio442328_PlaylistManager.PLAYLIST_EXPANDED_BROADCAST_NAME);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(Audio442328_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        // The save runs on the same worker thread right after the broadcast, so
                        // the status goes EXPANDED, then SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                        return;
                    }
                }

                // Reached when there is no current playlist, no Resources, or the expander
                // produced nothing.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set here and again inside savePlaylist; a null currentPlaylist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                            intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request instead of waiting its turn behind it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            super.stopSelf();
        }
        // The cancel intent is still passed to super, which queues it for onHandleIntent, where
        // the CANCEL branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING also counts as loading.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus theStatus = readStatus(context);
        return (theStatus == PlaylistStatus.LOADING ||
                theStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving as well as SAVING.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus theStatus = readStatus(context);
        return (theStatus == PlaylistStatus.SAVING ||
                theStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * commit writes synchronously on the calling thread, which here is the worker thread, so a
     * readStatus call made after it returns sees the new value.
     */
    private void setStatus(PlaylistStatus theStatus) {
        status = theStatus;

        SharedPreferences prefs = Audio442328_PlaylistManager.this.getSharedPreferences(
                        PREFS_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, theStatus.name());
                editor.commit();
            }
        }
    }
}
