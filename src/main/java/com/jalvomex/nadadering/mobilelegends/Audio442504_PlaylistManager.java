/*
 * Handles playlist load, expand and save requests one at a time on the IntentService worker
 * thread, while cancel requests are caught earlier in onStartCommand on the main thread. Each step
 * records a status in the instance field and in shared preferences, so static helpers such as
 * getStatus, isLoading and isSaving can read it from any context. A loaded or expanded playlist is
 * kept in the static currentPlaylist, which later expand and save requests work on. Results go out
 * as local broadcasts carrying the filename, playlist id or status name.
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

public class Audio442504_PlaylistManager extends IntentService {

    /**
     * The action and broadcast names below begin with this prefix; the extra keys use a shorter
     * one that does not.
     */
    private static final String PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.";
    private static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    private static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442504.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Used when a load intent has no max-age extra: 86400000 ms is 24 hours, so a saved playlist
     * older than a day counts as stale.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
	
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Holds the loader of the current load or save so onStartCommand and onDestroy can mark it
     * cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only in onStartCommand; checked after a load and before an expansion starts.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;
    
    /**
     * Static, so it outlives this service instance and is shared between requests and with package
     * code through setCurrentPlaylist and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    
    /*package*/ static Intent createLoadIntent(Context context, String filename) {
    	// A max age of 0 turns off the age check in loadPlaylist, unlike the 24-hour default used
    	// when the extra is absent.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio442504_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

	/**
	 * Returns null when the playlist is missing, stale, unreadable, cancelled or failed. Status is
	 * set for all but a cancel, where it stays as the caller left it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilisecs) {
    	Playlist playlist = null;
        // Stored in the field before open runs so a cancel request can reach the loader while it
        // reads.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open, so the age is measured from when loading began.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // The age check applies only when maxAgeMilisecs is positive, and a timestamp
                    // in the future (negative age) is stale too; for example a max of 86400000 and
                    // a file written 90000000 ms ago gives STALE and a null result.
                    if ((maxAgeMilisecs > 0L) && ((age < 0L) || (age > maxAgeMilisecs))) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before onHandleIntent sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
                    // A cancelled loader sets no status here; onHandleIntent then reports
                    // CANCELLED_LOADING.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because it is a subclass, so a missing file yields
                // NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
	
    /*package*/ static PlaylistStatus getStatus(ContextWrapper ctxWrapper) {
    	// Returns UNKNOWN when setStatus has never written the key; Enum.valueOf throws
    	// IllegalArgumentException if the stored string is not a PlaylistStatus name.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = ctxWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    	if ((prefs != null) && prefs.contains(KEY_STATUS)) {
    		status = Enum.valueOf(PlaylistStatus.class, prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    
	public static String getActionPrefix() {
		return PREFIX;
	}
	
	/*package*/ static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
    }

	/*package*/ static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/*package*/ static boolean isLoading(ContextWrapper ctxWrapper) {
    	PlaylistStatus status = getStatus(ctxWrapper);
    	// EXPANDING counts as loading here and also as saving in isSaving.
    	return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

	/*package*/ static boolean isSaving(ContextWrapper ctxWrapper) {
		PlaylistStatus status = getStatus(ctxWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	private void savePlaylist(Playlist newPlaylist, String filename) {
    	// A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
    	// broadcast, leaving the loader field untouched.
    	if ((newPlaylist == null) || (filename == null) || "".equals(filename)) {
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
            return;
    	}
        setStatus(PlaylistStatus.SAVING);
        // Replaces any load loader; while status is SAVING, onDestroy does not mark this one
        // cancelled.
        loader = new Playlist.PlaylistLoader(newPlaylist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Broadcast result
            	Intent intent =  new Intent();
            	intent.setAction(BROADCAST_PLAYLIST_SAVED);
            	intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
            	// broadcastManager is set in onCreate, which runs before any intent is handled.
            	broadcastManager.sendBroadcast(intent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

	/*package*/ static boolean isExpanding(ContextWrapper ctxWrapper) {
		return getStatus(ctxWrapper) == PlaylistStatus.EXPANDING;
	}
	
	private void setStatus(PlaylistStatus status) {
        this.status = status;
        // commit writes synchronously, so the static status readers see the new value before the
        // next step runs.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_STATUS, status.name());
                editor.commit();
            }
        }
    }

    public Audio442504_PlaylistManager() {
        // The name is given to the worker thread that runs onHandleIntent.
        super("Audio442504_PlaylistManager");
    }
    
    @Override
	public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}
    
    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless a save is under way; a live
        // expander is cancelled as well.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

	@Override
    protected void onHandleIntent(Intent intent) {
    	if (intent == null) {
    		return;
    	}
        String action = intent.getAction();

        // Load a playlist
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written before the filename is checked, so a missing filename moves from
            // LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            Playlist playlist = null;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            long maxAgeMilisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLIS);
            if ((filename != null) && !"".equals(filename)) {
                playlist = loadPlaylist(filename, maxAgeMilisecs);
            } else {
            	setStatus(PlaylistStatus.ERROR_LOADING);
            	broadcastError(filename, null);
                return;
            }
            // Checked after loadPlaylist returns: the cancel flag, a cancelled loader or a
            // cancelled expander from an earlier expansion all give CANCELLED_LOADING, even if a
            // playlist was built.
            if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
            	broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
            	// Broadcast result
            	if (playlist != null) {
            		Intent broadcast =  new Intent();
            		broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            		// currentPlaylist changes only on a successful load, and later expand and save
            		// requests use it.
            		currentPlaylist = playlist;
            		broadcast.putExtra(EXTRA_FILENAME, filename);
            		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            		broadcastManager.sendBroadcast(broadcast);
            	}
            } else {
            	// Failed loading of playlist - playlist doesn't exist or is stale
            	Intent i =  new Intent();
            	i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	i.addCategory(Intent.CATEGORY_DEFAULT);
            	// Carries the status loadPlaylist set, such as STALE, NOT_FOUND or ERROR_LOADING,
            	// so receivers can tell why nothing loaded.
            	i.putExtra(EXTRA_STATUS, status.name());
            	i.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(i);
            }
        } else

        // Expand a playlist
        if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the current playlist; with none loaded it fails with
            // ERROR_EXPANDING and an error broadcast with no filename or id.
            Playlist playlist = currentPlaylist;
            if (playlist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String expandedPlaylistId = playlist.id;
            // Callers must supply all four array ids; an absent one stays 0, which is not a valid
            // resource id for getStringArray.
            int filenamesArrayId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesArrayId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsArrayId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean newPlaylistSaved = false;
            // A null filename passes this test, and savePlaylist then rejects it with ERROR_SAVING
            // after the expanded broadcast.
            if (("".equals(filename) == false) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
                newPlaylistSaved = true;
            }

            Playlist newPlaylist = null;
            // A cancel that arrived before this point stops the expansion before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlist.id);
                return;
            } else if (playlist != null) {
                Resources res = getResources();
                if (res != null) {
                    // Kept in the field so a cancel can reach it; the metadata copied below lets
                    // the new playlist keep the old description, author, category and version.
                    expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                    if (expander != null) {
                    	String[] resFilenames = res.getStringArray(filenamesArrayId);
                    	String[] resTitles = res.getStringArray(titlesArrayId);
                    	String[] resDescriptions = res.getStringArray(descriptionsArrayId);
                    	String[] resTrackTypes = res.getStringArray(trackTypesArrayId);
                    	expander.description = playlist.description;
                    	expander.author = playlist.author;
                    	expander.category = playlist.category;
                    	expander.version = playlist.version;
                        newPlaylist = expander.addTracks(
                        		resFilenames, resTitles, resDescriptions, resTrackTypes).build();
                    }
                }
            }
            // A cancel takes priority over a playlist that was built anyway.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            } else if (newPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the old playlist, before currentPlaylist is replaced by
                // newPlaylist.
                AudioService.onPlaylistExpanded(playlist);
	            if (newPlaylist != null) {
            		Intent broadcast =  new Intent();
	            	broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
	            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		            currentPlaylist = newPlaylist;
		            broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
            		broadcastManager.sendBroadcast(broadcast);
	            }
                if (newPlaylistSaved == true) {
                	// The save runs after the expanded broadcast on the same thread, so its SAVED
                	// or error broadcast follows EXPANDED.
                	savePlaylist(newPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, expandedPlaylistId);
            }
        } else

        // Save a playlist
        if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            // Saves whatever is current; with nothing loaded savePlaylist gets null and reports
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        } else

        // Cancelling is handled in onStartCommand
        if (ACTION_CANCEL.equals(action)) {
        }
    }
	
	/**
	 * Each error broadcast carries the current status name, which tells receivers which step
	 * failed; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent =  new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		intent.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(intent);
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a long load or
		// expansion already running on the worker thread.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())){
			// Cancel any running load or expansion
			cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
			if (expander != null) {
			    expander.cancel();
			}
			// The cancel intent still goes to super and so reaches onHandleIntent, where
			// ACTION_CANCEL does nothing.
			stopSelf();
		}
        return super.onStartCommand(intent, flags, startId);
	}
	
}
