/*
 * Runs playlist loading, expansion from string-array resources, and saving as queued intents on
 * the IntentService worker thread, and reports each outcome through local broadcasts. Each step
 * records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static isLoading, isSaving and isExpanding helpers can read progress without a reference to the
 * service. The loaded or expanded playlist is held in a static field shared by every instance, so
 * EXPAND and SAVE act on whatever the last successful LOAD or EXPAND stored. CANCEL is handled on
 * the calling thread in onStartCommand, which flags the running loader or expander before queued
 * work reaches it.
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

import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistLoader;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442498_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends" + ".Audio442498.PlaylistManager.";
    private static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends" + ".Audio442498.PlaylistManager";
    private static final String ACTION_LOAD = Audio442498_PlaylistManager.ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = Audio442498_PlaylistManager.ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = Audio442498_PlaylistManager.ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = Audio442498_PlaylistManager.ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_PLAYLIST_LOADED = Audio442498_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = Audio442498_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = Audio442498_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = Audio442498_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = Audio442498_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends" + ".PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends" + ".PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends" + ".PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends" + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends" + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends" + ".PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends" + ".PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends" + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends" + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
    
	/**
	 * Process-wide and outlives the service instance; it is set only after a successful load or
	 * expansion and is read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * These are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Only a CANCEL intent sets this, and nothing in this class clears it. Afterwards, any EXPAND
	 * on this instance ends as CANCELLED_EXPANDING and any LOAD ends as CANCELLED_LOADING.
	 */
	private volatile boolean cancelled;
    

    /** An IntentService must always have a constructor that calls the super ctr and passes the name of the worker thread */
	public Audio442498_PlaylistManager() {
        super("Audio442498_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();
    	localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
    	// Do not interrupt a save
    	if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning())) {
    		loader.state = LoaderState.CANCELLED;
    	}
    	if ((expander != null) && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
    	     final String action = intent.getAction();
    	     // CANCEL is caught here before super queues the intent, so it reaches the in-flight
    	     // loader or expander at once instead of waiting behind it on the worker thread. The
    	     // queued CANCEL intent matches no branch in onHandleIntent.
    	     if (Audio442498_PlaylistManager.ACTION_CANCEL.equals(action)) {
    	    	 cancelled = true;
    	    	 if (loader != null) {
    	    		 loader.state = LoaderState.CANCELLED;
    	    	 }
    	    	 if (expander != null) {
    	    		 expander.cancel();
    	    	 }
 		    	stopSelf();
    	     }
    	}
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads, expands or saves a playlist on the worker thread, depending on the intent's action,
     * and broadcasts the outcome of the attempt.
     */
    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (Audio442498_PlaylistManager.ACTION_LOAD.equals(action)) {
		    	this.setStatus(PlaylistStatus.LOADING);
		    	final String filename = intent.getStringExtra(Audio442498_PlaylistManager.EXTRA_FILENAME);
		    	// Defaults to one day
		    	final long maxAgeMillis = intent.getLongExtra(Audio442498_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		    	Playlist playlist;
				// A null or empty filename fails without creating a loader and reports
				// ERROR_LOADING through the generic ACTION_ERROR broadcast, not
				// PLAYLIST_NOT_LOADED.
				if (filename != null && !"".equals(filename)) {
					playlist = this.load(filename, maxAgeMillis);
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
		    		this.broadcastError(filename, null);
					return;
				}
				// This check runs after load, so a CANCEL that arrived mid-load discards even a
				// successful result and leaves the current playlist unchanged.
				if (this.cancelled || (loader != null && loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
	    			this.setStatus(PlaylistStatus.CANCELLED_LOADING);
	    			this.broadcastError(filename, null);
	    			return;
				}
	    		// A null result here covers STALE, NOT_FOUND and ERROR_LOADING, and the status
	    		// that load set is sent as EXTRA_STATUS so receivers can tell these apart.
	    		if (playlist != null) {
		    		final Intent completeIntent = new Intent();
		            completeIntent.setAction(Audio442498_PlaylistManager.ACTION_PLAYLIST_LOADED);
		            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            	// The playlist is stored before the broadcast is sent, so a receiver of
	            	// PLAYLIST_LOADED already finds it through getCurrentPlaylist.
	            	Audio442498_PlaylistManager.setCurrentPlaylist(playlist);
		            completeIntent.putExtra(EXTRA_FILENAME, filename);
	                completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		            localBroadcastManager.sendBroadcast(completeIntent);
	    		} else {
		    		// Broadcast the failed attempt with details
		    		final Intent failedIntent = new Intent();
		    		failedIntent.setAction(Audio442498_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
		    		failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    		failedIntent.putExtra(EXTRA_STATUS, status.name());
		            failedIntent.putExtra(EXTRA_FILENAME, filename);
		    		localBroadcastManager.sendBroadcast(failedIntent);
	    		}
			} else if (Audio442498_PlaylistManager.ACTION_EXPAND.equals(action)) {
		    	this.setStatus(PlaylistStatus.EXPANDING);
		    	// Expansion always starts from the stored playlist; with none stored it fails at
		    	// once with ERROR_EXPANDING and no playlist id.
		    	final Playlist currentPlaylist = Audio442498_PlaylistManager.getCurrentPlaylist();
		    	if (currentPlaylist == null) {
		    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, null);
		    		return;
		    	}
		    	final String expandedPlaylistId = currentPlaylist.id;
		    	Playlist playlist = null;
				// Each id must name a string-array resource. A missing extra gives 0, for which
				// getStringArray throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra(Audio442498_PlaylistManager.EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(Audio442498_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(Audio442498_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(Audio442498_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
		    	final String filename = intent.getStringExtra(Audio442498_PlaylistManager.EXTRA_FILENAME);
		    	boolean saveAfterExpand = false;
		    	// Saving is considered only when the filename is not empty. A null filename still
		    	// passes this test, and save then reports ERROR_SAVING.
		    	if (!"".equals(filename)) {
		    		saveAfterExpand = intent.getBooleanExtra(Audio442498_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
		    	}
				if (this.cancelled) {
	    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	    			this.broadcastError(null, expandedPlaylistId);
	    			return;
				} else if (currentPlaylist != null) {
					final Resources resources = this.getResources();
					if (resources != null) {
			    		// The expander is kept in the field so onStartCommand and onDestroy can
			    		// cancel it while addTracks runs; it takes the id and name, plus the
			    		// metadata copied below, from the current playlist.
			    		this.expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
			    		if (this.expander != null) {
							final String[] files = resources.getStringArray(filesResId);
							final String[] titles = resources.getStringArray(titlesResId);
							final String[] descriptions = resources.getStringArray(descsResId);
							final String[] tracktypes = resources.getStringArray(typesResId);
							this.expander.author = currentPlaylist.author;
							this.expander.version = currentPlaylist.version;
							this.expander.description = currentPlaylist.description;
							this.expander.category = currentPlaylist.category;
			    			playlist = this.expander.addTracks(files, titles, descriptions, tracktypes).build();
			    		}
					}
	    		}
				if (this.expander != null && this.expander.isCancelled()) {
	    			this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, expandedPlaylistId);
				} else if (playlist != null) {
					// Successfully expanded
		    		this.setStatus(PlaylistStatus.EXPANDED);
		    		// AudioService is told about the playlist as it was before expansion, because
		    		// the static field is replaced only below.
		    		AudioService.onPlaylistExpanded(currentPlaylist);
		    		if (playlist != null) {
						final Intent completeIntent = new Intent();
						completeIntent.setAction(Audio442498_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
						completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Audio442498_PlaylistManager.setCurrentPlaylist(playlist);
						completeIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(completeIntent);
		    		}
		    		// The save runs within the same worker call, so status moves from EXPANDED to
		    		// SAVING and then to SAVED or ERROR_SAVING, with a separate broadcast for the
		    		// save.
		    		if (saveAfterExpand) {
		    			this.save(playlist, filename);
		    		}
		    	} else {
		    		// Broadcast the failed attempt with the details
		    		this.setStatus(PlaylistStatus.ERROR_EXPANDING);
		    		this.broadcastError(null, expandedPlaylistId);
		    	}
			} else if (Audio442498_PlaylistManager.ACTION_SAVE.equals(action)) {
		    	this.setStatus(PlaylistStatus.SAVING);
		    	// A missing current playlist or filename makes save report ERROR_SAVING.
		    	this.save(Audio442498_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Audio442498_PlaylistManager.EXTRA_FILENAME));
			}
		}
	}

    /**
     * Loads and returns the playlist stored under the specified filename.
     * 
     * @return The loaded Playlist, or null if it could not be loaded or is older than maxAgeMillis
     */
    private Playlist load(String filename, long maxAgeMillis) {
		// The loader goes into the field before open so that a concurrent CANCEL or onDestroy can
		// mark it cancelled while the file is being read.
		this.loader = new PlaylistLoader();
		Playlist playlist = null;
	    if (this.loader != null) {
	    	try {
	    		long start = System.currentTimeMillis();
				this.loader.open(this, filename);
				if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
					// Age runs from the start of this load back to the stored timestamp. With
					// maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before start, diff is
					// 90,000,000, which gives STALE; a timestamp after start gives a negative
					// diff, also STALE. A maxAgeMillis of 0 or less skips the check.
					long diff = start - this.loader.timestamp;
					if (maxAgeMillis > 0l && (diff < 0 || diff > maxAgeMillis)) {
						// Too old
						this.setStatus(PlaylistStatus.STALE);
						return null;
					}
					playlist = this.loader.build(this);
					this.setStatus(PlaylistStatus.FRESH);
		    		AudioService.onPlaylistLoaded(playlist);
				} else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
    }

    /**
     * Saves the playlist to the specified filename and broadcasts the outcome.
     */
    private void save(Playlist playlist, String filename) {
    	// A null playlist or a null or empty filename skips writing and falls through to
    	// ERROR_SAVING.
    	if (playlist != null && filename != null && !"".equals(filename)) {
        	this.setStatus(PlaylistStatus.SAVING);
			// Replacing the loader field while status is SAVING means onDestroy leaves this write
			// running.
			this.loader = new PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
	    	try {
		    	this.loader.save(this, filename);
		    	this.setStatus(PlaylistStatus.SAVED);
	    		// Notify listeners that the playlist was saved
	    		final Intent completeIntent = new Intent();
	            completeIntent.setAction(Audio442498_PlaylistManager.ACTION_PLAYLIST_SAVED);
	            completeIntent.addCategory(Intent.CATEGORY_DEFAULT);
	            completeIntent.putExtra(EXTRA_FILENAME, filename);
	            localBroadcastManager.sendBroadcast(completeIntent);
		    	// Returning here keeps the success path away from the error status below; an
		    	// IOException falls through to it.
		    	return;
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
    }

	/**
	 * commit writes synchronously, so getStatus called right afterwards sees the new value; the
	 * "STATUS" key must match the one read in getStatus.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences settings = this.getSharedPreferences(Audio442498_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			final SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}		
	
	/**
	 * The broadcast carries the status current at call time, so every caller sets the failure
	 * status first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent failedIntent = new Intent();
		failedIntent.setAction(Audio442498_PlaylistManager.ACTION_ERROR);
		failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		failedIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
            failedIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
            failedIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(failedIntent);	    		
	}


	public static String getActionPrefix() {
		return Audio442498_PlaylistManager.ACTION_PREFIX;
	}

	static Intent createLoadIntent(Context packageContext, String filename) {
		Intent intent = new Intent(Audio442498_PlaylistManager.ACTION_LOAD, null, packageContext, Audio442498_PlaylistManager.class);
		intent.putExtra(Audio442498_PlaylistManager.EXTRA_FILENAME, filename);
		// A max age of 0 disables the staleness check, so loads started from this intent accept a
		// stored playlist of any age.
		intent.putExtra(Audio442498_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio442498_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
    	Audio442498_PlaylistManager.currentPlaylist = currentPlaylist;
    }

	/**
	 * Returns UNKNOWN until a status has been stored. valueOf throws IllegalArgumentException if
	 * the stored name matches no PlaylistStatus constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences settings = context.getSharedPreferences(Audio442498_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, not the service field, so callers need only a
	 * context.
	 */
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = Audio442498_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = Audio442498_PlaylistManager.getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return Audio442498_PlaylistManager.getStatus(context) == PlaylistStatus.EXPANDING;
	}
}
