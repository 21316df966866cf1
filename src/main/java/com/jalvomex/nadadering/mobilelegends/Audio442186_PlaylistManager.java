package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Extends IntentService to run in a separate, background thread.
 *
 * Assumption: intentService is started whenever a new playlist must be loaded and handled.
 * Only handles one playlist at a time.
 * Any other intents will be queued after the initial one.
 */
public class Audio442186_PlaylistManager extends IntentService {
    /**
     * Volatile because onStartCommand and onDestroy read it on the main thread while
     * onHandleIntent writes it on the worker thread. setStatus keeps it equal to the value stored
     * in SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives this service instance. ACTION_EXPAND and ACTION_SAVE take no playlist
     * on the intent and work on this one.
     */
    private static Playlist currentPlaylist;

    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread. It is never reset,
     * so it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public static final String PACKAGE_NAME = "com.jalvomex.nadadering.mobilelegends";

    /**
     * PACKAGE_NAME is a compile-time constant, so it is already set when the static fields below
     * call this. ACTION_CANCEL becomes
     * "com.jalvomex.nadadering.mobilelegends.Audio442186.PlaylistManager.action.CANCEL".
     */
    public static String getActionPrefix() {
        return PACKAGE_NAME + ".Audio442186.PlaylistManager.";
    }

    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * The extras use the ".PlaylistManager.extra." prefix, not getActionPrefix().
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILENAME = PACKAGE_NAME + ".PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_NAME + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_NAME + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_NAME + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = PACKAGE_NAME + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_NAME + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * The status is stored here so that activities can read it through readStatus without binding
     * to the service.
     */
    public static final String PREFS_NAME = PACKAGE_NAME + ".Audio442186.PlaylistManager";
    public static final String PREF_STATUS_NAME = "STATUS";

    public Audio442186_PlaylistManager() {
        super("Audio442186_PlaylistManager");
    }

    /**
     * Helper method to create a load intent.
     *
     * @return intent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442186_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 means any saved playlist is accepted. Without this extra, onHandleIntent
        // applies a 24-hour limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Reads, if it is available, the PlaylistStatus of the PlaylistManager from SharedPreferences.
     * @return the PlaylistStatus, or UNKNOWN if not available.
     */
    static PlaylistStatus readStatus(ContextWrapper activity) {
        // valueOf throws IllegalArgumentException for a stored string that names no
        // PlaylistStatus. setStatus only ever stores name() values.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains(PREF_STATUS_NAME)) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString(PREF_STATUS_NAME, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio442186_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Returns true if our PlaylistManager status is EXPANDING.
     *
     * @param activity An Activity with the correct settings to get SharedPreferences.
     * @return true if the status is EXPANDING.
     */
    static boolean isExpanding(ContextWrapper activity) {
        return readStatus(activity) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if our PlaylistManager status is LOADING or EXPANDING.
     *
     * @param activity An Activity with the correct settings to get SharedPreferences.
     * @return true if the status is LOADING or EXPANDING.
     */
    static boolean isLoadingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if our PlaylistManager status is SAVING or EXPANDING.
     *
     * @param activity An Activity with the correct settings to get SharedPreferences.
     * @return true if the status is SAVING or EXPANDING.
     */
    static boolean isSavingOrExpanding(ContextWrapper activity) {
        PlaylistStatus status = readStatus(activity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this, so they are delivered only inside this app's process.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // force cancel the loader unless we are saving, and cancel any expanding.
        if (this.status != PlaylistStatus.SAVING && this.playlistLoader != null
                && (this.playlistLoader.isRunning() || this.playlistLoader.isPending())) {
            // With status SAVING, a running loader is left alone here.
            this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    /**
     * Executes an Intent sent in an async start command.
     */
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time. A null intent is ignored.
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename is checked, so isLoadingOrExpanding reports true at
                // once.
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is one day, and it applies only when the
                // extra is absent.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // loadPlaylist leaves the status as FRESH, STALE, NOT_FOUND or ERROR_LOADING.
                    // It stays LOADING if the loader was cancelled.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // a cancelled service, loader or expander ends loading without a result
                    if (this.cancelled || (this.playlistLoader != null && this.playlistLoader.isCancelled())
                            || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before the broadcast, so receivers that call
                                // getCurrentPlaylist get the new playlist.
                                Audio442186_PlaylistManager.currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                        } else {
                            Intent playlistIntent = new Intent();
                            playlistIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The receiver tells STALE, NOT_FOUND and load errors apart by this
                            // status name.
                            playlistIntent.putExtra(EXTRA_STATUS, this.status.name());
                            playlistIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(playlistIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // The playlist to expand is the current playlist; it cannot be passed on an intent.
                Playlist playlist = Audio442186_PlaylistManager.currentPlaylist;
                if (playlist == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String pid = playlist.id;
                    // An absent id reads as 0. All four ids are passed straight to getStringArray.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off. A null filename passes this check, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // A cancel that arrived before this point skips expansion entirely.
                    if (this.cancelled) {
                        expandedPlaylist = null;
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                        return;
                    } else {
                        expandedPlaylist = expandPlaylist(playlist,
                                filesResId, titlesResId, descriptionsResId, trackTypesResId);
                    }
                    // a cancelled expander ends expanding and any saving
                    if ((this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pid);
                    } else if (expandedPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        // AudioService gets the playlist as it was before expansion. The expanded
                        // one is published just below.
                        AudioService.onPlaylistExpanded(playlist);
                        // the expanded playlist becomes the current playlist
                        if (expandedPlaylist != null) {
                            Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers read the expanded
                            // playlist through getCurrentPlaylist.
                            Audio442186_PlaylistManager.currentPlaylist = expandedPlaylist;
                            playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.broadcastManager.sendBroadcast(playlistExpandedIntent);
                        }
                        // save the expanded playlist if requested
                        if (saveAfterExpanding) {
                            // Runs on the same worker thread after EXPANDED. Status then moves on
                            // to SAVING, and then to SAVED or ERROR_SAVING.
                            this.savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pid);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever playlist is current. A null playlist or filename gives
                // ERROR_SAVING.
                savePlaylist(Audio442186_PlaylistManager.currentPlaylist, filename);
            }
        }
    }

    /**
     * Loads a playlist of media items from the file {@code filename}. Maintains loading status.
     *
     * @param filename The name of the playlist file.
     * @param maxAge A time in milliseconds; if the playlist was saved longer ago, don't use it. Zero or less
     *               means no limit.
     * @return playlist or null if unable to load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Replaces any earlier loader, so a cancel or onDestroy reaches the one in use.
        this.playlistLoader = new PlaylistLoader();
        if (this.playlistLoader != null) {
            try {
                // Taken before loading, so the load's own duration doesn't count toward the age.
                long currTime = System.currentTimeMillis();
                this.playlistLoader.open(this, filename);
                if (!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
                    long playlistAge = currTime - this.playlistLoader.timestamp;
                    // Example: savedTime 1,000 and currTime 86,402,000 give an age of 86,401,000,
                    // over 86,400,000, so STALE. A negative age (savedTime in the future) is stale
                    // unless maxAge <= 0.
                    if (maxAge <= 0 || (playlistAge >= 0 && playlistAge <= maxAge)) {
                        playlist = this.playlistLoader.build(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                } else if (this.playlistLoader.hasFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This must stay before the IOException catch because FileNotFoundException is a
                // subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    @Override
    /**
     * Handles a cancel request immediately, before any queued intents are processed.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before any queued intent is
        // handled. So a cancel reaches a load or expansion that is already under way.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            // Allow loader to be force cancelled.
            if (this.playlistLoader != null) {
                this.playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
            // allow expander to be interrupted and not continue
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }
            // IntentService's onDestroy stops the worker queue, so intents still waiting are not
            // handled. The one in progress runs to its end.
            this.stopSelf();
        }
        // ACTION_CANCEL matches no branch in onHandleIntent, so queuing it does nothing more.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Expands a playlist with the tracks from the given string array resources.
     *
     * @param playlist The current playlist.
     * @param filesResId The R.array id where file names are stored.
     * @param titlesResId The R.array id where titles are stored.
     * @param descriptionsResId The R.array id where descriptions are stored.
     * @param trackTypesResId The R.array id where track types are stored.
     * @return the expanded playlist, or null if the resources are not available.
     */
    private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId) {
        Playlist expandedPlaylist = null;
        Resources resources = this.getResources();
        if (resources != null) {
            // Stored in the field before expansion, so a cancel can reach it while it runs. The
            // header fields copied below carry over into the expanded playlist.
            this.playlistExpander = new PlaylistExpander(playlist.id, playlist.name);
            if (this.playlistExpander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.playlistExpander.description = playlist.description;
                this.playlistExpander.author = playlist.author;
                this.playlistExpander.category = playlist.category;
                this.playlistExpander.version = playlist.version;
                expandedPlaylist = this.playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
            }
        }
        return expandedPlaylist;
    }

    /**
     * Saves the given playlist.
     *
     * Intent broadcast on success:
     * BROADCAST_PLAYLIST_SAVED with the filename in EXTRA_FILENAME. On failure an error is broadcast.
     *
     * @param playlist current playlist to write out.
     * @param filename The file where the playlist should be saved.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field. Because status is SAVING, onDestroy will not cancel this
            // save.
            this.playlistLoader = new PlaylistLoader(playlist);
            if (this.playlistLoader == null) {
                return;
            }
            try {
                this.playlistLoader.save(this, filename);
                // SAVED and its broadcast happen only when save returns without an IOException.
                this.setStatus(PlaylistStatus.SAVED);
                Intent playlistIntent = new Intent();
                playlistIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistIntent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(playlistIntent);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Saves the current status to shared preferences.
     * @param newStatus the status to set and save.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;
        SharedPreferences sharedPref = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS_NAME, newStatus.name());
                // commit() writes synchronously, so readStatus elsewhere sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error message to the consumer using the status of this and the supplied values.
     *
     * @param filename The name of the file to broadcast in an extra under EXTRA_FILENAME.
     * @param pid The playlist id to broadcast in an extra under EXTRA_PLAYLIST_ID.
     */
    private void broadcastError(String filename, String pid) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status first; it is what tells the receiver which operation failed. Null
        // filename or pid values are left out of the intent.
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (pid != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, pid);
        }
        this.broadcastManager.sendBroadcast(errorIntent);
    }
}
