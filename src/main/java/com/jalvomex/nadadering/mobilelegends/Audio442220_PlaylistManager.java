/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static is* helpers can check progress from any
 * context without a reference to the running service. Error broadcasts copy the status field, so
 * the status is set before broadcasting. The loaded or expanded playlist is kept in a static
 * field, which ACTION_SAVE later writes out. CANCEL is acted on at once in onStartCommand by
 * flagging the running loader or expander, and the queued handler then reports the cancelled
 * state.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442220_PlaylistManager extends IntentService {
    public static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.action.CANCEL";

    // Broadcast actions
    public static final String ACTION_PLAYLIST_LOADED =
            "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED =
            "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED =
            "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR =
            "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.broadcast.ERROR";

    // Extra attributes
    public static final String EXTRA_FILENAME =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";

    // SharedPreferences related objects
    private static final String SHARED_PREF_NAME =
            "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager";
    private static final String SHARED_PREF_KEY_STATUS = "STATUS";

    // Default time after which a playlist will be considered stale
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000;  // 24 hours

    /**
     * Null until onCreate runs, and every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the current load, or the writer during a save, so the main thread can
     * mark it cancelled in onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader storage;
    private volatile Playlist.PlaylistExpander builder;
    /**
     * Static, so it outlives this service instance and is shared with the static accessors. The
     * broadcast helpers and setCurrentPlaylist write it; the expand and save branches read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set by CANCEL in onStartCommand on the main thread and checked by the load and expand
     * branches on the worker thread.
     */
    private volatile boolean cancelled;

    public Audio442220_PlaylistManager() {
        super("Audio442220_PlaylistManager");
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context while a load
     * or expand runs.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts here because an expand can finish by saving the expanded playlist.
     */
    static boolean isSavingOrExpanding(final ContextWrapper ctxWrapper) {
        final PlaylistStatus status = readStatus(ctxWrapper);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;

    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Otherwise it maps the stored name,
     * written by setStatus, back to its enum constant.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref =
                ctxWrapper.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if(sharedPref != null && sharedPref.contains(SHARED_PREF_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(
                    sharedPref.getString(SHARED_PREF_KEY_STATUS,
                            PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so the file is accepted however
     * old it is.
     */
    static Intent createLoadIntent(final Context ctx, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio442220_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * This prefix is shared by the action and broadcast constants. The EXTRA keys use a different
     * prefix and do not start with it.
     */
    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442220.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched here rather than in the constructor because the service has no usable context
        // until onCreate.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // During a save, storage is the object writing the file, so it is left alone and the save
        // can finish.
        if(status != PlaylistStatus.SAVING && storage != null) {
            if(storage.isRunning() || storage.isPending()) {
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if(builder != null) {
            if(builder.isRunning() || builder.isPending()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Each branch sets its in-progress status first, so the is* helpers report the work while
        // it runs.
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is absent. An explicit 0, as
                // from createLoadIntent, disables the age check.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                // A null or empty name fails at once as ERROR_LOADING. The broadcast carries the
                // filename only when it is not null.
                if(filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // A cancel can arrive while loadPlaylist runs. A cancelled loader leaves the
                    // status at LOADING, so it is settled here as CANCELLED_LOADING. The builder
                    // test also catches an expander cancelled during an earlier EXPAND in this
                    // instance.
                    if(cancelled || (storage != null && storage.isCancelled()) ||
                            (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if(playlist != null) {
                        // broadcastPlaylistLoaded also makes this playlist the current one.
                        broadcastPlaylistLoaded(playlist, filename);
                    } else {
                        final Intent messageIntent = new Intent();
                        messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(messageIntent);
                    }
                }  // end of else: real filename specified
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a snapshot of the static field, so a change to it during expansion does
                // not affect this request.
                final Playlist oldPlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                final String oldPlaylistId;
                if(oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // Absent ids default to 0. All four must be valid string-array resource ids,
                    // because each one is passed to getStringArray.
                    final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descripsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int typesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename disables saving. A null filename leaves the decision to
                    // the extra, and if saving is requested, savePlaylist then rejects the null
                    // name with ERROR_SAVING.
                    final boolean savingAfterExpanding =
                            ("".equals(filename)) ? false
                                                  : intent.getBooleanExtra(
                                                            EXTRA_SAVE_AFTER_EXPANDING,
                                                            false
                                                       );
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    } else if(oldPlaylist != null) {
                        final Resources res = getResources();
                        if(res != null) {
                            // The expander keeps the old id and name and copies the remaining
                            // metadata below. Tracks are added from four parallel string arrays.
                            builder = new Playlist.PlaylistExpander(oldPlaylist.id,
                                                                    oldPlaylist.name);
                            if(builder != null) {
                                final String[] files = res.getStringArray(filesId);
                                final String[] titles = res.getStringArray(titlesId);
                                final String[] descriptions = res.getStringArray(descripsId);
                                final String[] types = res.getStringArray(typesId);
                                builder.description = oldPlaylist.description;
                                builder.author = oldPlaylist.author;
                                builder.category = oldPlaylist.category;
                                builder.version = oldPlaylist.version;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // The builder may have been cancelled from the main thread during build, in
                    // which case any result is discarded.
                    if(builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                        return;
                    }
                    // The order is: set status EXPANDED, notify AudioService, broadcast (which
                    // makes the expanded playlist current), then optionally save. A save moves the
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    if(expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(oldPlaylist);
                        if(expandedPlaylist != null) {
                            broadcastPlaylistExpanded(expandedPlaylist);
                        }
                        if(savingAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so the error broadcast
                    // carries neither a filename nor a playlist id.
                    oldPlaylistId = null;
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever is current, normally the last playlist loaded or expanded. A null
                // playlist ends as ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if(ACTION_CANCEL.equals(action)) {
                // Nothing to do here, cancelling is handled in onStartCommand()
            }
        }  // end of if: intent isn't null
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Handle action right away that should take effect/cancel upon
        // receiving them rather than in the intent queue processing turn
        if(intent != null) {
            // Runs on the main thread before the intent is queued, so a cancel reaches the job in
            // progress instead of waiting behind it. super still queues the intent, and
            // onHandleIntent ignores it there.
            final String action = intent.getAction();
            if(ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if(storage != null) {
                    storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(builder != null) {
                    builder.cancel();
                }
                // Stopping the service leads to onDestroy, which again cancels a loader or
                // expander that is still running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // A new loader for each load, kept in the field so the main thread can cancel it.
        storage = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(storage != null) {
            try {
                // now is read before open, so the time spent reading the file does not count
                // toward the age.
                final long now = System.currentTimeMillis();
                storage.open(this, filename);
                // Cancelled loads return null without changing status; failed ones set
                // ERROR_LOADING.
                if(storage.isCancelled()) {
                    return playlist;
                } else if(storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                // For example, with a max age of 86400000 and a file timestamp 90000000 ms before
                // now, age exceeds the limit and the result is STALE. A timestamp later than now
                // gives a negative age and is also STALE.
                final long age = now - storage.timestamp;
                if(maxAgeMillisecs > 0L && (age < 0L || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                playlist = storage.build(this);
                setStatus(PlaylistStatus.FRESH);

                // AudioService is notified only after the status is FRESH.
                AudioService.onPlaylistLoaded(playlist);

            } catch (final FileNotFoundException fnfEx) {
                // A missing file ends as NOT_FOUND and any other I/O failure as ERROR_LOADING.
                // Either way the method returns null.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioEx) {
                ioEx.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        boolean success = false;
        // A null playlist, or a null or empty filename, skips straight to the ERROR_SAVING path
        // below.
        if(playlist != null && filename != null && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            // Reusing storage for the writer, together with the SAVING status, lets onDestroy
            // leave the write alone.
            storage = new Playlist.PlaylistLoader(playlist);
            if(storage != null) {
                try {
                    storage.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    success = true;
                } catch (final IOException ioEx) {
                    ioEx.printStackTrace();
                }
            }
        }
        // Any failure, including an IOException from save, ends as ERROR_SAVING with an error
        // broadcast carrying the filename.
        if(!success) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(final PlaylistStatus status) {
        // The field is set first so later broadcasts read the new status. commit writes
        // synchronously, so readStatus returns the new value as soon as this method returns.
        this.status = status;
        final SharedPreferences sharedPref =
                getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        if(sharedPref != null) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            if(editor != null) {
                editor.putString(SHARED_PREF_KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastPlaylistLoaded(final Playlist playlist, final String filename) {
        if(playlist == null) return;
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The playlist is made current before sending, so receivers that call getCurrentPlaylist
        // get this one.
        currentPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(final Playlist expandedPlaylist) {
        if(expandedPlaylist == null) return;
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        currentPlaylist = expandedPlaylist;
        intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(final String filename, final String oldPlaylistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Reports the status field as it is at call time, so every caller sets its error or cancel
        // status first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if(oldPlaylistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, oldPlaylistId);
        broadcaster.sendBroadcast(intent);
    }

}  // end of class Audio442220_PlaylistManager
