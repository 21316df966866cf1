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
 * IntentService handles one intent at a time on a single worker thread. Only a cancel request is
 * acted on sooner, from onStartCommand on the main thread, which is why the shared fields are
 * volatile.
 */
public class Audio442306_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442306.PlaylistManager.";
    /**
     * Extras use a shorter prefix than actions, so senders and receivers must use these exact
     * constants rather than rebuilding the strings.
     */
    private static final String EXTRA_PREFIX = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.";

    // Constants for the intent actions for loading and saving playlists:
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    // Constants for the intent actions broadcast to the registered Action Listener:
    private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";


    // Constants for extra data in the input intents:
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Constants for extra data in the broadcast intents:
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    // Shared preferences file for the status of the playlist manager:
    private static final String PLAYLIST_MANAGER_SHARED_PREFS = "com.jalvomex.nadadering.mobilelegends.Audio442306.PlaylistManager";

    // Current status of this playlist manager:
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set once a cancel request has been received:
    private volatile boolean cancelled;

    // The most recent playlist (loaded or expanded):
    private static Playlist loadedPlaylist;

    private volatile Playlist.PlaylistLoader storage;    // load/save only
    private volatile Playlist.PlaylistExpander expander; // expansion only

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Creates a new Audio442306_PlaylistManager
     */
    public Audio442306_PlaylistManager() {
        super("Audio442306_PlaylistManager");
    }

    /**
     * Stores the playlist manager's current status:
     *
     * @param status the playlist manager's current status
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first so broadcastError reports the new value. commit() writes
        // synchronously, so readStatus elsewhere sees the change at once.
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Retrieves the playlist manager's most recent recorded status:
     *
     * @param context context within which the shared preferences are retrieved
     * @return the playlist manager's most recently recorded status
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences(PLAYLIST_MANAGER_SHARED_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if a stored name no longer matches a
                // PlaylistStatus constant, so renaming constants affects statuses already saved.
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistStatus;
    }

    /**
     * Broadcasts an error message to registered Action Listeners. Either
     * fileName from an input intent or playlistId from a manipulated
     * (loaded, expanded, or saved) playlist may also be relevant:
     *
     * @param fileName   relevant filename from an input intent (optional)
     * @param playlistId relevant playlist Id from the manipulated playlist (optional)
     */
    private void broadcastError(String fileName, String playlistId) {
        // Send a broadcast to any registered Action Listeners:
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the prefix of the action names handled and broadcast by this service:
     *
     * @return a String with the action prefix
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Builds and returns the loadPlaylist Intent for the given filename:
     *
     * @param context  context within which the intent is built
     * @param fileName fileName of the playlist file to be loaded
     * @return an Intent with the loadPlaylist action and parameters to be run using Context.startService
     */
    static Intent buildLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442306_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Zero means no age limit. When this extra is absent, onHandleIntent applies a one-day
        // limit instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Marks loadedPlaylist as the most recently loaded,
     * expanded or saved playlist:
     *
     * @param playlist the most recently loaded, expanded, or saved playlist
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Returns the most recently loaded, expanded, or saved playlist:
     *
     * @return the most recently used Playlist object
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Determines whether the playlist manager is expanding another playlist:
     *
     * @param context context within which the shared preferences are retrieved
     * @return true if the playlist manager is expanding another playlist; false otherwise
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted status, so a status written before the process died is still
        // reported until the next setStatus.
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist manager is loading or expanding another playlist:
     *
     * @param context context within which the shared preferences are retrieved
     * @return true if the playlist manager is loading or expanding another playlist; false otherwise
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines whether the playlist manager is saving or expanding another playlist:
     *
     * @param context context within which the shared preferences are retrieved
     * @return true if the playlist manager is saving or expanding another playlist; false otherwise
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus playlistStatus = readStatus(context);
        return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Loads the playlist for the given fileName from persistent storage:
     *
     * @param fileName        name of the playlist file
     * @param maxAgeMilliSecs maximum number of milliseconds since the file timestamp (no limit if not positive)
     * @return an updated Playlist object if the file exists and is less than maxAgeMilliSecs old
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        Playlist playlist = null;
        storage = new Playlist.PlaylistLoader();
        if (storage != null) {
            try {
                // Taken before the read so that time spent reading doesn't add to the file's age.
                long currentTimeMilliSecs = System.currentTimeMillis();
                storage.open(this, fileName);
                // A cancel returns null without changing the status, so it stays LOADING.
                // onHandleIntent then tells a cancel apart through storage.isCancelled().
                if (storage.isCancelled()) {
                    return playlist;
                }
                if (storage.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return playlist;
                }
                long playlistAgeMilliSecs = currentTimeMilliSecs - storage.timestamp;
                // A non-positive limit accepts any age. With a limit, a future timestamp (negative
                // age) counts as stale. For example, a limit of 86400000 and an age of 90000000
                // gives STALE and a null result.
                if (maxAgeMilliSecs <= 0 || (playlistAgeMilliSecs >= 0 && playlistAgeMilliSecs <= maxAgeMilliSecs)) {
                    playlist = storage.build(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent sends any broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // FileNotFoundException is an IOException, so this catch must stay before the
                // general one.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /*
     * A minimal onCreate to fetch the LocalBroadcastManager:
     */
    @Override
    public void onCreate() {
        // Initialize the superclass:
        super.onCreate();
        // Fetch the Local Broadcast Manager:
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish so the file isn't cut off midway. Reads and any
        // expansion are cancelled.
        if (status != PlaylistStatus.SAVING && storage != null && (storage.isRunning() || storage.isPending())) {
            // Cancel the storage work if PlaylistManager is not in the middle of saving data:
            storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches the current
        // work at once instead of waiting behind it. The cancel intent is still handed to super,
        // and onHandleIntent later ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (storage != null) {
                // Cancel any load or save in progress:
                storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Either loads the playlist for a given fileName from persistent storage; expands the loaded
     * playlist with the tracks from the application resources and optionally saves it to disk;
     * or saves the previously loaded playlist to disk, per the input intent:
     *
     * @param intent the input intent with the command to be executed
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An absent extra means a 24-hour limit. buildLoadIntent always sends 0, which
                // means no limit.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (fileName == null || "".equals(fileName)) {
                    // Explicitly record the playlist status, broadcast an error message to any registered Action Listeners,
                    // and return:
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                // Any cancel seen after the read wins over the result, even over a playlist that
                // loaded successfully.
                if (!cancelled && (storage == null || !storage.isCancelled()) && (expander == null || !expander.isCancelled())) {
                    if (playlist != null) {
                        if (playlist != null) {
                            // Send a broadcast to any registered Action Listeners:
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // loadedPlaylist is replaced only by a successful, uncancelled load.
                            loadedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Send a broadcast to any registered Action Listeners:
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Explicitly record the playlist status, broadcast an error message to any registered Action Listeners,
                    // and return:
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = Audio442306_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    String playlistId = playlist.id;
                    boolean doSave = false;
                    // Id 0 is never a valid resource, so getStringArray throws
                    // Resources.NotFoundException if any of these four extras is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check; savePlaylist then rejects it with
                    // ERROR_SAVING.
                    if (!"".equals(fileName)) {
                        doSave = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expanded_playlist = null;
                    if (cancelled) {
                        // Explicitly record the playlist status and broadcast an error message to any registered
                        // Action Listeners:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources appResources = this.getResources();
                        if (appResources != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel it while
                            // tracks are being added.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                String[] filePaths = appResources.getStringArray(filesResId);
                                String[] titles = appResources.getStringArray(titlesResId);
                                String[] descriptions = appResources.getStringArray(descriptionsResId);
                                String[] trackTypes = appResources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the source playlist's id, name,
                                // author, category, description and version.
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.description = playlist.description;
                                expander.version = playlist.version;
                                expanded_playlist = expander.addTracks(filePaths, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expansion may have been cancelled meanwhile:
                    if (expander != null && expander.isCancelled()) {
                        // Explicitly record the playlist status, broadcast an error message to any registered Action Listeners,
                        // and return:
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if (expanded_playlist != null) {
                        // Explicitly record the playlist status:
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded_playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before saving, so a later ACTION_SAVE writes the expanded
                            // playlist.
                            loadedPlaylist = expanded_playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded_playlist.id);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (doSave) {
                            // Runs within this same call. After the EXPANDED broadcast has gone
                            // out, the status moves to SAVING and then to SAVED or ERROR_SAVING.
                            this.savePlaylist(expanded_playlist, fileName);
                        }
                    } else {
                        // Explicitly record the playlist status:
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Explicitly record the playlist status:
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the checks in savePlaylist so isSavingOrExpanding is true at once. A
                // null playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio442306_PlaylistManager.getLoadedPlaylist();
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // The cancel flag is already set in the onStartCommand method
            }
        }
    }

    /**
     * Writes the playlist to fileName. It needs a non-null playlist and a non-empty name;
     * otherwise it records ERROR_SAVING and broadcasts an error. storage is replaced here, and
     * onDestroy leaves it running while the status is SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // Explicitly record the playlist status:
            setStatus(PlaylistStatus.SAVING);
            storage = new Playlist.PlaylistLoader(playlist);
            if (storage == null) {
                return;
            }
            try {
                storage.save(this, fileName);
                // Explicitly record the playlist status, broadcast an intent to any registered Action Listeners,
                // and return:
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                localBroadcastManager.sendBroadcast(broadcastIntent);
                // Returning here keeps a successful save from reaching the error path below.
                return;
            } catch (IOException e) {
                // A failed write falls through to ERROR_SAVING and the error broadcast.
                e.printStackTrace();
            }
        }
        // Explicitly record the playlist status and broadcast an error message to any registered Action Listeners:
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
}
