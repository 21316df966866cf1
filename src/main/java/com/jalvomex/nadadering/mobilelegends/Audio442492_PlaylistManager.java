/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * records each step as a PlaylistStatus kept in private SharedPreferences, and reports results
 * through LocalBroadcastManager. A successful load stores the playlist in the static
 * currentPlaylist, which EXPAND and SAVE then read, so a load or a setCurrentPlaylist call must
 * come first. CANCEL is handled in onStartCommand on the main thread and flags the volatile
 * loader, builder and cancelled fields, which the worker checks after each step. The static
 * isLoading, isSaving and isExpanding helpers read the stored status, so other components can
 * follow progress without a reference to the service.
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

public class Audio442492_PlaylistManager extends IntentService {

	private static final String API_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442492.";
	// Extras use the package prefix without the class part
	private static final String EXTRA_PREFIX = "com.jalvomex.nadadering.mobilelegends.";
	// Intents actions
	private static final String ACTION_LOAD = API_PREFIX +
			"PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = API_PREFIX +
			"PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = API_PREFIX +
			"PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = API_PREFIX +
			"PlaylistManager.action.CANCEL";
	
	/**
	 * Every broadcast action shares this prefix, which equals getActionPrefix() followed by
	 * "broadcast.".
	 */
	private static final String BROADCAST_ = API_PREFIX +
			"PlaylistManager.broadcast.";	
	// Broadcast actions
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_ +
			"PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_ +
			"PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_ +
			"PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_ +
			"PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = BROADCAST_ + "ERROR";
	
	// Intent extras
	public static final String EXTRA_STATUS = EXTRA_PREFIX +
			"PlaylistManager.extra.STATUS";
	/**
	 * Unlike EXTRA_STATUS, the remaining extra keys are private, so only intents built inside this
	 * class can set them.
	 */
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +
			"PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + 
			"PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + 
			"PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + 
			"PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + 
			"PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + 
			"PlaylistManager.extra.TRACK_TYPES_RES_ID";	
	
	/**
	 * When a LOAD intent omits this extra, loadPlaylist rejects files older than
	 * DEFAULT_MAX_AGE_MILLISECS; a value of 0 or less turns the age check off.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + 
			"PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + 
			"PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// One day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	/**
	 * Holds the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS, and
	 * onDestroy reads it to leave a save alone.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private static final String SHARED_PREFS = API_PREFIX +
			"PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	// Workers doing the heavy lifting for loading/saving and expanding
	// a playlist
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Assigned while an EXPAND runs and read from the main thread by onStartCommand and onDestroy,
	 * hence volatile.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Set by a CANCEL intent and never cleared in this class; LOAD checks it after loading, EXPAND
	 * before building.
	 */
	private volatile boolean cancelled;
			
	/**
	 * Static, so the playlist outlives a service instance and is shared with callers through the
	 * getter and setter; each successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist;
	
	
	/**
	 * IntentService uses this name for its worker thread.
	 */
	public Audio442492_PlaylistManager() {
		super("Audio442492_PlaylistManager");
	}

	
	/**
	 * Max age 0 skips the staleness check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null,
				context, Audio442492_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;		
	}

	
	public static String getActionPrefix() {
		return API_PREFIX + "PlaylistManager.";
	}
	
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;		
	}
	
	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * Reads the stored status rather than the instance field, so it works without a running
	 * service and gives UNKNOWN when nothing is stored. The stored string must name a
	 * PlaylistStatus constant, or valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences(
				SHARED_PREFS, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			s = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS,
					PlaylistStatus.UNKNOWN.name()));
		}
		return s;
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}		
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving, so during an expand all three
	 * helpers return true.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus s = getStatus(wrapper);
		return s == PlaylistStatus.LOADING ||
				s == PlaylistStatus.EXPANDING;
	}	
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus s = getStatus(wrapper);
		return s == PlaylistStatus.SAVING ||
				s == PlaylistStatus.EXPANDING;
	}	
	

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any intent is handled, so every broadcast helper can rely on this
		// manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

		
	@Override
	public void onDestroy() {
		// A running or pending loader is marked cancelled unless the status is SAVING, so a save
		// still writing is left to finish; an active expander is cancelled either way.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isRunning() ||
				builder.isPending())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	
	// Called by the system internals to handle the Intent asynchronously
	// on a worker thread
	@Override
	protected void onHandleIntent(Intent i) {
		if (i != null) {
			final String action = i.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						i.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						DEFAULT_MAX_AGE_MILLISECS);
				// Null and empty filenames fail at once with ERROR_LOADING, before any loader is
				// created.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);					
				// A cancel can arrive from onStartCommand while loadPlaylist runs, so it is
				// checked afterwards and overrides whatever status loadPlaylist set; nothing is
				// broadcast as loaded then.
				if (cancelled || (loader != null && loader.isCancelled())
						|| (builder != null && builder.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				// A null result here means loadPlaylist recorded NOT_FOUND, STALE or
				// ERROR_LOADING, which the not-loaded broadcast carries in EXTRA_STATUS.
				if (playlist != null) {
					broadcastLoadSuccess(filename, playlist);
				} else {
					broadcastLoadFailure(filename);
				}	
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever the last load, expand or setCurrentPlaylist left in
				// currentPlaylist; with none, ERROR_EXPANDING is sent with no filename or id.
				final Playlist playlist = Audio442492_PlaylistManager.getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;		
				
				// All four array resource ids must be supplied: the default 0 is not a valid
				// resource id, and getStringArray throws Resources.NotFoundException for it.
				final int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId =
						i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				
				Playlist expanded = null;
				
				// Saving needs the extra set to true and a non-empty filename; a null filename
				// passes this test, and savePlaylist then reports ERROR_SAVING after the expansion
				// has been broadcast.
				final boolean save = !"".equals(filename) && i.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false);					
				
				// Checked before any resources are read, so a cancel that came in earlier skips
				// the expansion entirely.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							playlistId);
					return;
				} else if (playlist != null) {
					Resources res = getResources();
					if (res != null) {						
						// The expander takes id and name from the source playlist and description,
						// category, author and version below, then gets its tracks from the four
						// resource arrays.
						builder = new Playlist.PlaylistExpander(
								playlist.id, playlist.name);
						if (builder != null) {
							String[] expandedTrackIds = 
									res.getStringArray(filesResId);						
							String[] expandedTrackTitles =
									res.getStringArray(titlesResId);
							String[] expandedTrackDescriptions =
									res.getStringArray(descriptionsResId);
							String[] expandedTrackTypes =
									res.getStringArray(trackTypesResId);
							builder.description = playlist.description;
							builder.category = playlist.category;
							builder.author = playlist.author;
							builder.version = playlist.version;
							expanded = builder
									.addTracks(expandedTrackIds, expandedTrackTitles,
									expandedTrackDescriptions, expandedTrackTypes)
									.build();
						}
					}
				}
				
				// Catches a cancel that reached the expander during build, so no result is
				// broadcast or saved.
				if (builder != null && builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null,
							playlistId);
					return;
				}
								
				// The expand broadcast goes out before the save, so receivers see EXPANDED and the
				// new currentPlaylist even if the save then fails.
				if (expanded != null) {
					broadcastExpandSuccess(playlist, expanded);
					
					if (save) {
						savePlaylist(expanded, filename);
					}			
				} else {
					broadcastExpandFailure(playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// SAVING is set here and again in savePlaylist; a null currentPlaylist or a
				// missing filename ends as ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				final String filename = i.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}			
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String intentAction = intent.getAction();
			// CANCEL is handled here on the main thread because onHandleIntent runs queued intents
			// one at a time, and a cancel sent there would wait for the current job to end.
			if (ACTION_CANCEL.equals(intentAction)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					// Expansion is not done in chunks, so ask it to stop and
					// let the worker thread return
					builder.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still active.
				stopSelf();
			}
		}
		
		// The cancel intent is still passed to the superclass, which queues it; onHandleIntent
		// matches no branch for it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	
	/**
	 * Returns null on cancellation, failure, stale data, a missing file or an I/O error. All but
	 * cancellation set a status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {				
			// now is taken before open, so the time spent reading the file is not counted in the
			// age.
			long now = System.currentTimeMillis();
			loader.open(this,
					filename
					);
			// A cancelled open returns null without setting a status, leaving onHandleIntent to
			// set CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			long age = now - loader.timestamp;
			// Example: maxAgeMillisecs 86400000 and a timestamp 90000000 ms ago gives STALE. A timestamp in
			// the future (negative age) is also stale.
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			playlist = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist here, before onHandleIntent broadcasts it and stores
			// it as currentPlaylist.
			AudioService.onPlaylistLoaded(playlist);
			return playlist;
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		return null;				
	}
		
	/**
	 * Writes through a PlaylistLoader that wraps the playlist and replaces the loader field, which
	 * onDestroy leaves alone while the status is SAVING.
	 */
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
			broadcastSaveSuccess(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}		
	}
	

	/**
	 * commit writes synchronously on the calling thread, so the value is stored before the
	 * broadcast that follows and getStatus elsewhere sees it.
	 */
	private void setStatus(PlaylistStatus s) {
		status = s;
		SharedPreferences prefs =
				getSharedPreferences(SHARED_PREFS,
						Context.MODE_PRIVATE);		
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, s.name());
				editor.commit();
			}
		}		
	}
	
	
	/**
	 * Carries the current status name so receivers can tell which step failed or was cancelled;
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(i);		
	}
	
	
	/**
	 * currentPlaylist is set before sending, so a receiver calling getCurrentPlaylist sees the new
	 * playlist.
	 */
	private void broadcastLoadSuccess(String filename, Playlist playlist) {
		if (playlist == null) return;
		
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = playlist;
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(i);			
	}
	
	
	/**
	 * Sent with whatever status loadPlaylist left, such as NOT_FOUND or STALE.
	 */
	private void broadcastLoadFailure(String filename) {
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);		
	}	
	
	
	/**
	 * AudioService is told about the source playlist, not the expanded one; currentPlaylist is
	 * then replaced by the expanded playlist.
	 */
	private void broadcastExpandSuccess(Playlist sourcePlaylist,
			Playlist expandedPlaylist) {
		setStatus(PlaylistStatus.EXPANDED);

		AudioService.onPlaylistExpanded(sourcePlaylist);
		
		if (expandedPlaylist != null) {
			Intent i = new Intent();
			i.setAction(BROADCAST_PLAYLIST_EXPANDED);
			i.addCategory(Intent.CATEGORY_DEFAULT);
			currentPlaylist = expandedPlaylist;
			i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
			broadcastManager.sendBroadcast(i);			
		}
	}	
	
	
	private void broadcastExpandFailure(String playlistId) {
		setStatus(PlaylistStatus.ERROR_EXPANDING);
		broadcastError(null,
				playlistId);		
	}
	
	
	/**
	 * SAVED is set before the broadcast so receivers calling getStatus agree with it.
	 */
	private void broadcastSaveSuccess(String filename) {
		setStatus(PlaylistStatus.SAVED);
		Intent i = new Intent();
		i.setAction(BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(i);
	}	
}
