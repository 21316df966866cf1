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

/** An {@link IntentService} subclass which loads, expands and saves playlists, and broadcasts the results locally.
 */
public class Audio442483_PlaylistManager extends IntentService {
	
	private static final String PACKAGE_NAME = "com.jalvomex.nadadering.mobilelegends";
	private static final String APP_NAME = "Audio442483";
	/**
	 * Action and broadcast names both begin with PACKAGE_NAME.APP_NAME.PlaylistManager., which
	 * getActionPrefix returns. Changing either part renames every action and broadcast.
	 */
	private static final String ACTIONS_PREFIX = PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager.action.";
	private static final String BROADCASTS_PREFIX = PACKAGE_NAME + "." + APP_NAME + ".PlaylistManager.broadcast.";
	/**
	 * Extra keys have no APP_NAME segment, unlike actions and broadcasts, so senders and receivers
	 * must use these exact constants.
	 */
	private static final String EXTRAS_PREFIX = PACKAGE_NAME + ".PlaylistManager.extra.";
	private static final String OBJS_ID_PREFIX = PACKAGE_NAME + "." + APP_NAME;
	private static final String SHARED_PREFS_FILENAME = OBJS_ID_PREFIX + ".PlaylistManager";		// name of Preferences file
	
	private static final String ACTION_LOAD = ACTIONS_PREFIX + "LOAD";							// action to load a playlist
	private static final String ACTION_EXPAND = ACTIONS_PREFIX + "EXPAND";						// action to expand the loaded playlist
	private static final String ACTION_SAVE = ACTIONS_PREFIX + "SAVE";							// action to save the current playlist
	private static final String ACTION_CANCEL = ACTIONS_PREFIX + "CANCEL";						// action to cancel any current action
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCASTS_PREFIX + "PLAYLIST_LOADED";					// broadcast that a playlist has been successfully loaded
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";			// broadcast that a playlist has not been successfully loaded
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";				// broadcast that a playlist has been successfully expanded
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCASTS_PREFIX + "PLAYLIST_SAVED";					// broadcast that a playlist has been successfully saved
	private static final String BROADCAST_ERROR = BROADCASTS_PREFIX + "ERROR";										// broadcast that a problem occurred

	private static final String EXTRA_STATUS = EXTRAS_PREFIX + "STATUS";			// extra containing the last known status of PlaylistManager
	private static final String EXTRA_FILENAME = EXTRAS_PREFIX + "FILENAME";		// extra containing the filename of a playlist to load
	private static final String EXTRA_PLAYLIST_ID = EXTRAS_PREFIX + "PLAYLIST_ID";	// extra containing the ID of a playlist which was loaded
	private static final String EXTRA_FILES_RES_ID = EXTRAS_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRAS_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRAS_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRAS_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRAS_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRAS_PREFIX + "MAX_AGE_MILLISECS";
	
	private static final String PREF_STATUS = "STATUS";	// the SharedPreferences key for storing PlaylistManager's status

	/** The current status or state of PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private volatile Playlist.PlaylistLoader loader;
	
	private volatile Playlist.PlaylistExpander expander;
	
	/** Flag which is set in the {@link #onStartCommand(Intent, int, int)} method to indicate when the user has requested playlist
	 *  loading/expanding/saving to be cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives this service instance and is shared with callers of
	 * setCurrentPlaylist and getCurrentPlaylist in the same process.
	 */
	private static Playlist currentPlaylist;
	
	/** Local broadcast manager */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	
	
	/**
	 *  Creates a new instance of PlaylistManager.
	 */
	public Audio442483_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio442483_PlaylistManager");
	}

	
	
	/**
	 *  Creates an Intent which will cause a Playlist with the given filename to be loaded.
	 *  @param context		the current Context (e.g. main Activity), used to create the Intent.
	 *  @param filename		the filename of a previously saved playlist to be loaded.
	 *  @return an Intent for loading the specified playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio442483_PlaylistManager.class);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		// a maximum age of 0 means the loaded Playlist never expires
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		
		return intent;
	}
	
	
	
	/**
	 *  Attempts to load and return the Playlist with the given filename.
	 *  @param filename			the filename of Playlist to be loaded.
	 *  @param maxAgeMillisecs	the maximum age of the saved Playlist, or 0 for no limit.
	 *  @return	the Playlist loaded from the file.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the file is read, so the age also includes the time
				// spent loading.
				long currentTime = System.currentTimeMillis();
				
				loader.open(this, filename);
				// A cancel returns null without changing the status, and the caller reports it. A
				// failure sets ERROR_LOADING for the caller's not-loaded broadcast.
				if (loader.isCancelled() || loader.hasFailed()) {
					// loading was cancelled or did not complete
					if (!loader.isCancelled()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				
				long age = currentTime - loader.timestamp;
				// The age is checked only when maxAgeMillisecs is positive, and a timestamp in the
				// future (negative age) also counts as stale. Example: with a limit of 86,400,000
				// and a file saved 90,000,000 ms before loading started, the status is STALE and
				// null is returned.
				if (maxAgeMillisecs > 0  &&  (age < 0  ||  age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				playlist = loader.build(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before onHandleIntent publishes currentPlaylist and
				// broadcasts the result.
				AudioService.onPlaylistLoaded(playlist);
				return playlist;
				
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND without a stack trace, separately from
				// read errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	
	
	/**
	 *  Returns the current status or state of PlaylistManager.
	 *  @param context	the current ContextWrapper wishing to determine the PlaylistManager's status.
	 *  @return	the current status or state of PlaylistManager.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		// With no stored value the status stays UNKNOWN, for example before the service has ever
		// run.
		if (prefs != null  &&  prefs.contains(PREF_STATUS)) {
			String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// Parses the stored PlaylistStatus.name(), so renaming an enum constant makes a
			// previously stored value throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(s);
		}
		
		return status;
	}
	
	
	
	/** Returns the ID prefix for all PlaylistManager IDs.
	 *  @return the PlaylistManager ID prefix. */
	public static String getActionPrefix() {
		// Action and broadcast names start with this string.
		return OBJS_ID_PREFIX + ".PlaylistManager.";
	}


	
	/** Sets the current playlist.
	 *  @param playlist	a playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	
	
	/**
	 *  Attempts to save the given Playlist as a file with the given filename. If saving the playlist fails, an error is broadcast.
	 *  @param playlist 	a playlist.
	 *  @param filename 	the filename under which to save playlist.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A missing playlist or a null or empty filename fails before any file is touched. The
		// error broadcast leaves out the filename extra when it is null.
		if (playlist == null  ||  filename == null  ||  "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		// The loader field now refers to a saver. onDestroy skips cancelling it while the status
		// is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			// SAVED is stored before the broadcast, so receivers that call getStatus already see
			// it.
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcastIntent);
			
			return;
			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// Reached only when save threw.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	
	
	/** Sets the current status or state of PlaylistManager.
	 *  @param status 	a PlaylistStatus value.
	 */
	private void setStatus(PlaylistStatus status) {

		// The field is read by onDestroy and by broadcasts from this instance. The preference is
		// read by getStatus from other components, even after the service is gone.
		this.status = status;
		
		SharedPreferences conf = getSharedPreferences(SHARED_PREFS_FILENAME, Context.MODE_PRIVATE);
		if (conf != null) {
			SharedPreferences.Editor confEditor = conf.edit();
			if (confEditor != null) {
				confEditor.putString(PREF_STATUS, status.name());
				// commit() writes synchronously on the worker thread, so the status is stored
				// before the next step broadcasts it.
				confEditor.commit();
			}
		}
	}
	
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is read from the field, so setStatus must run first for the broadcast to
		// carry the right cause.
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	
	
	/** Returns the current playlist.
	 *  @return	the current playlist. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	
	
	/**
	 *  Returns true if the given ContextWrapper is currently attempting to expand a playlist.
	 *  @return true if the given ContextWrapper is currently attempting to expand a playlist.
	 */
	static boolean isExpanding(ContextWrapper context) {
		// Reads the stored status, so it reflects the last state written by any instance,
		// including one that has stopped.
		return PlaylistStatus.EXPANDING == getStatus(context);
	}
	
	
	
	/** Returns true if the given ContextWrapper is currently attempting to load a playlist.
	 *  @param context a ContextWrapper.
	 *  @return true if the given ContextWrapper is currently attempting to load a playlist.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, because an expand can end
		// with a save.
		return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
	}
	
	
	
	/** Returns true if the given ContextWrapper is currently attempting to save a playlist.
	 *  @param context a ContextWrapper.
	 *  @return true if the given ContextWrapper is currently attempting to save a playlist.
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
	}

	
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Created here, so no broadcast can be made before onCreate has run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	
	
	@Override
	public void onDestroy() {
		
		// Unless PlaylistManager is saving, any ongoing loading must be cancelled if the Service is being destroyed
		if (status != PlaylistStatus.SAVING  &&  loader != null  &&  (loader.isRunning()  ||  loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// any ongoing expanding must be cancelled if the Service is being destroyed
		if (expander != null  &&  (expander.isRunning()  ||  expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	
	
	/**
	 *  This method is invoked on the worker thread with a request to process.
	 *  Only one Intent is processed at a time.
	 *
	 *  @param intent 	the Intent triggering the service, e.g.: to load a playlist, to expand the most recently loaded playlist, or to
	 *  					save the currently loaded/expanded playlist.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		
		// load a Playlist from file
		if (ACTION_LOAD.equals(action)) {
			
			// Set before validation, so isLoading is true as soon as the work starts.
			// ERROR_LOADING replaces it when the filename is empty.
			setStatus(PlaylistStatus.LOADING);
			
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra the limit is one day.
			// createLoadIntent always passes 0, which means no limit.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			
			Playlist playlist;
			
			if (filename == null  ||  "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			// cancelled is set in onStartCommand and never cleared here. Once a cancel arrives,
			// every later load in this instance reports CANCELLED_LOADING.
			playlist = loadPlaylist(filename, maxAgeMillis);
			
			// Report cancellation instead of a result if loading or expanding was cancelled
			if (cancelled  ||  (loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			} else if (playlist != null) {
				
				if (playlist != null) {
					// inform the UI of the new playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced only on success. Failures leave the previous
					// playlist in place.
					currentPlaylist = playlist;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
			} else {
				// inform the UI that no playlist was loaded
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
				// ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(broadcastIntent);
				return;
			}
			
		} else if (ACTION_EXPAND.equals(action)) {
			// expand the current Playlist with the tracks listed in the given resource arrays
			
			setStatus(PlaylistStatus.EXPANDING);
			
			// Expansion works from a snapshot of the static playlist, which stays in place until
			// the new one is built.
			final Playlist oldPlaylist = currentPlaylist;
			Playlist newPlaylist = null;
			final String playlistId;

			boolean save = false;
			
			if (oldPlaylist != null) {
				
				playlistId = oldPlaylist.id;
				
				// All four IDs must be supplied: 0 is not a valid resource ID, so getStringArray
				// would throw Resources.NotFoundException.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, so with the flag set, savePlaylist then
				// reports ERROR_SAVING.
				save = (! "".equals(filename)  &&  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
				
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
				} else if (oldPlaylist != null) {
					
					final Resources res = getResources();
					if (res != null) {
						// The id and name go to the constructor, and author, description, version
						// and category are copied below, so the expanded playlist keeps the old
						// metadata.
						expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						if (expander != null) {
							String fileNames[] = res.getStringArray(filesResId);
							String titles[] = res.getStringArray(titlesResId);
							String descriptions[] = res.getStringArray(descriptionsResId);
							String trackTypes[] = res.getStringArray(trackTypesResId);
							expander.author = oldPlaylist.author;
							expander.description = oldPlaylist.description;
							expander.version = oldPlaylist.version;
							expander.category = oldPlaylist.category;
							newPlaylist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
						}
					}
				}
				
			} else {
				// Expanding needs a playlist that was loaded or set. With none, no resources are
				// read.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			// The expander can be cancelled from onStartCommand or onDestroy while addTracks runs
			// on this thread.
			if (expander != null  &&  expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			} else if (newPlaylist != null) {
				// Stored before the broadcast, so receivers that call getStatus see EXPANDED.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(oldPlaylist);
				
				if (newPlaylist != null) {
					// inform the UI of the new playlist
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = newPlaylist;
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				
				// Saving comes after the expanded broadcast, so the status moves on from EXPANDED
				// to SAVING and then to SAVED or ERROR_SAVING.
				if (save) {
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					savePlaylist(newPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever currentPlaylist holds at this moment, including one set through
			// setCurrentPlaylist. A null playlist gives ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
			
		} else if (ACTION_CANCEL.equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
		// work already running on the worker thread instead of waiting behind it.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// Flag as cancelled and stop loading/expanding immediately
				cancelled = true;
				if (loader != null) {
					// Applied even when the loader is saving, unlike the check in onDestroy.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		
		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
