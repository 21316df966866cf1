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

/** An IntentService that manages a playlist of audio tracks. */
public class Audio442489_PlaylistManager extends IntentService {

	/**
	 * Every action and broadcast name starts with this prefix, so receivers must match the full
	 * string. Extras use the separate EXTRA_PREFIX, so changing one prefix does not rename the
	 * other's keys.
	 */
	public static String getPrefix() {
		return "com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.";
	} // end method
	
	// Prefix intents with a full, unique ID.
	private static final String PREFIX                = getPrefix();
	// Prefix of the intent extras.
	private static final String EXTRA_PREFIX          = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.";
	// Name of the shared preferences that hold the status.
	private static final String PREFS_NAME            = "com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager";
	// Define actions.
    private static final String ACTION_LOAD           = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND         = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE           = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL         = PREFIX + "action.CANCEL";
    // Broadcast actions
    private static final String ACTION_PLAYLIST_LOADED      = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED	= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED	= PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED       = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR                = PREFIX + "broadcast.ERROR";
    // Define extras.
    private static final String EXTRA_STATUS                = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_FILENAME              = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Read as a long. A missing extra means the 24-hour default, and 0 turns the age check off.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS     = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID 			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    // This is the current loaded playlist.
    private static Playlist loadedPlaylist;
    // PlaylistLoader reference so that we can cancel the load mid-flight if necessary.
    private volatile Playlist.PlaylistLoader loader;
    // PlaylistExpander reference so that we can cancel the expand mid-flight if necessary.
    private volatile Playlist.PlaylistExpander expander;
    // Playlist cancel flag.
    private volatile boolean cancelled;
	// Local broadcast manager.
	private LocalBroadcastManager broadcastManager;
    // Playlist status.
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// 24 hours, in milliseconds = 1000 * 60 * 60 * 24.
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
	
	// Creates the service with the name of its worker thread.
	public Audio442489_PlaylistManager() {
        // Names the worker thread; all requests run one after another on it.
        super("Audio442489_PlaylistManager");
    } // end PlaylistManager.PlaylistManager()

	//------------------------------------------------------------
	// Static Methods.
	//------------------------------------------------------------
    /**
     * Get this app's current playlist.
     * @return Playlist
     */
    static Playlist getLoadedPlaylist() {
    	// Static, so it is shared by every instance of the service and by callers on other
    	// threads. It is replaced after each successful load or expand.
    	return loadedPlaylist;
    } // end PlaylistManager.getLoadedPlaylist()
    
    /** Sets the loaded playlist. */
    static void setLoadedPlaylist(final Playlist list) {
    	loadedPlaylist = list;
    } // end PlaylistManager.setLoadedPlaylist()
    
    /**
	 * Get the current playlist manager's status.
	 * @param context Context whose preferences hold the status.
	 * @return The stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Read from preferences, not the instance field, so callers outside the service see the
		// last value setStatus wrote, even after the service is destroyed.
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	} // end PlaylistManager.getStatus()

	/**
	 * Check if the specified playlist manager is currently expanding a playlist.
	 * @return true if expanding.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	} // end PlaylistManager.isExpanding()
    
	/**
	 * Check if the specified playlist manager is currently loading or expanding a playlist.
	 * @return true if loading or expanding.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	} // end PlaylistManager.isLoadingOrExpanding()
	
	/**
	 * Check if the specified playlist manager is saving or expanding a playlist.
	 * @return true if saving or expanding.
	 */
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus status = getStatus(context);

		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	} // end PlaylistManager.isSavingOrExpanding()
	
	/**
     * Creates a playlist load intent.
     * @param context Context.
     * @param filename String.
     * @return Intent.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
    	// The explicit component means only this service receives the intent.
    	Intent intent = new Intent(ACTION_LOAD, null, context, Audio442489_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// A max age of 0 makes loadPlaylist skip the freshness check, so this intent loads the
    	// file however old it is.
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	
    	return intent;
    } // end PlaylistManager.createLoadIntent()
    
    //------------------------------------------------------------
	// Methods.
	//------------------------------------------------------------
	/*
	 * This method is called by Android when the service is initially created.
	 *
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Get the local broadcast manager.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // end PlaylistManager.onCreate()
	
	/*
	 * This method is called by Android when the Service is stopped, either by the stopService() method or because the
	 * Service called stopSelf().
	 *
	 * @see android.app.Service#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Cancel the loader if it is running or pending, unless a save is in progress.
		if (status != PlaylistStatus.SAVING) {
			// While SAVING, the loader is the one writing the file, so it is left to finish.
			// Otherwise it is asked to stop.
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					// This only changes the loader's state; nothing here waits for the loader to
					// stop.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			} // end if
		} // end if
		
		// Same deal with the PlaylistExpander.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		} // end if
		
		// The cancel requests come before super.onDestroy, so a job still running on the worker
		// can see them.
		super.onDestroy();
	} // end PlaylistManager.onDestroy()
	
	/*
	 * This method is called for each request sent to the service via startService(). It sets the value of the cancelled flag to true
	 * if the incoming Intent is a ACTION_CANCEL action. It also calls the method stopSelf().
	 *
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread before the intent is queued. A cancel can therefore reach
		// the loader and expander while the worker is still busy with an earlier request.
		if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
			// The flag is set here and never cleared. Every later LOAD or EXPAND handled by this
			// instance reports as cancelled.
			cancelled = true;
			
			// Ask the loader to cancel itself.
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			// Ask the expander to cancel itself.
			if (expander != null) {
				expander.cancel();
			}

			// stopSelf() with no start id stops the service even if other intents are still
			// queued.
			stopSelf();
		} // end if

		// The cancel intent is still queued and reaches onHandleIntent, where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	} // end PlaylistManager.onStartCommand()

	/*
	 * This method is invoked on the worker thread with a request to process. Only one Intent is processed at a time, but the
	 * processing happens on a worker thread that runs independently from other application logic. So, if this code takes a long
	 * time, it will hold up other requests to the same IntentService, but it will not hold up anything else. When all requests have
	 * been handled, the IntentService stops itself, so you should not call stopSelf().
	 *
	 * Currently, there aren't any CANCEL calls that this code actually executes.  Instead, CANCEL calls are handled via onStartCommand().
	 *
	 * @see android.app.IntentService#onHandleIntent(android.content.Intent)
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			// LOAD action.
			if (ACTION_LOAD.equals(action)) {
				String filename;
				long maxAge;
				Playlist playlist;

				// LOADING is stored before the filename is checked, so readers see it even for a
				// request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				playlist = loadPlaylist(filename, maxAge);

				// If the load was cancelled, report it.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					// Any of the three cancel signals counts. The loader and expander fields keep
					// their objects from earlier requests in this instance.
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				} // end if

				// Broadcast the result to interested listeners.
				if (playlist != null) {
					if (playlist != null) {
						Intent loadedIntent = new Intent();

						loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast, so a receiver
						// calling getLoadedPlaylist gets the new one.
						Audio442489_PlaylistManager.setLoadedPlaylist(playlist);
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

						broadcastManager.sendBroadcast(loadedIntent);
					} // end if playlist != null
				} else {
					Intent notLoadedIntent = new Intent();

					notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Carries whatever loadPlaylist last set, for example STALE or NOT_FOUND, so
					// listeners can tell why nothing loaded.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(notLoadedIntent);
				} // end if playlist != null
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands the static loaded playlist, which is null until a load or expand has
				// succeeded or it has been set.
				Playlist playlist = loadedPlaylist;

				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				} // end if

				String playlistId = playlist.id;
				Playlist expandedPlaylist = null;
				// All four ids must be supplied. A missing one reads as 0, which is not a resource
				// id, and getStringArray throws Resources.NotFoundException for it.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				Resources resources;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename turns saving off. A null filename does not, but savePlaylist
				// then reports ERROR_SAVING.
				boolean saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// If the expander has been cancelled before it even gets started, report it.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if (playlist != null) {
					resources = getResources();

					if (resources != null) {
						// Start an expander for the loaded playlist.
						expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

						if (expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);

							// Copy the original playlist's properties to the expander.
							expander.description = playlist.description;
							expander.author = playlist.author;
							expander.category = playlist.category;
							expander.version = playlist.version;

							// Add the tracks from the resource arrays and build the expanded playlist.
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						} // end if expander != null
					} // end if resources != null
				} // end if

				// If the expansion process was cancelled, report it.
				if (expander != null && expander.isCancelled()) {
					// Checked after build(), so a cancel that arrives during expansion is reported
					// instead of the result being published.
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} // end if

				if (expandedPlaylist != null) {
					// EXPANDED is set before the broadcast and before any save. A following save
					// moves the status on to SAVING, then SAVED or ERROR_SAVING.
					setStatus(PlaylistStatus.EXPANDED);
					
					// Hand the original playlist to the AudioService.
					AudioService.onPlaylistExpanded(playlist);

					Intent expandedIntent = new Intent();

					expandedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the static one, so a later SAVE writes the
					// expanded version.
					Audio442489_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

					broadcastManager.sendBroadcast(expandedIntent);

					// The save runs on this worker thread before the next queued intent is
					// handled.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filename);
					} // end if
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				} // end if
			} else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again. It reports ERROR_SAVING if no playlist is loaded
				// or the filename is missing.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancel requests are handled in onStartCommand().
			} // end if
		} // end if
	} // end PlaylistManager.onHandleIntent()

	/**
	 * Set the current playlist manager's status and store it in the preferences.
	 * @param status The new status.
	 */
	private void setStatus(final PlaylistStatus status) {
		// The field is set first because broadcastError reads it to report this status.
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit() writes before returning, so getStatus elsewhere sees the new value.
				// Every caller runs on the worker thread.
				editor.commit();
			} // end if
		} // end if
	} // end PlaylistManager.setStatus()

	//------------------------------------------------------------
	// Helper Methods.
	//------------------------------------------------------------
	/**
	 * Load a playlist.
	 * @param filename Name of the playlist file.
	 * @param maxAgeMillisecs Only load the playlist if the locally persisted file edit timestamp is younger than maxAge.
	 * @return The loaded playlist, or null.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
		Playlist list = null;

		// Create a loader to read the playlist file.
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {
			try {
				// The time is taken before the load, so a slow read does not add to the file's
				// age.
				long timeJustPriorToCheck = System.currentTimeMillis();

		        loader.open(this, filename);

		        // If the load was cancelled, return null.
				if (loader.isCancelled()) {
					// Returns without changing the status, which stays LOADING; the caller then
					// reports CANCELLED_LOADING.
					return null;
				} // end if

				// A loader that failed without throwing read nothing.
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				} // end if

		        // Example: a file modified at 1,000 ms and a check begun at 86,401,001 ms give an
		        // age of 86,400,001. That is just over the 86,400,000 default, so the playlist is
		        // STALE. A negative age, meaning a modification time in the future, is also stale.
		        long age = (timeJustPriorToCheck - loader.timestamp);

				// If the max age is set to 0, then we ignore the time stamp completely.
		        if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
		        	setStatus(PlaylistStatus.STALE);
			    	return null;
		        } // end if

		        // We have a chunk of data.  Now, load it into an object model.
		        list = loader.build(this);

		        setStatus(PlaylistStatus.FRESH);

		        // Notify the AudioService of the loaded playlist.
		        AudioService.onPlaylistLoaded(list);
			} catch (FileNotFoundException e) {
				// A missing file is reported as NOT_FOUND, apart from other IO failures. Both
				// leave list null.
				setStatus(PlaylistStatus.NOT_FOUND);
	    	} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} // end try/catch
		} // end if loader != null
	        
		return list;
	} // end PlaylistManager.loadPlaylist()

	/**
	 * Save a playlist.
	 * @param playlist The playlist to save.
	 * @param filename Name of the playlist file.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		// A null playlist, or a null or empty filename, falls through to ERROR_SAVING below.
		if ((playlist != null) && ((filename != null) && (!"".equals(filename)))) {
			setStatus(PlaylistStatus.SAVING);
			// While SAVING, onDestroy leaves this loader running, so the write is not cut off.
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader == null) {
				return;
			} // end if

			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();

				savedIntent.setAction(Audio442489_PlaylistManager.ACTION_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(Audio442489_PlaylistManager.EXTRA_FILENAME, filename);

				broadcastManager.sendBroadcast(savedIntent);
				// Returning here keeps the error status and broadcast below for the failure paths
				// only.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			} // end try/catch
		} // end if

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // end PlaylistManager.savePlaylist()

	/**
	 * Broadcast an error when loading, expanding or saving a playlist.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		Intent errorIntent = new Intent();

		errorIntent.setAction(ACTION_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status the caller has already set, for example ERROR_LOADING or
		// CANCELLED_EXPANDING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		// Absent values are left out rather than stored as null extras.
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		} // end if

		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		} // end if

		broadcastManager.sendBroadcast(errorIntent);
	} // end PlaylistManager.broadcastError()
} // end PlaylistManager{}
