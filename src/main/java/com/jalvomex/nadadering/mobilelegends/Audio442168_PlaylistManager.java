/*
 * Background service that loads, expands and saves a playlist one request at a time on the
 * IntentService worker thread. CANCEL requests are acted on in onStartCommand on the main thread,
 * so they can reach a job that is already running. Each step records a PlaylistStatus both in a
 * volatile field and in private SharedPreferences, so other components can poll it through the
 * static getStatus helpers. Outcomes go out as local broadcasts carrying the status, the file name
 * or the playlist id. A successful load or expansion becomes the static current playlist, which
 * later EXPAND and SAVE requests work on.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442168_PlaylistManager extends IntentService {

	public static String getPrefix() {
		return "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.";
	}
	
	/**
	 * Shared by every instance in the process: replaced after a successful load or expansion and
	 * read by expand and save requests; null until something sets it.
	 */
	private static Playlist currentPlaylist = null;
	
	/**
	 * Volatile because the worker thread writes these while onStartCommand and onDestroy read them
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set by a CANCEL request and not cleared anywhere in this class, so it stays true for the
	 * rest of this service instance, and any later load then reports CANCELLED_LOADING.
	 */
	private volatile boolean cancelRequested;
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	public Audio442168_PlaylistManager() {
		super(Audio442168_PlaylistManager.class.getSimpleName());
	}
	
	/**
	 * Reads the status last committed by setStatus, so it works from any component without
	 * binding. A missing key gives UNKNOWN, and a stored name that is not a PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null && sp.contains(PREF_STATUS)) {
			status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}
	
	public static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.action.EXPAND";
	public static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.action.CANCEL"; 
	public static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.action.SAVE"; 
    static final String BROADCAST_PLAYLIST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.PLAYLIST_SAVED"; 
	public static final String BROADCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager.broadcast.ERROR";
	public static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442168.PlaylistManager";
	static final String PREF_STATUS = "STATUS";

    /**
     * 86,400,000 ms, one day, used when a LOAD intent has no max-age extra; the product fits in an
     * int, so nothing overflows before it widens to long.
     */
    private static final long DEFAULT_EXPIRE_TIME_MILLISECS = 24 * 60 * 60 * 1000;
	
	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// During a save the loader field holds the loader that is saving, so it is left running;
		// the expander is cancelled whatever the status.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
    	super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect even while
		// onHandleIntent is busy with an earlier job. The intent still goes to super, and
		// onHandleIntent later ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelRequested = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the one-day default applies; createLoadIntent passes 0, which
				// turns the age check off.
				long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_EXPIRE_TIME_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMs);
					// Tested before the null result because a cancelled loader also returns null
					// with status still LOADING; for other null results loadPlaylist has left the
					// reason in status as NOT_FOUND, STALE or ERROR_LOADING.
					if (cancelRequested || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
				        Intent localIntent = new Intent();
				        localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Receivers read why nothing was loaded from this status name.
						localIntent.putExtra(EXTRA_STATUS, status.name());
						localIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(localIntent);
					} else {
	    				// broadcast load
						if (playlist != null) {
					        Intent localIntent = new Intent();
					        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before broadcasting so receivers can fetch the playlist through
							// getCurrentPlaylist when they handle the id.
							setCurrentPlaylist(playlist);
							localIntent.putExtra(EXTRA_FILENAME, filename);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist oldPlaylist = getCurrentPlaylist();
				if (oldPlaylist != null) {
					final String oldPlaylistId = oldPlaylist.id;
					// All four resource-id extras are required: a missing one yields 0, which is
					// not a valid resource id, so getStringArray below throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then reports ERROR_SAVING
					// instead of saving.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist playlist = null;
					// Reported here at once; the status test after this chain sees
					// CANCELLED_EXPANDING and sends nothing more.
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylist.id);
						playlist = null;
					} else if (oldPlaylist == null) {
						playlist = null;
					} else {
						// expand
						final Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the old playlist's id and name, and takes
							// its description, author, category and version before tracks are
							// added from the four string arrays.
							expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
							if (expander != null) {
								final String[] fileArray = resources.getStringArray(filesResId);
								final String[] titleArray = resources.getStringArray(titlesResId);
								final String[] descriptionArray = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								expander.description = oldPlaylist.description;
								expander.author = oldPlaylist.author;
								expander.category = oldPlaylist.category;
								expander.version = oldPlaylist.version;
								playlist = expander.addTracks(fileArray, titleArray, descriptionArray, trackTypes).build();
							}
						}
					}
					if (status == PlaylistStatus.CANCELLED_EXPANDING) {
						// already reported when the cancel request was seen
					} else if (expander != null && expander.isCancelled()) {
						// Catches a cancel that arrived from onStartCommand while the tracks were
						// being added or built.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, oldPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// The listener gets the playlist being replaced, before the expanded one
						// becomes current.
						AudioService.onPlaylistExpanded(oldPlaylist);
						// broadcast expanded playlist
						if (playlist != null) {
					        Intent localIntent = new Intent();
					        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// Saving moves status from EXPANDED to SAVING and then to SAVED or
							// ERROR_SAVING, so pollers see the save result last.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// With no current playlist there is nothing to expand, so the error broadcast
					// carries neither a file name nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; if there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				Playlist oldPlaylist = getCurrentPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(oldPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Kept in the loader field so that onDestroy, seeing status SAVING, leaves it
			// uncancelled.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
		        Intent localIntent = new Intent();
		        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				localIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(localIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio442168_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// will force a reload regardless of age of file
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * The status name is read when the broadcast is built, and every caller here sets the error
	 * status first. The filename and id extras are left out when null, so receivers find them
	 * absent rather than null.
	 */
	private void broadcastError(String loadFilename, String loadPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent.putExtra(EXTRA_STATUS, status.name());
		if (loadFilename != null) {
			localIntent.putExtra(EXTRA_FILENAME, loadFilename);
		}
		if (loadPlaylistId != null) {
			localIntent.putExtra(EXTRA_PLAYLIST_ID, loadPlaylistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}
	
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			long started = System.currentTimeMillis();
			loader.open(this, filename);
			// A cancelled load returns null with status left at LOADING, which onHandleIntent
			// reports as CANCELLED_LOADING; only a failed one becomes ERROR_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				playlist = null;
			} else {
				// Example: with a one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms
				// before the start is STALE, while one stamped an hour earlier is built.
				long age = started - loader.timestamp;
				// A max age of 0 or less disables the check; a negative age, with the timestamp after
				// the start, counts as stale.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					playlist = null;
				} else {
					playlist = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// Called on the worker thread once status is FRESH, before onHandleIntent
					// makes the playlist current.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			// This catch must come before the IOException one, since FileNotFoundException is its
			// subclass; a missing file counts as NOT_FOUND, not as an error.
			setStatus(PlaylistStatus.NOT_FOUND);
			playlist = null;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			playlist = null;
		}
		return playlist;
	}
	
	/**
	 * commit writes synchronously, so getStatus in another component sees the new value as soon as
	 * this returns; the field is set first for readers on the main thread of this service.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences sp = getSharedPreferences(PREFS_NAME,
				Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
}
