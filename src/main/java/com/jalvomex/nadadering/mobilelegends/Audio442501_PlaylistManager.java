/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current step is kept in a volatile field and
 * mirrored into private SharedPreferences, so the static helpers can read it from any component
 * without a service instance. The playlist in use lives in a static field: a successful LOAD sets
 * it, EXPAND needs it and replaces it with the expanded result, and SAVE writes it out. A CANCEL
 * is handled on the main thread in onStartCommand, where it sets a flag and cancels the running
 * loader or expander while the worker is still busy.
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
 * An {@link IntentService} subclass for handling asynchronous operation on a service handler
 * thread. Save and load operations are restricted to one at a time. Expand operations are
 * only allowed when a playlist is loaded; restricted to one at a time.
 */
public class Audio442501_PlaylistManager extends IntentService {

    private static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442501.";
    /**
     * Every action and broadcast name starts with ACTION_PREFIX + "PlaylistManager.", which is the
     * value getActionPrefix returns.
     */
    private static final String BROADCAST_ACTION_PREFIX = ACTION_PREFIX + "PlaylistManager.broadcast.";

    /**
     * The preferences file holds only the status, saved under STATUS_KEY as a PlaylistStatus
     * constant name.
     */
    private static final String PREFS_NAME = ACTION_PREFIX + "PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD = ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";

    private static final String ACTION_EXPAND = ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";

    private static final String ACTION_SAVE = ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";

    private static final String ACTION_CANCEL = ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    private static final String ERROR = BROADCAST_ACTION_PREFIX + "ERROR";

    private static final String EXTRA_PREFIX =
            "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.";

    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Package-private so callers can set the age themselves. loadPlaylist checks staleness only
     * when the value is greater than 0, so negative values also turn the check off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance and is shared with setLoadedPlaylist and
     * getLoadedPlaylist. In this class only a successful LOAD or EXPAND replaces it.
     */
    private static Playlist loadedPlaylist = null;
    /**
     * The in-memory copy of the status. broadcastError reads it for EXTRA_STATUS, and onDestroy
     * reads it to leave a save in progress alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcaster;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and touch the loader
     * while onHandleIntent may be using it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * Set only by a CANCEL in onStartCommand. Nothing here clears it, so any later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;


    public Audio442501_PlaylistManager() {
        super("Audio442501_PlaylistManager");
    }

    /**
     * Builds an explicit intent for this service. The caller still has to start it, for example
     * with startService.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442501_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist. A load intent without this
        // extra defaults to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads the persisted status, not the field, and falls back to UNKNOWN when there is no
     * preferences object or no stored key. Enum valueOf throws IllegalArgumentException if the
     * stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus answer = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(STATUS_KEY)) {
            String status = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
            answer = PlaylistStatus.valueOf(status);
        }
        return answer;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX + "PlaylistManager.";
    }

    /**
     * This helper and the two below it compare only the persisted status. For example, a stored
     * SAVING makes isSavingOrExpanding true and isLoadingOrExpanding false.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Lets other code install a playlist, so EXPAND and SAVE can run without a LOAD first.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Updates the field before the preferences, then uses commit, which writes synchronously on
     * the calling thread. Its boolean result is ignored.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends whatever status is current at the time of the call. The filename and playlist id
     * extras are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns null when the file is stale, not found or unreadable. It also returns null when the
     * loader ends up cancelled, leaving the status LOADING, or failed, setting ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // This local hides the static field of the same name. The static is set in onHandleIntent
        // after the cancellation check, not here.
        Playlist loadedPlaylist = null;
        PlaylistStatus abortStatus;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }

        try {
            // The time is taken before open(). For example, with a max of 86400000, a timestamp
            // 90000000 ms before now is STALE. A timestamp in the future, which gives a negative
            // age, is STALE too.
            long now = System.currentTimeMillis();
            this.playlistLoader.open(this, filename);
            if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                // The timestamp comes from the file the loader just opened, and it is compared
                // with the time taken before open.
                long age = now - this.playlistLoader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The status becomes FRESH and AudioService is told about the playlist before the
                // success broadcast goes out in onHandleIntent.
                loadedPlaylist = this.playlistLoader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(loadedPlaylist);
            } else if (this.playlistLoader.hasFailed()) {
                abortStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(abortStatus);
            }
        } catch (FileNotFoundException ffe) {
            // This catch must come before the IOException one, because FileNotFoundException is a
            // subclass of it.
            abortStatus = PlaylistStatus.NOT_FOUND;
            setStatus(abortStatus);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            abortStatus = PlaylistStatus.ERROR_LOADING;
            setStatus(abortStatus);
        }
        return loadedPlaylist;
    }

    private void savePlaylist(Playlist theLoadedPlaylist, String filename) {
        PlaylistStatus abortStatus;

        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING tail.
        if (theLoadedPlaylist != null && filename != null && !"".equals(filename)) {
            // SAVING is set here as well because the expand-then-save path reaches this method
            // without ACTION_SAVE. While it holds, onDestroy does not mark the loader cancelled.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(theLoadedPlaylist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                // Returning here keeps a successful save from reaching the error tail below.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached on bad arguments or when save throws IOException. The error broadcast carries
        // the filename but no playlist id.
        abortStatus = PlaylistStatus.ERROR_SAVING;
        setStatus(abortStatus);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so every broadcast sent from the worker
        // has a broadcaster.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left to finish. A running or pending expander is cancelled in every
        // case.
        if (status != PlaylistStatus.SAVING) {
            if (this.playlistLoader != null &&
                    (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
                this.playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }

        if (this.playlistExpander != null &&
                (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PlaylistStatus abortStatus;
        String filename;

        if (intent == null) {
            return;
        }

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename check, so readStatus shows it at once. The
            // check below then replaces it with ERROR_LOADING on bad input.
            setStatus(PlaylistStatus.LOADING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);

            if (filename == null || "".equals(filename)) {
                abortStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(abortStatus);
                broadcastError(filename, null);
                return;
            }

            Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

            // Cancellation wins over the load result, because && binds tighter than ||. A playlist
            // built just before a cancel is dropped, and the static field keeps its old value.
            // This check also sees an expander left cancelled by an earlier EXPAND on the same
            // instance.
            if (this.cancelled ||
                    this.playlistLoader != null && this.playlistLoader.isCancelled() ||
                    this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                abortStatus = PlaylistStatus.CANCELLED_LOADING;
                setStatus(abortStatus);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction(PLAYLIST_LOADED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist changes only on this success path. The broadcast carries
                    // both the filename and the new playlist's id.
                    Audio442501_PlaylistManager.loadedPlaylist = playlist;
                    successIntent.putExtra(EXTRA_FILENAME, filename);
                    successIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcaster.sendBroadcast(successIntent);
                }
            } else {
                Intent failedIntent = new Intent();
                failedIntent.setAction(PLAYLIST_NOT_LOADED);
                failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The status explains the failure: STALE, NOT_FOUND or ERROR_LOADING.
                failedIntent.putExtra(EXTRA_STATUS, this.status.name());
                failedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(failedIntent);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            // EXPAND works on whatever playlist the static field holds when this intent runs. With
            // none, it ends at once as ERROR_EXPANDING.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist theLoadedPlaylist = loadedPlaylist;
            if (theLoadedPlaylist == null) {
                abortStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(abortStatus);
                broadcastError(null, null);
                return;
            }

            String playlistId = theLoadedPlaylist.id;
            String[] files;
            String[] titles;
            String[] descriptions;
            String[] trackTypes;
            Playlist expandedPlaylist = null;

            // The four array resource ids default to 0 when the extra is missing, so the intent is
            // expected to carry all of them.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            // A null filename still passes the empty-string test, so the save flag is honoured and
            // savePlaylist then reports ERROR_SAVING. Only an empty filename turns saving off.
            filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            if (this.cancelled ) {
                // a cancelled instance ends here without expanding
                abortStatus = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(abortStatus);
                broadcastError(null, theLoadedPlaylist.id);
                return;
            } else if (theLoadedPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    this.playlistExpander = new Playlist.PlaylistExpander(
                            theLoadedPlaylist.id, theLoadedPlaylist.name);
                    if (this.playlistExpander != null) {
                        // The four arrays are handed to addTracks as parallel arrays, in the order
                        // files, titles, descriptions, track types.
                        files = resources.getStringArray(filesResId);
                        titles = resources.getStringArray(titlesResId);
                        descriptions = resources.getStringArray(descriptionsResId);
                        trackTypes = resources.getStringArray(trackTypesResId);
                        // The expanded playlist takes its description, author, category and version
                        // from the loaded one.
                        Playlist.PlaylistExpander expander = this.playlistExpander;
                        expander.description = theLoadedPlaylist.description;
                        expander.author = theLoadedPlaylist.author;
                        expander.category = theLoadedPlaylist.category;
                        expander.version = theLoadedPlaylist.version;
                        expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel that reaches the expander during addTracks or build overrides any result.
            // The static playlist stays the unexpanded one.
            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                abortStatus = PlaylistStatus.CANCELLED_EXPANDING;
                setStatus(abortStatus);
                broadcastError(null, playlistId);
                return;
            }

            // AudioService.onPlaylistExpanded receives the playlist from before expansion. Only
            // afterwards does the static field switch to the expanded one.
            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(theLoadedPlaylist);
                if (expandedPlaylist != null) {
                    Intent successIntent = new Intent();
                    successIntent.setAction(PLAYLIST_EXPANDED);
                    successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audio442501_PlaylistManager.loadedPlaylist = expandedPlaylist;
                    successIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcaster.sendBroadcast(successIntent);
                }
                // The save runs after the EXPANDED broadcast. The final status is therefore SAVED
                // or ERROR_SAVING rather than EXPANDED.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                // expandedPlaylist is still null here when getResources returned null.
                abortStatus = PlaylistStatus.ERROR_EXPANDING;
                setStatus(abortStatus);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            // Saves the static playlist. If it is null, savePlaylist reports ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(loadedPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // the rest will be handled in onStartCommand
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy. The CANCEL intent is then queued as well and does
        // nothing in onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (null != this.playlistLoader) {
                // The loader is cancelled by writing its state field directly. stopSelf below then
                // stops the service without waiting for queued intents.
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (null != this.playlistExpander) {
                playlistExpander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
