/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action. Loading
 * reads a file through a PlaylistLoader and checks its age. Expanding copies the current
 * playlist's metadata into a PlaylistExpander and appends tracks from four string-array resources,
 * and saving writes the current playlist through a PlaylistLoader that wraps it. The resulting
 * playlist is kept in a static field that other classes read through getCurrentPlaylist, and every
 * status change is also written to private shared preferences so the static readStatus helpers can
 * query progress from any component. A cancel request is handled on the main thread in
 * onStartCommand, which flags and cancels the active loader and expander so the worker sees it at
 * its next check.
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

public class Audio442338_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.action.CANCEL";
    private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager.broadcast.ERROR";
    /**
     * Written from onStartCommand on the main thread and read on the worker thread, hence
     * volatile; no method here resets it, so after one cancel every later load or expand handled
     * by this instance reports cancelled.
     */
    volatile private boolean cancelled;
    /**
     * Broadcasts copy this value's name, so setStatus must run before any broadcastError call that
     * is meant to report the new state.
     */
    volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Replaced by both loadPlaylist and savePlaylist, so it refers to whichever of the two ran
     * last; onStartCommand and onDestroy cancel it from the main thread.
     */
    volatile private Playlist.PlaylistLoader loader;
    volatile private Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives each service instance and can be read by other classes through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Created in onCreate; results and errors go through it, so only receivers registered in this
     * process get them.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static final String SHARED_PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager";
    private static final String STATUS_FIELD = "STATUS";

    public Audio442338_PlaylistManager() {
        super("Audio442338_PlaylistManager");
    }

    /**
     * Runs on the main thread for each start, even while onHandleIntent is busy with an earlier
     * intent, which is why cancellation happens here. The loader is cancelled by writing its state
     * directly. The cancel intent is still passed to super, so it is queued and later reaches the
     * empty ACTION_CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each ACTION_ and BROADCAST_ constant begins with this prefix, so a receiver can match them
     * by prefix; the EXTRA_ keys use a different prefix and do not.
     */
    static public String getActionPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442338.PlaylistManager" + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * While a save is in progress the loader wraps the playlist being written, so it is left
     * alone; in any other status a pending or running loader is cancelled. The expander is
     * cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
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
                // Defaults to one day
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty name fails before any loader is created; broadcastError adds the
                // filename extra only when it is non-null, so an empty string is still sent.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is tested before the null result, so a cancelled load reports
                // CANCELLED_LOADING through an error broadcast rather than PLAYLIST_NOT_LOADED.
                // The expander test also matches an expander left cancelled by an earlier expand
                // request.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (playlist == null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status set by loadPlaylist, for example STALE or NOT_FOUND, goes out in
                    // EXTRA_STATUS so receivers can tell why nothing loaded.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }

                if (playlist != null) {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so a receiver calling getCurrentPlaylist finds
                    // this playlist; status stays FRESH as set by loadPlaylist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist oldPlaylist = getCurrentPlaylist();
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String oldPlaylistId = oldPlaylist.id;

                // Each id defaults to 0 when its extra is absent, and Resources.getStringArray
                // throws Resources.NotFoundException for an id it cannot resolve.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs the flag and a filename other than the empty string; a null
                // filename passes this test, so the flag with no EXTRA_FILENAME gives an expanded
                // broadcast followed by an ERROR_SAVING error broadcast.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;

                // A cancel that arrived before or during an earlier request is caught here, before
                // any expander is built.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // The expander starts from the current playlist's id and name and is given
                        // its description, author, category and version, so only the tracks come
                        // from the resources.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
                        if (expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.description = oldPlaylist.description;
                            expander.author = oldPlaylist.author;
                            expander.category = oldPlaylist.category;
                            expander.version = oldPlaylist.version;

                            // addTracks and build run on this worker thread, so a cancel from
                            // onStartCommand can reach the expander meanwhile; that is tested
                            // right after.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Called with the playlist that was current before expanding;
                    // setCurrentPlaylist below then swaps in the expanded one ahead of its
                    // broadcast.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        setCurrentPlaylist(expandedPlaylist);
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs inline in the same request, so its SAVED or ERROR_SAVING
                    // status and broadcast follow the expanded broadcast.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is set before savePlaylist so readStatus and onDestroy see it for the
                // whole save.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current when this request is handled, which may have
                // been set by an earlier queued load or expand.
                final Playlist oldPlaylist = getCurrentPlaylist();
                savePlaylist(oldPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * Max age 0 turns off the staleness test in loadPlaylist, so a file of any age loads; intents
     * without the extra fall back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442338_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, loader failure, staleness, a missing file or an IO error. Status is
     * set here for all but cancel. The clock is read before loading, so the load time itself
     * does not count toward the age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        // Published in the field before open runs so onStartCommand can cancel this load while it
        // is in progress.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            Playlist playlist = null;
            try {
                final long currentTimeMillis = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (!loader.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // A negative age means the stored timestamp is ahead of the clock and also counts
                // as stale. With the one-day default of 86,400,000 ms, a file stamped 30 hours
                // earlier has age 108,000,000 ms and returns STALE; with maxAgeMillis 0 the test
                // is skipped.
                final long loadedPlaylistAgeMillis = currentTimeMillis - loader.timestamp;
                if (maxAgeMillis > 0 && (loadedPlaylistAgeMillis < 0 || loadedPlaylistAgeMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // Status becomes FRESH only after build returns, and AudioService is notified
                // before the caller stores and broadcasts the playlist.
                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
                return null;
            } catch (IOException e) {
                // Exception while loading
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }
        }
        return null;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist occurs, for example, when ACTION_SAVE arrives before any load or expand
        // has set the current playlist.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Replaces the loader field, so after a save onStartCommand and onDestroy refer to this
        // saving loader rather than any earlier load loader.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }

        try {
            loader.save(this, filename);
            // SAVED is recorded only after save returns without an IOException.
            setStatus(PlaylistStatus.SAVED);
            final Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(savedIntent);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so readStatus elsewhere sees the new value at once. Blocking is
     * acceptable because this runs on the worker thread.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated before the preferences write, so the in-memory status and later
        // broadcasts stay current even when no preferences are available.
        status = newStatus;
        final SharedPreferences settings = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            final SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_FIELD, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so callers set the failure status first; the filename and playlist
     * id extras are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns UNKNOWN when setStatus has never written the key; otherwise valueOf maps the stored
     * name back, which matches because setStatus stores status.name(). The value persists after
     * the service stops, so it gives the last status written.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences settings = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains(STATUS_FIELD)) {
            status = PlaylistStatus.valueOf(settings.getString(STATUS_FIELD, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * These helpers read preferences rather than the service field, so they need no service
     * reference; with EXPANDING stored, all three return true.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
