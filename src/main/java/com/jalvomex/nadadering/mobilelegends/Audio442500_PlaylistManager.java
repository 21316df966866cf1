/*
 * Runs playlist work as an IntentService: LOAD, EXPAND and SAVE intents are handled one at a time
 * on a worker thread, while CANCEL is caught in onStartCommand on the main thread so it can reach
 * work already running. Each step records its progress through setStatus, which updates a volatile
 * field and also persists it to private SharedPreferences. That lets the static getStatus helpers
 * answer from any Context without a service instance. Results go out as local broadcasts whose
 * actions start with getActionPrefix. The static currentPlaylist carries a loaded playlist into
 * later EXPAND and SAVE requests and into other callers.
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
 * Service responsible for loading and storing playlists.
 */
public class Audio442500_PlaylistManager extends IntentService {
    /**
     * Both loading and saving replace this loader. It is volatile because onStartCommand and
     * onDestroy read it on the main thread while onHandleIntent uses it on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent in onStartCommand. Nothing here clears it, so it stays true for the
     * rest of this service instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the value of the last setStatus call. broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it, so setStatus must come before them.
     */
    private volatile PlaylistStatus status;

    /** The (singleton) current playlist. */
	private static Playlist currentPlaylist;

    /**
     * Standard service constructor for IntentService.
     */
	public Audio442500_PlaylistManager() {
        // The name given to the IntentService worker thread.
        super("Audio442500_PlaylistManager");
        // Only the in-memory field is set here; the persisted value stays as it was until the
        // first setStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

	/**
	 *	Loads a playlist from the given file, unless it is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
		Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The clock is read before open, so time spent reading the file does not count
				// toward the playlist's age.
				long now = System.currentTimeMillis();
                loader.open(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadTime = loader.timestamp;
                    long age = now - loadTime;
                    // A maxAgeMillis of 0 turns off the age check. With the one-day default of
                    // 86,400,000 ms, a file stamped 25 hours ago has an age of 90,000,000, so it
                    // is STALE and null is returned. A timestamp in the future gives a negative
                    // age and is also STALE.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // AudioService is told about the playlist before it is returned.
                        // onHandleIntent then stores it as currentPlaylist and broadcasts it.
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
			} catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null when the playlist is stale, not found, failed to load, or was cancelled.
		return playlist;
	}

    /**
     * Every action and broadcast name is this prefix plus a suffix, so senders and receivers must
     * build names the same way.
     */
    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.";
    }

    /**
     * Sends the current status field together with whichever identifiers are non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
        if (playlistId != null) broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * A max age of 0 turns off the staleness check, so the file loads whatever its age. A LOAD
     * intent without this extra gets a one-day limit instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent loadIntent = new Intent(getActionPrefix() + "action.LOAD", null, context, Audio442500_PlaylistManager.class);
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
        return loadIntent;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the enum name that setStatus persisted and falls back to UNKNOWN when nothing has been
     * stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus defaultValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager", MODE_PRIVATE);
        return prefs != null && prefs.contains("STATUS")
                ? PlaylistStatus.valueOf(prefs.getString("STATUS", defaultValue.name()))
                : defaultValue;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets callers outside the service replace the playlist that EXPAND and SAVE will work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty fileName, or an IOException all end up on the ERROR_SAVING
     * path below.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // Saving reuses the loader field. This is why onDestroy checks for SAVING, so it does
            // not cancel a save in progress.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
                // Returning here skips the error status and error broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // An error occurred if we get here.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * The field is updated first so that broadcasts sent right afterwards read the new value.
     * commit writes synchronously, so getStatus callers see the change at once.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    @Override
	public void onCreate () {
        super.onCreate();
        // Created here because every broadcast in onHandleIntent needs it, and onCreate runs
        // before any intent is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
        // Cancel any loading or expanding in progress.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    // Just cancel the loading.
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
	protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if ((getActionPrefix() + "action.LOAD").equals(action)) {
                /** ACTION LOAD */
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // If the extra is missing, the limit defaults to one day.
                long maxAgeMillis = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails straight away, without creating a loader.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                    // Cancellation wins over the result, even when a playlist was built. An
                    // expander left over from an earlier EXPAND can also cause this branch.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is set before the broadcast, so receivers that
                                // call getCurrentPlaylist get the new playlist.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
                                broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                                broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // This can be STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
                /** ACTION EXPAND */
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setCurrentPlaylist stored. If nothing is there,
                // it falls to ERROR_EXPANDING at the end.
                final Playlist playlist = Audio442500_PlaylistManager.getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // A resource ID extra that is missing defaults to 0.
                    final int filesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                    // Only an empty string counts as not relevant. A null filename still allows
                    // saving, and savePlaylist then reports ERROR_SAVING for it.
                    final boolean relevant = !"".equals(fileName);
                    final boolean saveAfterExpanding = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) && relevant;
                    Playlist expandedPlaylist = null;
                    // This check runs before any resources are read, so a pending cancel skips the
                    // whole expansion.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = this.getResources();
                        if (resources != null) {
                            // Resources is not null
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {
                                // Expander is instantiated.
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                // The four resource arrays are passed to addTracks together, in
                                // the same order.
                                expandedPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancellation during building takes priority over a result that was built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist becomes the expanded playlist before the broadcast.
                            // Any save comes after, so PLAYLIST_EXPANDED is sent before
                            // PLAYLIST_SAVED.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else {
                /** ACTION_SAVE */
                if ((getActionPrefix() + "action.SAVE").equals(action)) {
                    setStatus(PlaylistStatus.SAVING);
                    Playlist playlist = Audio442500_PlaylistManager.getCurrentPlaylist();
                    final String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                    // savePlaylist sets SAVING again and sends either the saved broadcast or the
                    // error broadcast.
                    savePlaylist(playlist, fileName);
                } else {
                    /** ACTION CANCEL */
                    if ((getActionPrefix() + "action.CANCEL").equals(action)) {
                        // Cancelling is handled in onStartCommand.
                    }
                }
            }
        }
    }

    @Override
	public int onStartCommand (Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a cancel can reach work the
        // worker thread is doing now.
        if (intent != null && (getActionPrefix() + "action.CANCEL").equals(intent.getAction())) {
            // Cancel any loading or expanding in progress.
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;    // Just cancel the loading.
            }
            if (expander != null) {
                expander.cancel();
            }
            // stopSelf leads to onDestroy, which checks the loader and expander again.
            stopSelf();
        }
        // The CANCEL intent is still passed on to the queue; onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
