/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. Each request sets a PlaylistStatus that is kept
 * both in a volatile field and in private shared preferences, so the static helpers can read the
 * state from other components without a reference to the service. The loaded or expanded playlist
 * is kept in a static field, which is set before the matching broadcast goes out so that late
 * listeners can still fetch it. A CANCEL intent is acted on in onStartCommand, before it reaches
 * the queue. It sets a flag and cancels the active loader or expander, and the worker thread
 * checks these after each step.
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

public class Audio442481_PlaylistManager
extends IntentService
{
    /**
     * Every action and broadcast name is this prefix plus a suffix such as "action.LOAD" or
     * "broadcast.ERROR"; onHandleIntent and onStartCommand compare whole strings, so senders must
     * build names with the same prefix.
     */
    private static final String actionPrefix =
        "com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager.";
    /**
     * Name of the private preferences file holding the "STATUS" key that setStatus writes and
     * readStatus reads.
     */
    private static final String PREFS_NAME =
        "com.jalvomex.nadadering.mobilelegends.Audio442481.PlaylistManager";
    private static final String FILENAME_EXTRA =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String STATUS_EXTRA =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    private static final String PLAYLIST_ID_EXTRA =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    private static final String FILES_RES_ID_EXTRA =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_EXTRA =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_EXTRA =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID_EXTRA =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_EXTRA =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Shared by every instance and by the static accessors, and not cleared in onDestroy, so a
     * playlist stays available after the worker stops.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * changes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    public Audio442481_PlaylistManager() {
        // Set the name of the worker thread.
        super("Audio442481_PlaylistManager");
    }

    /**
     * The max-age extra of 0 makes loadPlaylist skip the staleness check, whereas an intent
     * without the extra falls back to 24 hours (86,400,000 ms) in onHandleIntent.
     */
    static Intent buildLoadIntent(Context cxt, String filename) {
        Intent loadIntent =
            new Intent(actionPrefix + "action.LOAD",
                       null, cxt, Audio442481_PlaylistManager.class);
        loadIntent.putExtra(FILENAME_EXTRA, filename);
        loadIntent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return loadIntent;
    }

    /**
     * Reads the value persisted by setStatus, so it reflects the last state stored even after the
     * service has stopped; with no stored key it returns UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper ctxWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            ctxWrapper.getSharedPreferences(PREFS_NAME,
                                            Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(
                prefs.getString("STATUS",
                                PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getActionPrefix() {
        return actionPrefix;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper ctxWrapper) {
        return readStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.LOADING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper ctxWrapper) {
        PlaylistStatus status = readStatus(ctxWrapper);
        return (status == PlaylistStatus.SAVING) ||
               (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager =
            LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Don't cancel the loader while it's saving.
        if (
            (this.status != PlaylistStatus.SAVING)     &&
            (this.loader != null)                      &&
            (this.loader.isPending() ||
             this.loader.isRunning())
        ) {
            // A SAVING status is excluded so that a save begun by savePlaylist, which sets SAVING
            // first, is left to finish instead of having its loader marked cancelled.
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (
            (this.expander != null)               &&
            (this.expander.isPending() ||
             this.expander.isRunning())
        ) {
            // The expander is cancelled whatever the status, so an expansion in progress is
            // stopped when the service is destroyed, including after a CANCEL has called stopSelf.
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored without touching the stored status.
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if ((actionPrefix + "action.LOAD").equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            final String filename =
                intent.getStringExtra(FILENAME_EXTRA);
            final long maxAgeMili =
                intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 24L*3600L*1000L);

            // An empty name fails before any loader is made, so the error broadcast carries
            // ERROR_LOADING and no file is opened.
            if ((filename == null) || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMili);
            // All three cancel signals are checked because a CANCEL may arrive while loadPlaylist
            // runs; the expander check also covers one left in the field by an earlier EXPAND in
            // this instance.
            if (
                !cancelled &&
                ((loader == null)  || !loader.isCancelled()) &&
                ((expander == null) || !expander.isCancelled())
            ) {
                // Not cancelled
                if (playlist != null) {
                    broadcastLoaded(filename,
                        playlist);
                }
                else {
                    // The status extra lets receivers tell a stale file (STALE) from a missing one
                    // (NOT_FOUND) or a read error (ERROR_LOADING).
                    broadcastManager.sendBroadcast(
                        new Intent()
                        .setAction(actionPrefix + "broadcast.PLAYLIST_NOT_LOADED")
                        .addCategory(Intent.CATEGORY_DEFAULT)
                        .putExtra(STATUS_EXTRA, status.name())
                        .putExtra(FILENAME_EXTRA, filename)
                    );
                }
            }
            else {
                // Cancelled
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            }
            return;
        }
        else if ((actionPrefix + "action.EXPAND").equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the playlist in the static field, so a LOAD or setCurrentPlaylist
            // must have run first; otherwise it ends with ERROR_EXPANDING.
            Playlist playlist = currentPlaylist;

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = playlist.id;

            // Each id names a string array resource; the four arrays are read below and handed
            // together to addTracks.
            int filesResId =
                intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
            int titlesResId =
                intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
            int descriptionsResId =
                intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
            int trackTypesResId =
                intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
            final String filename =
                intent.getStringExtra(FILENAME_EXTRA);
            // An empty filename turns saving off; a missing filename still reads the flag, and
            // savePlaylist then rejects the null name with ERROR_SAVING.
            final boolean saveAfterExpanding =
                (("".equals(filename)) ?
                    false :
                    intent.getBooleanExtra(
                        SAVE_AFTER_EXPANDING_EXTRA,
                        false));
            Playlist newPlaylist = null;

            // A CANCEL that arrived before resources are read stops the request here with
            // CANCELLED_EXPANDING.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            }
            else if (playlist != null) {
                Resources rsrcs = getResources();
                if (rsrcs != null) {
                    // Stored in the field so that onStartCommand and onDestroy can reach it and
                    // cancel it while tracks are added and the playlist is built.
                    this.expander =
                        new Playlist.PlaylistExpander(playlist.id, playlist.name);

                    if (this.expander != null) {
                        String[] files = rsrcs.getStringArray(filesResId);
                        String[] titles = rsrcs.getStringArray(titlesResId);
                        String[] descriptions =
                            rsrcs.getStringArray(descriptionsResId);
                        String[] trackTypes =
                            rsrcs.getStringArray(trackTypesResId);
                        Playlist.PlaylistExpander playlistExpander =
                            this.expander;
                        // The new playlist is built from the current one's id and name plus these
                        // copied fields, with the resource tracks added.
                        playlistExpander.description = playlist.description;
                        playlistExpander.author = playlist.author;
                        playlistExpander.category = playlist.category;
                        playlistExpander.version = playlist.version;
                        newPlaylist =
                            playlistExpander
                            .addTracks(files, titles, descriptions, trackTypes)
                            .build();
                    }
                }
            }
            // Checked after build, so a cancelled expansion never replaces currentPlaylist and is
            // never saved, even when build returned a playlist.
            if (
                (expander != null) &&
                (expander.isCancelled())
            ) {
                // Cancelled
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // Careful: this is happening in the
                // IntentService's thread!
                AudioService.onPlaylistExpanded(playlist);
                // broadcastExpanded replaces currentPlaylist before sending, and the save comes
                // after it, so listeners learn of the new playlist before SAVING and SAVED are
                // written.
                broadcastExpanded(newPlaylist);
                if (saveAfterExpanding) {
                    savePlaylist(newPlaylist, filename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        }
        else if ((actionPrefix + "action.SAVE").equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever currentPlaylist holds at this moment; a null playlist or an empty or
            // missing filename ends in ERROR_SAVING and an error broadcast.
            Playlist playlist = currentPlaylist;
            final String filename =
                intent.getStringExtra(FILENAME_EXTRA);

            savePlaylist(playlist, filename);

            return;
        }
        else if ((actionPrefix + "action.CANCEL").equals(action)) {
            // Handled in onStartCommand().
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, which lets CANCEL
        // act while the worker is still busy with an earlier request.
        final String action =
            ((intent != null) ? intent.getAction() : null);
        if ((actionPrefix + "action.CANCEL").equals(action)) {
            // The flag is never reset, so later LOAD and EXPAND requests handled by this instance
            // report as cancelled.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Cancel any other actions on the intent service.
            stopSelf();
        }

        // The CANCEL intent is still handed to IntentService; if it reaches onHandleIntent,
        // nothing is done for it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns null when the file is stale, cancelled, failed or unreadable. Status is STALE,
     * NOT_FOUND or ERROR_LOADING for all but a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMili) {
        // Stored in the field before open so that a CANCEL or onDestroy during the read can mark
        // it.
        this.loader = new Playlist.PlaylistLoader();
        PlaylistStatus errStatus = null;
        Playlist playlist = null;
        Playlist.PlaylistLoader loader = this.loader;
        if (loader != null) {
            try {
                // Taken before open, so time spent reading does not count toward the file's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (
                    loader != null              &&
                    !loader.isCancelled() &&
                    !loader.hasFailed()
                ) {
                    // Example: maxAgeMili 86,400,000 and a timestamp 90,000,000 ms before now give
                    // an age over the limit, so STALE and null; a timestamp after now gives a
                    // negative age, also STALE; with maxAgeMili 0 any age is accepted.
                    long playlistAge = now - loader.timestamp;
                    if (
                        (maxAgeMili > 0L) &&
                        (playlistAge < 0L ||
                         playlistAge > maxAgeMili)
                    ) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService receives the playlist here, on the worker thread, before
                        // onHandleIntent broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (!loader.isCancelled()) {
                    // A cancelled loader leaves errStatus null, so the status stays LOADING until
                    // onHandleIntent sets CANCELLED_LOADING.
                    errStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e) {
                // Caught before the more general IOException so that a missing file reports
                // NOT_FOUND rather than ERROR_LOADING.
                errStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                e.printStackTrace();
                errStatus = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (errStatus != null) {
            setStatus(errStatus);
        }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist != null) &&
            (filename != null) && !"".equals(filename)
        ) {
            // Set again here because EXPAND reaches this method with EXPANDED status; while
            // SAVING, onDestroy leaves the loader alone.
            setStatus(PlaylistStatus.SAVING);
            // This loader wraps the playlist for writing and replaces the field, so a CANCEL
            // during the save marks this loader.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null) {
                return;
            }

            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastManager.sendBroadcast(
                    new Intent()
                    .setAction(actionPrefix + "broadcast.PLAYLIST_SAVED")
                    .addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtra(FILENAME_EXTRA, filename)
                );
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Reached on a null playlist, an empty or null filename, or an IOException from save; a
        // successful save returns above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus newStatus) {
        // Store it now in case we run into errors storing it.
        status = newStatus;
        // Now persist it.
        SharedPreferences prefs =
            getSharedPreferences(PREFS_NAME,
                                 Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("STATUS", newStatus.name());
                // commit writes synchronously on the worker thread, so the stored status is
                // updated before the following step or broadcast.
                edit.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        // The status extra is what separates error kinds, for example ERROR_SAVING from
        // CANCELLED_EXPANDING; filename and playlist id are added only when known.
        Intent errIntent =
            new Intent()
                .setAction(actionPrefix + "broadcast.ERROR")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(STATUS_EXTRA, status.name());
        if (filename != null) {
            errIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(errIntent);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            // NOTE: Need to fill in playlist so that anyone
            // requesting the currently loaded playlist will
            // get it even if they weren't listening when the
            // broadcast went out.
            currentPlaylist = playlist;
            broadcastManager.sendBroadcast(
                new Intent()
                .setAction(actionPrefix + "broadcast.PLAYLIST_LOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(FILENAME_EXTRA, filename)
                .putExtra(PLAYLIST_ID_EXTRA, playlist.id)
            );
        }
    }

    private void broadcastExpanded(Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            // NOTE: Need to fill in playlist so that anyone
            // requesting the currently loaded playlist will
            // get it even if they weren't listening when the
            // broadcast went out.
            currentPlaylist = expandedPlaylist;
            broadcastManager.sendBroadcast(
                new Intent()
                .setAction(actionPrefix + "broadcast.PLAYLIST_EXPANDED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id)
            );
        }
    }

}
