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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio442215_PlaylistManager extends IntentService {
	
	// ----------------------------------------------------------------------------
	// SERVICE INTENTS ------------------------------------------------------------
	// ----------------------------------------------------------------------------
	

	private static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.";
	// Name of the shared preferences holding the status.
	private static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager";
	// Extras use a shorter prefix than actions and broadcasts.
	private static final String EXTRA_PREFIX = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.";
	//  actions
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	//  broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	//  extras
	// The (internal) filename to use for loading/saving playlists.
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	// Reference to the ID for an array of resources to use for expanding a playlist.
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	// Reference to the ID for an array of resources to use for expanding a playlist.
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	// Reference to the ID for an array of resources to use for expanding a playlist.
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	// Reference to the ID for an array of resources to use for expanding a playlist.
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	// The maximum age of a stored playlist (in milliseconds).
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	// Whether or not to automatically save a playlist after expanding (default "false").
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	// The current status of playlist loading and saving.
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	// The ID of a playlist.
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";


	// ----------------------------------------------------------------------------
	// SERVICE PUBLIC CLIENT ------------------------------------------------------
	// ----------------------------------------------------------------------------

	// Creates an intent that loads a playlist from storage, regardless of its age.
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component sends this intent to this service, and the action chooses the
		// branch in onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio442215_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check, because loadPlaylist rejects old playlists only when
		// maxAgeMillis > 0. It also overrides the 24-hour default that onHandleIntent applies when
		// the extra is missing.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	

	// ----------------------------------------------------------------------------
	// SERVICE IMPLEMENTATION -----------------------------------------------------
	// ----------------------------------------------------------------------------

	public Audio442215_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio442215_PlaylistManager");
	}
	

	// Attempts to load a playlist from storage.
	// Returns the loaded playlist, if successful; null otherwise.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;

		// Kept in a field rather than a local so that onStartCommand and onDestroy, on the main
		// thread, can cancel it while it runs.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before the load, so the time spent reading does not count
				// toward the age.
				long timeNow = System.currentTimeMillis();
				playlistStore.open(this, filename);
				// Only load playlists that were neither cancelled nor failed.
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					// Reject playlists that are too old
					long storageAge = timeNow - playlistStore.timestamp;
					// A negative age, meaning a timestamp in the future, is also treated as stale.
					// With a 24-hour limit (86,400,000 ms), a playlist stored 25 hours ago has age
					// 90,000,000, so it is stale.
					if (maxAgeMillis > 0L && (storageAge < 0L || storageAge > maxAgeMillis)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistStore.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (playlistStore.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// This must stay ahead of the IOException catch, because FileNotFoundException is
				// a subclass and would otherwise be reported as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Null on stale, missing, unreadable, cancelled or failed storage. After a cancel the
		// status is left as the caller set it.
		return playlist;
	}


	// ----------------------------------------------------------------------------
	// SERVICE CONTROL ------------------------------------------------------------
	// ----------------------------------------------------------------------------


	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	
	// Where the last playlist loaded or expanded by the service is stored.
	private static Playlist loadedPlaylist = null;
	
	/**
	 * Static, so it is shared by every instance in the process. It only changes on a successful
	 * load or expand, or through the setter.
	 */
	static Playlist playlistStored() { return loadedPlaylist; }
	
	static void playlistStored(Playlist playlist) { loadedPlaylist = playlist; }
	
	// Cancels playlist processing (loading or expanding)
	private volatile boolean cancelled = false;

	// The running loader/saver and expander, kept so they can be cancelled.
	private volatile Playlist.PlaylistLoader playlistStore = null;
	/**
	 * Volatile because the worker thread assigns these fields and the main thread reads them to
	 * cancel.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander = null;

	// Broadcasts events.
	private LocalBroadcastManager broadcastManager;
	
	// The status of the playlist (loading, expanding, saving)
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Reads the status of the playlist from the shared preferences, if available;
	 * returns PlaylistStatus.UNKNOWN otherwise.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// The status is kept in preferences so that other components can query it without a
		// reference to the service.
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			// The stored string must match a PlaylistStatus constant name, because valueOf throws
			// otherwise. Renaming a constant breaks reading any status already stored.
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	

	@Override
	public void onCreate() {
		super.onCreate();
		// Broadcasts stay in-process and reach only receivers registered with
		// LocalBroadcastManager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	

	@Override
	public void onDestroy() {
		// Cancel unfinished tasks
		//  loading
		if (status != PlaylistStatus.SAVING && playlistStore != null
				&& (playlistStore.isPending() || playlistStore.isRunning())) {
			// Skipped while the status is SAVING, so a save already under way is not marked
			// cancelled.
			playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		//  expanding
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	
	// Saves the given playlist and broadcasts the result.
	private void savePlaylist(Playlist saved, String filename) {
		// A null or empty filename sends an error broadcast without the filename extra.
		if (saved == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field, so a cancel now targets this saver.
			playlistStore = new Playlist.PlaylistLoader(saved);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, filename);
					// The status is written before the broadcast, so receivers that call
					// readStatus see SAVED.
					setStatus(PlaylistStatus.SAVED);
					
					//  broadcast a success result
					Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
				} catch (IOException io) {
					io.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	
	private void setStatus(PlaylistStatus s) {
		status = s;
		
		//  set the status in the shared preferences
		SharedPreferences settings = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus sees the new value as soon as
				// setStatus returns. Blocking is acceptable on the worker thread.
				editor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistID) {
		//  broadcast a failure result
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status current at call time, so callers must call setStatus before
		// broadcastError.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) { errorIntent.putExtra(EXTRA_FILENAME, filename); }
		if (playlistID != null) { errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID); }
		broadcastManager.sendBroadcast(errorIntent);
	}
	

	// ----------------------------------------------------------------------------


	// Processes local storage file retrieval and expansion.
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Loading a playlist from storage.
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				Playlist loaded = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The one-day default applies only when the extra is absent.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);		//  default to 24 hrs
				
				//  attempt to load the playlist
				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAgeMillis);
					// Checked after the load. A cancel that arrives during a successful load still
					// reports CANCELLED_LOADING and leaves loadedPlaylist unchanged.
					if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || 
							(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						//  broadcast the result
						if (loaded != null) {
							//  broadcast a successful result
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful load replaces the stored playlist. A failed load
							// keeps the previous one.
							loadedPlaylist = loaded;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
							broadcastManager.sendBroadcast(loadedIntent);
						} else {
							//  broadcast a failure result
							Intent notLoadedIntent = new Intent();
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(notLoadedIntent);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			// Expanding a loaded playlist.
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				// Expands whatever the last load or expand stored. With nothing stored, the error
				// broadcast has no playlist ID.
				Playlist current = playlistStored();
				String savedID = null;
				
				Playlist.PlaylistExpander expander = null;
				
				//  attempt to expand the loaded playlist
				if (current != null) {
					savedID = current.id;
					// All four array IDs must be supplied. 0 is not a valid resource ID, and
					// getStringArray throws NotFoundException for it.
					final int resFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int resTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int resDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int resTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null filename passes this test, so a requested save then ends in
					// ERROR_SAVING.
					if (!"".equals(filename) && 
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
						save = true;
					}
					
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
						return;
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(current.id, current.name);
							// Published before expanding, so onStartCommand can cancel this
							// expander.
							playlistExpander = expander;
					    	if (expander != null) {
								String[] resourceURL = resources.getStringArray(resFiles);
								String[] resourceTitle = resources.getStringArray(resTitles);
								String[] resourceDescription = resources.getStringArray(resDescriptions);
								String[] resourceTrackType = resources.getStringArray(resTrackTypes);
								// Carries the original's metadata fields over to the
								// expanded playlist.
								expander.description = current.description;
								expander.author = current.author;
								expander.version = current.version;
								expander.category = current.category;
						        expanded = expander.addTracks(
						        	resourceURL, resourceTitle, resourceDescription, resourceTrackType).build();
					    	}
				        }
					}
					// Tested before the result, so a cancelled expansion never replaces the stored
					// playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, savedID);
						return;
					}
					if (expanded != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(current);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, savedID);
						return;
					}
					
					//  broadcast the expanded playlist
					if (expanded != null) {
						//  broadcast a success result
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored, so a later ACTION_SAVE writes the expanded playlist.
						loadedPlaylist = expanded;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					//  If the expanded playlist should be saved...
					if (save) {
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and SAVED.
						savePlaylist(expanded, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, savedID);
				}
			}
			// Saving a playlist to storage.
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// ACTION_SAVE saves whatever load or expand last stored. If nothing is stored, the
				// result is ERROR_SAVING.
				Playlist saved = loadedPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				//  attempt to save the playlist
				savePlaylist(saved, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				//  The "cancel" action is handled in onStartCommand.
			}
		}
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread, even while onHandleIntent is busy, so a cancel acts at
		// once instead of waiting in the queue.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Never reset, so it stays true for the rest of this service instance.
			cancelled = true;
			if (playlistStore != null) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		
		// The cancel intent is also queued, and onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
