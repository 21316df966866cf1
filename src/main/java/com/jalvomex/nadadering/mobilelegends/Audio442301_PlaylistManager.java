/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through LocalBroadcastManager. Every step goes through setStatus, which
 * keeps the status in a field and also in SharedPreferences, so the static helpers can query it
 * from other components. The playlist itself lives in a static field that outlives service
 * instances: LOAD puts a fresh playlist there, EXPAND reads it and replaces it with the expanded
 * copy, and SAVE writes it to a file. EXPAND and SAVE therefore need an earlier LOAD or
 * setCurrentPlaylist call. ACTION_CANCEL is handled in onStartCommand, which runs on the main
 * thread. That is why the fields it touches are volatile.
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

public class Audio442301_PlaylistManager extends IntentService {

    /**
     * Last status passed to setStatus. broadcastError copies it into EXTRA_STATUS, and onDestroy
     * reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static so it survives between service instances, because an IntentService stops itself once
     * its queue is empty. It is the hand-off point between LOAD, EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Used for both reading and writing: loadPlaylist and savePlaylist each assign a new one.
     * Cancelling code sets its state directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by ACTION_CANCEL. LOAD checks it after loading, and EXPAND checks it before
     * building.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    public Audio442301_PlaylistManager() {
        super("Audio442301_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Obtained before any intent is handled, so every broadcast path can rely on it being set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading or expanding
        // (but do not cancel saving).
        if ((status != PlaylistStatus.SAVING) && loader != null) {
            // Setting the state to CANCELLED is how the loader is told to stop; loadPlaylist
            // checks isCancelled right after open.
            if (loader.isPending() || loader.isRunning()) {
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
        // A null intent carries no action, so nothing is done and no broadcast is sent.
        if (intent == null) return;

        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);

            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, playlists older than one day are treated as stale;
            // zero or less turns the age check off.
            final long maxAgeMillis =
                intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
            // A null or empty name fails at once; broadcastError leaves out the filename extra
            // when it is null.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // loadPlaylist sets its own status (FRESH, STALE, NOT_FOUND or ERROR_LOADING), or
            // leaves LOADING if it was cancelled.
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Cancellation wins even over a playlist that loaded successfully. The expander
            // checked here may be left over from an earlier EXPAND handled by this same instance.
            if (cancelled || (loader != null && loader.isCancelled()) ||
                    expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }

            if (playlist != null) {
                if (playlist == null) return;

                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast goes out, so receivers that call
                // getCurrentPlaylist already see the new one.
                setCurrentPlaylist(playlist);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(broadcast);
            } else {
                final Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                broadcast.putExtra(EXTRA_STATUS, status.name());
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist playlist = getCurrentPlaylist();

            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            final String playlistId = playlist.id;

            // Each missing extra defaults to 0, which is not a valid resource id for
            // getStringArray, so callers must supply all four array ids.
            final int filesResId =
                intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a non-empty name. A null name still passes this test, and
            // savePlaylist then reports ERROR_SAVING.
            final boolean saveAfter = (!"".equals(filename)) &&
                intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist expandedPlaylist= null;

            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources resources = getResources();
                if (resources == null) {
                    // Hopefully this will never happen, but just in case.
                } else {
                    // Stored in the field before the tracks are built, so a CANCEL arriving during
                    // addTracks or build can reach it.
                    expander =
                        new Playlist.PlaylistExpander(playlist.id,
                            playlist.name);

                    if (expander != null) {
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions =
                            resources.getStringArray(descriptionsResId);
                        String[] trackTypes =
                            resources.getStringArray(trackTypesResId);

                        // Metadata is copied from the loaded playlist; the tracks come from the
                        // four parallel resource arrays.
                        Playlist.PlaylistExpander builder = expander;
                        builder.description = playlist.description;
                        builder.author = playlist.author;
                        builder.category = playlist.category;
                        builder.version = playlist.version;
                        expandedPlaylist = builder.addTracks(files, titles,
                                descriptions, trackTypes).build();
                    }
                }
            }

            // A cancel during the build takes precedence over whatever build returned.
            if (expander != null && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }

            if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);

                if (expandedPlaylist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    setCurrentPlaylist(expandedPlaylist);
                    broadcast.putExtra(EXTRA_PLAYLIST_ID,
                        expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                }
                // savePlaylist moves the status on to SAVING and then to SAVED or ERROR_SAVING,
                // after EXPANDED has already been broadcast.
                if (saveAfter) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            // Saves whatever is current. A null playlist or filename produces ERROR_SAVING plus an
            // error broadcast.
            Playlist playlist = getCurrentPlaylist();
            final String filename =
                intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(playlist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread as each intent arrives, so a CANCEL takes
            // effect while an earlier intent is still being handled on the worker thread.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                // Stop loading/expanding
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when it loaded and is fresh. Cancellation returns null and leaves
     * the status as LOADING; a loader failure returns null with ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Assigned to the field before open, so onStartCommand and onDestroy can cancel a load
        // that is already running.
        loader = new Playlist.PlaylistLoader();
        if (loader == null) return null;

        try {
            long startTime = System.currentTimeMillis();

            loader.open(this, filename);

            if (loader.isCancelled()) {
                return null;
            }
            if (loader.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
            }

            // The playlist's age is the start time minus its saved timestamp. With the default
            // one-day limit of 86,400,000 ms and a timestamp of 1,000, a start at 86,401,000 gives
            // an age of 86,400,000, which counts as FRESH; one millisecond later the playlist is
            // STALE.
            long elapsedTime = startTime - loader.timestamp;

            // A limit of zero or less skips the age test entirely, which is what buildLoadIntent
            // relies on.
            if (maxAgeMillis <= 0 ||
                    (elapsedTime >= 0 && elapsedTime <= maxAgeMillis)) {

                playlist = loader.build(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } else { // age is negative or exceeds maxAgeMillis
                setStatus(PlaylistStatus.STALE);
            }
        } catch (FileNotFoundException fnfe) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) return;

        try {
            loader.save(this, filename);
            // SAVED is set only after save returns without throwing.
            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Writes the field and the preference together. commit writes synchronously, so getStatus sees
     * the new value as soon as this returns. The preference file name must match the one used in
     * getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs =
            getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) return;
        editor.putString(STATUS_PREF_KEY, status.name());
        editor.commit();
    }

    /**
     * Returns UNKNOWN when no status was ever stored. The stored string must name a PlaylistStatus
     * constant for valueOf to accept it.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            context.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs == null) return status;
        if (prefs.contains(STATUS_PREF_KEY)) {
            status =
                PlaylistStatus.valueOf(
                    prefs.getString(STATUS_PREF_KEY,
                        PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Reads the persisted value, so it also works from components that have no reference to the
     * service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING);
    }

    /**
     * Reports the current status field, so every caller calls setStatus first. The filename and
     * playlist id extras are added only when they are not null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

	/**
	 * Action and broadcast names are built from this prefix; the extra keys use their own fixed
	 * prefix.
	 */
	public static String getPrefix() {
		return "com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.";
	}

	public static final String ACTION_LOAD =
		getPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND =
		getPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE =
		getPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL =
		getPrefix() + "action.CANCEL";

	private static final String STATUS_PREF_KEY = "STATUS";

	public static final String EXTRA_FILENAME =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";

	public static final String EXTRA_MAX_AGE_MILLISECS =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";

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
	public static final String EXTRA_PLAYLIST_ID =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";

	public static final String BROADCAST_PLAYLIST_LOADED =
		getPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED =
		getPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED =
		getPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR =
		getPrefix() + "broadcast.ERROR";


	/**
	 * The maximum age is set to 0, which turns off the staleness check, so a load started through
	 * this intent accepts a saved playlist of any age.
	 */
	static Intent buildLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio442301_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

    /**
     * Shared by every service instance and by outside callers, without any locking.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
