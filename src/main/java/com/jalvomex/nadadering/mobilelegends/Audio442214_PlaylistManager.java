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

/**
 * Runs as a service to execute PlaylistManager commands in the background
 * and broadcasts the results of each task.
 */
public class Audio442214_PlaylistManager extends IntentService {

    /**
     * Create the intent to load the given playlist file. 
     */
    static Intent createLoadIntent(Context ctx, final String playlistFilename) {
        // The explicit component means this intent reaches only this service; ACTION_LOAD selects
        // the load branch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, ctx,
                Audio442214_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        long maxAgeHours = 0;
        // Zero hours gives 0 * 3,600,000 = 0 ms, which loadPlaylist treats as no age limit. This
        // extra is always set, so the one-day default in onHandleIntent never applies to these
        // intents.
        long maxAgeMillisecs = maxAgeHours * 60L * 60L * 1000L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * Load the given playlist, only if it was modified more recently than the
     * given maximum age in milliseconds. A maximum age of zero or less
     * accepts a playlist of any age.
     */
    private Playlist loadPlaylist(final String playlistFilename,
                             final long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus badStatus;
            try {
                // The time is read before open(), so the time spent opening does not count toward
                // the age.
                long now = System.currentTimeMillis();
                loader.open(this, playlistFilename);
                // If the loader was cancelled or failed without throwing, playlist stays null. A
                // cancel leaves the status as the caller set it (LOADING from onHandleIntent); a
                // failure sets ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long lastModified = loader.timestamp;
                    long ageMilliseconds = now - lastModified;
                    // Example with a one-day limit of 86,400,000 ms: a file modified two hours ago
                    // has an age of 7,200,000 and loads. A negative age, where lastModified is
                    // later than now, is treated as stale unless the limit is zero or less.
                    if (maxAgeMillisecs <= 0 || (ageMilliseconds >= 0 && ageMilliseconds <= maxAgeMillisecs)) {
                    	playlist = loader.build(this);
                    	// FRESH is stored before AudioService is notified, so getStatus called
                    	// during that notification already reports the load as done.
                    	setStatus(PlaylistStatus.FRESH);
                    	AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist is too stale.
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return playlist;
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException one; Java rejects the reverse order
                // because FileNotFoundException is a subclass.
                badStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                badStatus = PlaylistStatus.ERROR_LOADING;
            }
            setStatus(badStatus);
        }
        return playlist;
    }

    /**
     * Get the persisted PlaylistManager status from shared preferences. 
     */
    static PlaylistStatus getStatus(ContextWrapper ctx) {
        // UNKNOWN is returned when no status has ever been written.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = ctx.getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            final String name = sp.getString(STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            // Status is stored by enum name, so renaming a PlaylistStatus constant makes an older
            // stored value throw IllegalArgumentException here.
            result = PlaylistStatus.valueOf(name);
        }
        return result;
    }

    /**
     * Get the intent action prefix for this class. 
     */
    public static String getActionPrefix() {
        // This prefix matches the ACTION_ and BROADCAST_ strings below but not the EXTRA_ keys,
        // which use a shorter prefix.
        return "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.";
    }

    public Audio442214_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio442214_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist p) {
        // The field is static, so the playlist outlives this service instance and is seen by later
        // instances in the same process.
        currentPlaylist = p;
    }

    /**
     * Save the given playlist to disk. 
     */
    private void savePlaylist(Playlist playlist, final String currentPlaylistFileName) {
        // A null or empty filename is rejected before any loader is made; the error broadcast then
        // carries no filename if it was null.
        if (playlist == null || currentPlaylistFileName == null || "".equals(currentPlaylistFileName)) {
            // Status must be set before broadcastError, which copies the current status into the
            // broadcast.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(currentPlaylistFileName, null);
        } else {
            // SAVING is stored before the save starts so that onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            // This replaces any loader left from a load, so a later cancel reaches the save
            // loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, currentPlaylistFileName);
                    setStatus(PlaylistStatus.SAVED);
                    // SAVED is already stored when this broadcast goes out, so receivers calling
                    // getStatus see the final state.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME,
                            currentPlaylistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(currentPlaylistFileName, null);
                }
            }
        }
    }

    /**
     * Set the PlaylistManager status and save it to shared preferences so
     * other activities can read it and react accordingly. 
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(SHARED_PREFS_NAME,
                MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, newStatus.name());
                // commit() writes synchronously, so getStatus called elsewhere after this returns
                // sees the new value. It blocks while writing, and nearly every caller runs on the
                // worker thread.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error based on current status.
     * 
     * @param filename filename of playlist being loaded or saved (may be null)
     * @param id playlist id of playlist being expanded (may be null)
     */
    private void broadcastError(String filename, String id) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // status is read from the field, so callers must call setStatus first.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            intent.putExtra(EXTRA_ID, id);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Get the playlist loaded by the current service instance. Note that this
     * may be a completely different instance from the current playlist in the
     * {@link AudioService AudioService} instance. 
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Return true if the PlaylistManager is currently expanding a playlist,
     * false otherwise.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        // These checks read the persisted value, so they report the last status written by any
        // instance, even one that has since stopped.
        return (getStatus(ctx) == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the PlaylistManager is currently loading or expanding a
     * playlist, false otherwise.
     */
    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Return true if the PlaylistManager is currently saving or expanding a
     * playlist, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        final PlaylistStatus status = getStatus(ctx);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager. onCreate runs before any intent is handled,
        // so it is set before onHandleIntent uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Only stop the loader if we're not in the middle of saving the playlist.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handle an intent relayed by {@link AudioService AudioService} or an
     * activity.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Intents are handled here one at a time on the worker thread, so a new load, expand or
        // save waits for the previous one to finish.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent
                        .getStringExtra(EXTRA_FILENAME);
                // 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when the intent has no max
                // age, and createLoadIntent always supplies one.
                final long MILLISECONDS_PER_DAY = 24L * 60L * 60L * 1000L;
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY); // once per day
                if (playlistFilename != null  && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation is checked first, so a playlist that finished loading just
                    // before a cancel is reported as CANCELLED_LOADING and is not stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // The playlist was loaded successsfully.
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast so receivers calling
                            // getCurrentPlaylist get the new one.
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    playlistFilename);
                            broadcastIntent.putExtra(EXTRA_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // The playlist didn't load.
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS carries the reason set in loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME,
                                playlistFilename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Bad filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                if (playlist != null) {
                    // There's a playlist to expand.
                    final String playlistId = playlist.id;
                    // All four resource ids must be supplied. A missing one reads as 0, and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent
                            .getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    // A missing filename is null, which passes the empty-string test below;
                    // savePlaylist then reports ERROR_SAVING.
                    final String playlistFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Whether we should save the playlist after expanding it:
                    boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(
                            EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;
                    // The cancel flag set in onStartCommand is checked before any expansion work
                    // starts.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Expand the playlist.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources
                                        .getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                expandedPlaylist = expander.addTracks(
                                        files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // This check runs after expand returns, so a cancel during expansion wins over
                    // any result it produced.
                    if ((expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            // Expanded playlist successfully.
                            setStatus(PlaylistStatus.EXPANDED);
                            AudioService.onPlaylistExpanded(playlist);
                            if (expandedPlaylist != null) {
                                final Intent broadcastIntent = new Intent();
                                broadcastIntent
                                        .setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // As with a load, the expanded playlist is stored before the
                                // broadcast goes out.
                                setCurrentPlaylist(expandedPlaylist);
                                broadcastIntent.putExtra(EXTRA_ID, expandedPlaylist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(expandedPlaylist, playlistFilename);
                            }
                        } else {
                            // Couldn't expand playlist.
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // This saves the static current playlist, which may come from a load or expand run
                // by an earlier instance. If there is none, savePlaylist reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Start service and process the given intent. Cancels the service itself
     * if the given intent is an ACTION_CANCEL.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // the running task at once instead of waiting behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // cancelled, loader and expander are volatile because they are written here on the
                // main thread and read on the worker thread.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf() without a start id ends the service even while other intents are
                // still queued.
                stopSelf();
            }
        }
        // The cancel intent is still queued and later reaches onHandleIntent, where it does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /** utility broadcast manager, for service-to-activity communication */
    private LocalBroadcastManager broadcastManager;

    /** loads and saves the playlist */
    private volatile Playlist.PlaylistLoader loader;

    /** expands the playlist */
    private volatile Playlist.PlaylistExpander expander;

    /** was task cancelled? */
    private volatile boolean cancelled;

    /** current status of service */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /** name of shared preferences file */
    private static final String SHARED_PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager";

    /** key to current status in shared preferences file */
    private static final String STATUS_KEY = "STATUS";

    /** intent actions handled by this service */
    private static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.action.CANCEL";

    /** broadcast actions sent by this service */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442214.PlaylistManager.broadcast.ERROR";

    /** intent extras */
    private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    private static final String EXTRA_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** current playlist of service */
    private static Playlist currentPlaylist;
}
