/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus in a volatile
 * field and commits it to a private SharedPreferences file, so the static readStatus helpers can
 * check progress from any ContextWrapper. A static playlist slot links the actions: LOAD fills it,
 * EXPAND reads it and replaces it with the expanded copy, and SAVE writes it to a file.
 * ACTION_CANCEL is caught in onStartCommand on the main thread, where it sets a flag and cancels
 * the current loader or expander that the worker checks after its step.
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
 * IntentService queues requests and handles them in arrival order, so onHandleIntent never runs
 * two actions at once; only ACTION_CANCEL acts outside that queue.
 */
public class Audio442223_PlaylistManager extends IntentService {

    /**
     * The names below are built by concatenation, e.g. ACTION_LOAD is PACKAGE_PREFIX followed by
     * "Audio442223.PlaylistManager.action.LOAD".
     */
    protected static final String PACKAGE_PREFIX = "com.jalvomex.nadadering.mobilelegends.";

    protected static final String ACTION_PREFIX =
        PACKAGE_PREFIX + "Audio442223.PlaylistManager.";

    // Name for SharedPreferences file:
    protected static final String SETUP_FILENAME =
        PACKAGE_PREFIX + "Audio442223.PlaylistManager";

    // Name for preference key:
    protected static final String PL_STATUS = "STATUS";

    /**
     * Extra keys use a shorter prefix than actions (no "Audio442223." segment), so an extra name
     * never equals an action name.
     */
    protected static final String EXTRA_PREFIX =
        PACKAGE_PREFIX + "PlaylistManager.extra.";

    public static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";

    /**
     * A long in milliseconds; loadPlaylist skips the age check when it is zero or negative.
     */
    public static final String EXTRA_MAX_AGE =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    public static final String EXTRA_STATUS =
        EXTRA_PREFIX + "STATUS";

    public static final String EXTRA_PLAYLIST_ID =
        EXTRA_PREFIX + "PLAYLIST_ID";

    public static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Boolean; onHandleIntent reads it only when EXTRA_FILENAME is not the empty string.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    public static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";

    public static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";

    public static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";

    public static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";

    protected static final String BROADCAST_PREFIX =
        ACTION_PREFIX + "broadcast.";

    /**
     * Broadcasts go through LocalBroadcastManager with CATEGORY_DEFAULT; LOADED carries
     * EXTRA_FILENAME and EXTRA_PLAYLIST_ID, NOT_LOADED carries EXTRA_STATUS and EXTRA_FILENAME.
     */
    public static final String BROADCAST_PLAYLIST_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_LOADED";

    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
        BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    public static final String BROADCAST_PLAYLIST_SAVED =
        BROADCAST_PREFIX + "PLAYLIST_SAVED";

    public static final String BROADCAST_PLAYLIST_EXPANDED =
        BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    /**
     * Carries EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when the failing request knew
     * them.
     */
    public static final String BROADCAST_ERROR =
        BROADCAST_PREFIX + "ERROR";

    /**
     * Static, so it outlives a single service instance; written by LOAD and EXPAND on success,
     * read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status;
    /**
     * Kept in fields so cancel handling on the main thread can reach the operation the worker is
     * running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by ACTION_CANCEL and never cleared here, so any later request handled by this instance
     * sees it.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    public static String getActionPrefix() {
        return PACKAGE_PREFIX + "Audio442223.PlaylistManager.";
    }

    /**
     * The string names the IntentService worker thread; UNKNOWN is only the in-memory value, and
     * the stored status is left as it was until the first setStatus.
     */
    public Audio442223_PlaylistManager() {
        super("Audio442223_PlaylistManager");

        status = PlaylistStatus.UNKNOWN;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist pl) {
        loadedPlaylist = pl;
    }

    /**
     * Returns UNKNOWN when no status is stored; valueOf throws for a name that is not a
     * PlaylistStatus constant, but setStatus only ever stores name().
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = cw.getSharedPreferences(
            Audio442223_PlaylistManager.SETUP_FILENAME, Context.MODE_PRIVATE);
        if ((sharedPrefs != null) && sharedPrefs.contains(PL_STATUS)) {
            String state =
                sharedPrefs.getString(PL_STATUS, PlaylistStatus.UNKNOWN
                    .name());
            status = PlaylistStatus.valueOf(state);
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, so during an expand isLoading,
     * isExpanding and isSaving all return true.
     */
    static boolean isLoading(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * The max age of 0 turns off the staleness check, so a file saved long ago still loads.
     */
    static Intent createLoadIntent(final Context context,
                                   final String fileName) {
        Intent intent = new Intent(
            Audio442223_PlaylistManager.ACTION_LOAD, null, context,
            Audio442223_PlaylistManager.class);
        intent.putExtra(
            Audio442223_PlaylistManager.EXTRA_FILENAME, fileName);
        intent.putExtra(
            Audio442223_PlaylistManager.EXTRA_MAX_AGE, 0L);
        return intent;
    }

    /**
     * Returns null on cancel, read failure, stale record, missing file or IO error. All but the
     * first set a status here; a cancel leaves the status the caller set.
     */
    private Playlist loadPlaylist(final String fileName, long maxAge) {

        Playlist pl = null;
        // Stored in the field before open so a cancel from onStartCommand can mark this loader
        // cancelled while it reads.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Captured before open, so the time spent reading the file is not added to the
                // record's age.
                long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (loader.isCancelled() || loader.hasFailed()) {
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return pl;
                }
                // Example: with maxAge one day (86,400,000 ms) and a timestamp 90,000,000 ms
                // before now, recordAge exceeds maxAge and the result is STALE; a timestamp in the
                // future gives a negative age, which is also STALE.
                long recordAge = now - loader.timestamp;
                if ((maxAge > 0L) &&
                    ((recordAge < 0) || (recordAge > maxAge))) {
                    setStatus(PlaylistStatus.STALE);
                    return pl;
                }
                pl = loader.build(Audio442223_PlaylistManager.this);
                setStatus(PlaylistStatus.FRESH);
                // Make playlist available to AudioService.
                AudioService.onPlaylistLoaded(pl);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Rejects a null playlist or a null or empty name with ERROR_SAVING and an error broadcast;
     * otherwise moves the status SAVING to SAVED and broadcasts PLAYLIST_SAVED with the file name.
     */
    private void savePlaylist(final Playlist pl, final String fileName) {

        if ((pl == null) || (fileName == null) || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // Set again here because the EXPAND path calls this method while the status is EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        // Replaces the loader field, so from here on cancel handling and onDestroy see the saving
        // loader.
        loader = new Playlist.PlaylistLoader(pl);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent reply = new Intent();
            reply.setAction(
                Audio442223_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
            reply.addCategory(Intent.CATEGORY_DEFAULT);
            reply.putExtra(Audio442223_PlaylistManager.EXTRA_FILENAME,
                fileName);
            broadcastManager.sendBroadcast(reply);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /**
     * commit() writes synchronously, so once this returns, readStatus in any component reads the
     * new value; the blocking write is on the worker thread.
     */
    private void setStatus(final PlaylistStatus theStatus) {
        status = theStatus;
        SharedPreferences sharedPrefs = getSharedPreferences(SETUP_FILENAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(PL_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers must call setStatus before this method.
     */
    private void broadcastError(final String fileName,
                                final String playlistID) {

        Intent reply = new Intent();
        reply.setAction(Audio442223_PlaylistManager.BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(Audio442223_PlaylistManager.EXTRA_STATUS,
            status.name());
        if (fileName != null) {
            reply.putExtra(Audio442223_PlaylistManager.EXTRA_FILENAME,
                fileName);
        }
        if (playlistID != null) {
            reply.putExtra(Audio442223_PlaylistManager.EXTRA_PLAYLIST_ID,
                playlistID);
        }
        broadcastManager.sendBroadcast(reply);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate, because the service has no usable Context in its constructor;
        // every broadcast in this class depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; a pending or running load, and any pending or
        // running expand, are marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
            (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (Audio442223_PlaylistManager.ACTION_LOAD.equals(action)) {
                // Indicate that we are trying to load the playlist.
                setStatus(PlaylistStatus.LOADING);
                final String fileName =
                    intent.getStringExtra(
                        Audio442223_PlaylistManager.EXTRA_FILENAME);
                // A missing extra defaults to one day. createLoadIntent passes 0 to disable the
                // check.
                long maxAge =
                    intent.getLongExtra(
                        Audio442223_PlaylistManager.EXTRA_MAX_AGE,
                        DateUtils.DAY_IN_MILLIS);
                // A missing or empty name fails before any file access, with ERROR_LOADING and an
                // error broadcast that has no file name.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist pl = loadPlaylist(fileName, maxAge);
                // Checked after loadPlaylist returns, so a cancel that lands after a successful
                // read still yields CANCELLED_LOADING, and neither loaded broadcast is sent.
                if (cancelled || ((loader != null) && loader.isCancelled()) ||
                    ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // Status here is STALE, NOT_FOUND or ERROR_LOADING.
                if (pl == null) {
                    Intent reply = new Intent();
                    reply.setAction(
                        Audio442223_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    reply.putExtra(Audio442223_PlaylistManager.EXTRA_STATUS,
                        status.name());
                    reply.putExtra(Audio442223_PlaylistManager.EXTRA_FILENAME,
                        fileName);
                    broadcastManager.sendBroadcast(reply);
                } else {
                    Intent reply = new Intent();
                    reply.setAction(
                        Audio442223_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                    reply.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set only on success; a failed or cancelled load keeps the previously loaded
                    // playlist.
                    Audio442223_PlaylistManager.loadedPlaylist = pl;
                    reply.putExtra(Audio442223_PlaylistManager.EXTRA_FILENAME,
                        fileName);
                    reply.putExtra(Audio442223_PlaylistManager.EXTRA_PLAYLIST_ID,
                        pl.id);
                    broadcastManager.sendBroadcast(reply);
                }
            } else if (Audio442223_PlaylistManager.ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist inputPlaylist = Audio442223_PlaylistManager.loadedPlaylist;
                if (inputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Captured now so that every error broadcast below can name the playlist that was
                // being expanded.
                final String inputPlaylistID = inputPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing.
                int filesResId =
                    intent.getIntExtra(Audio442223_PlaylistManager.EXTRA_FILES_RES_ID, 0),
                    titlesResId =
                        intent.getIntExtra(Audio442223_PlaylistManager.EXTRA_TITLES_RES_ID, 0),
                    descriptionsResId =
                        intent.getIntExtra(Audio442223_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0),
                    trackTypesResId =
                        intent.getIntExtra(Audio442223_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
                final String fileName =
                     intent.getStringExtra(Audio442223_PlaylistManager.EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // null is not equal to "", so a missing name still reads the flag; savePlaylist
                // then reports ERROR_SAVING for the null name.
                if (!"".equals(fileName)) {
                    saveAfterExpanding =
                        intent.getBooleanExtra(
                            Audio442223_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist outputPlaylist = null;
                // Checked before the resource arrays are read, so a cancel that is already set
                // skips the expansion.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylist.id);
                    return;
                } else if (inputPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before addTracks runs so onStartCommand and
                        // onDestroy can cancel it; the id and name passed here make the output
                        // carry the input's id.
                        expander = new Playlist.PlaylistExpander(inputPlaylist.id,
                                                         inputPlaylist.name);
                        if (expander != null) {
                            final String[] files =
                                resources.getStringArray(filesResId),
                                titles = resources.getStringArray(titlesResId),
                                descriptions =
                                    resources.getStringArray(descriptionsResId),
                                trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.description = inputPlaylist.description;
                            expander.author = inputPlaylist.author;
                            expander.category = inputPlaylist.category;
                            expander.version = inputPlaylist.version;
                            // The four arrays from resources are passed to addTracks in a fixed
                            // order, and build() produces the new playlist.
                            outputPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // On cancel the built result is dropped and loadedPlaylist still holds the input
                // playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, inputPlaylistID);
                    return;
                }
                if (outputPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, inputPlaylistID);
                } else {
                    // If a save follows, the status then moves on to SAVING and then SAVED or
                    // ERROR_SAVING, with a second broadcast after PLAYLIST_EXPANDED.
                    setStatus(PlaylistStatus.EXPANDED);
                    // Make playlist available to AudioService.
                    AudioService.onPlaylistExpanded(inputPlaylist);
                    if (outputPlaylist != null) {
                        // Broadcast playlist expanded:
                        Intent reply = new Intent();
                        reply.setAction(
                            Audio442223_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        reply.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sendBroadcast, so a receiver that calls
                        // getLoadedPlaylist gets the expanded playlist.
                        Audio442223_PlaylistManager.loadedPlaylist = outputPlaylist;
                        reply.putExtra(Audio442223_PlaylistManager.EXTRA_PLAYLIST_ID,
                            outputPlaylist.id);
                        broadcastManager.sendBroadcast(reply);

                    }
                    if (saveAfterExpanding) {
                        savePlaylist(outputPlaylist, fileName);
                    }
                }
            } else if (Audio442223_PlaylistManager.ACTION_SAVE.equals(action)) {
                // Saves whatever loadedPlaylist holds now; if nothing was loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(Audio442223_PlaylistManager.loadedPlaylist,
                        intent.getStringExtra(
                            Audio442223_PlaylistManager.EXTRA_FILENAME));
            } else if (Audio442223_PlaylistManager.ACTION_CANCEL.equals(action)) {
                /*
                 * Handled in onStartCommand().
                 */
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a cancel
            // takes effect at once instead of waiting behind the request in progress.
            if (Audio442223_PlaylistManager.ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf with no start id stops the service even if other requests are queued;
                // onDestroy then cancels whatever is still pending or running.
                stopSelf();
            }
        }
        // The super call still queues the cancel intent, which onHandleIntent then ignores.
        return super.onStartCommand(intent, flags, startId);
    }
}
