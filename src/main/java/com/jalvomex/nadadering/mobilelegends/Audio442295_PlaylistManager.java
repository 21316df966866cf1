/*
 * Background service that loads, expands and saves one shared playlist in response to intents, and
 * reports each outcome through local broadcasts. onHandleIntent runs one intent at a time on the
 * worker thread and dispatches by action. A load stores its result in the static currentPlaylist.
 * An expand builds a larger playlist from that one plus resource string arrays, replaces it, and
 * can save it. A save writes whatever currentPlaylist holds. setStatus keeps each state change in
 * a volatile field and in shared preferences, so the static getStatus helpers can read it
 * elsewhere. Cancel intents are caught in onStartCommand on the main thread; they set flags that
 * the worker checks once loadPlaylist or the expander returns.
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

public class Audio442295_PlaylistManager extends IntentService {
    
	/**
	 * Assigned in onCreate; every result and error broadcast is sent through it, so receivers must
	 * register with LocalBroadcastManager, not the global context.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * The prefix ends with a dot; setStatus and getStatus drop that last character to name the
	 * preferences file, so both must keep using the same expression.
	 */
	private static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Extras use a different prefix from the actions, so senders and receivers must use these
     * constants rather than build keys from ACTION_PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECONDS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    /**
     * LOADED carries the filename and playlist id, NOT_LOADED the status and filename, EXPANDED
     * the id, SAVED the filename, and ERROR the status plus whichever of filename and id is known.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel intent; onHandleIntent checks it after a load and before an expansion is
     * built.
     */
    private volatile boolean cancelled;
	/**
	 * Static, so it outlives a single service instance; load and expand replace it, save reads it,
	 * and the package-level accessors below expose it.
	 */
	private static Playlist currentPlaylist;

	public Audio442295_PlaylistManager() {
		super("Audio442295_PlaylistManager");
	}
	
    /**
     * Creates an intent that loads the given playlist file regardless of its age.
     */
    /*package*/
    static Intent createLoadIntent(final Context context,
                                   final String filename)
    {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio442295_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness test in loadPlaylist, because that test needs
        // maxAgeMillisec > 0; a week-old file still loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECONDS, 0L);
        return intent;
    }
    
    public static String getActionPrefix() {
    	return ACTION_PREFIX;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, loader holds the playlist being written, so it is left untouched;
        // otherwise a pending or running load is marked cancelled.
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
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) { // Load playlist
                setStatus(PlaylistStatus.LOADING);
                final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing, playlists older than one day are
                // treated as stale.
                final long maxAgeMillisec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS,
                                                                DateUtils.DAY_IN_MILLIS);
                // An empty name is rejected as well as null; broadcastError adds no filename extra
                // when the name is null.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
                else {
                    // loadPlaylist sets the status itself (FRESH, STALE, NOT_FOUND or
                    // ERROR_LOADING) and returns null on any outcome but success.
                    final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisec);
                    // Cancellation is tested before the result, so a playlist that finished
                    // loading after a cancel is discarded and never stored.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        // Loading has been cancelled
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    }
                    else if (playlist != null) {
                        // Playlist loaded
                        if (playlist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist is stored before the broadcast is sent, so a receiver
                            // can read it at once through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                    }
                    else {
                        // Here the status extra carries the reason, so receivers can tell STALE
                        // from NOT_FOUND or ERROR_LOADING.
                        final Intent newIntent = new Intent();
                        newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        newIntent.putExtra(EXTRA_STATUS, status.name());
                        newIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastManager.sendBroadcast(newIntent);
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) { // Expand playlist
                setStatus(PlaylistStatus.EXPANDING);
                // This local snapshot shadows the static field, so the whole expansion works on
                // one playlist even if setCurrentPlaylist runs in the meantime.
                final Playlist currentPlaylist = Audio442295_PlaylistManager.currentPlaylist;
                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    // A missing extra leaves 0, which is not a valid resource id, so
                    // getStringArray below would throw Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = false;
                    // Saving after expansion is only honoured for a non-empty name; a null name
                    // passes this test, but savePlaylist then rejects it with ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // An early cancel reports CANCELLED_EXPANDING and returns before anything is
                    // built, leaving currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // A new expander is made for each intent and kept in the field so a
                            // cancel can reach it; the copied metadata carries over into the built
                            // playlist.
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                final String[] files = r.getStringArray(filesResId);
                                final String[] titles = r.getStringArray(titlesResId);
                                final String[] descriptions = r.getStringArray(descriptionsResId);
                                final String[] trackTypes = r.getStringArray(trackTypesResId);
                                expander.description = currentPlaylist.description;
                                expander.category = currentPlaylist.category;
                                expander.author = currentPlaylist.author;
                                expander.version = currentPlaylist.version;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during addTracks or build is caught here, and the
                    // built result is dropped.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the snapshot from before expansion; only after
                        // that does the static field take the expanded playlist.
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            final Intent newIntent = new Intent();
                            newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio442295_PlaylistManager.currentPlaylist = expandedPlaylist;
                            newIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(newIntent);
                        }
                        // The save runs on the same worker thread after the broadcast, moving the
                        // status from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                }
                else {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) { // Save playlist
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whichever playlist was last loaded, expanded or set; a null playlist or
                // name ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }
    
    /**
     * onStartCommand runs on the main thread before the intent is queued, so a cancel can reach a
     * load or expand that is still running on the worker.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still queued by super; when it reaches onHandleIntent, that branch
        // does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Loads the playlist file; returns null if it is missing, unreadable, cancelled
     * or older than maxAgeMillisec (when that is positive).
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisec) {
        // The loader is stored in the field so onStartCommand and onDestroy can mark it cancelled
        // while open runs.
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                final long start = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // The age is measured from when the load began; with the one-day default and a
                    // timestamp two days old, diff is 172800000 > 86400000, so the result is STALE
                    // and null. A timestamp in the future gives a negative diff and is also stale.
                    final long diff = start - loader.timestamp;
                    if (maxAgeMillisec > 0 && (diff < 0 || diff > maxAgeMillisec)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    playlist = loader.build(this);
                    setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
                }
                else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // The field is replaced with a loader that wraps the playlist, which is why onDestroy
            // skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // SAVED and its broadcast happen only if save returns normally; the return skips
                // the shared error path below.
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                final Intent newIntent = new Intent();
                newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(newIntent);
                return;
            }
            catch (final IOException e) {
                // After the stack trace is printed, control falls through to the ERROR_SAVING path
                // below.
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Stores the status in memory and in the shared preferences.
     */
    private void setStatus(final PlaylistStatus s) {
        // broadcastError and the NOT_LOADED broadcast read this in-memory copy.
        status = s;
        final SharedPreferences preferences = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", s.name());
                // commit writes synchronously, so a getStatus call made right after sees the new
                // value.
                editor.commit();
            }
        }
    }
    
    /**
     * Reads the last stored status from the shared preferences.
     */
    /*package*/
    static PlaylistStatus getStatus(final ContextWrapper context) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant; setStatus only stores s.name().
            status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    /**
     * The broadcast always includes the current status; filename and id are added only when
     * non-null, so receivers must allow for their absence.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent newIntent = new Intent();
        newIntent.setAction(BROADCAST_ERROR);
        newIntent.addCategory(Intent.CATEGORY_DEFAULT);
        newIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            newIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(newIntent);
    }

    /**
     * The next save or expand works on the playlist set here.
     */
    static void setCurrentPlaylist(final Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they need only a ContextWrapper and no running
     * service instance.
     */
    static boolean isExpanding(final android.content.ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
