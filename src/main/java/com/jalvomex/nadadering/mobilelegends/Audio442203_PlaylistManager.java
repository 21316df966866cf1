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
 * An {@link IntentService} subclass for handling playlist operations in a
 * background thread.
 */
public class Audio442203_PlaylistManager extends IntentService {

	/**
	 * Static reference to the current playlist.
	 */
	static private Playlist currentPlaylist = null;

	/**
	 * Manager for local broadcasts.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Status of the playlist.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * <code>true</code> if a cancellation has been requested; <code>false</code> otherwise.
	 */
	private volatile boolean cancelled = false;
	
	/**
	 * Reference to the PlaylistLoader.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	
	/**
	 * Reference to the PlaylistExpander.
	 */
	private volatile Playlist.PlaylistExpander expander = null;
	
	/**
	 * Name of the preferences in which the playlist status is stored.
	 */
	private static final String PREFERENCES_NAME =
		"com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager";		// NON-NLS
	
	/**
	 * Preference key of the playlist status.
	 */
	private static final String PREFERENCE_STATUS = "STATUS";		// NON-NLS
	
	/**
	 * Extra constant for the playlist file name.
	 */
	private static final String EXTRA_FILENAME =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";		// NON-NLS
	
	/**
	 * Extra constant for the maximum age.
	 */
	private static final String EXTRA_MAX_AGE =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";		// NON-NLS
	
	/**
	 * Extra constant for the playlist ID.
	 */
	private static final String EXTRA_PLAYLIST_ID =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";		// NON-NLS
	
	/**
	 * Extra constant for the playlist status.
	 */
	private static final String EXTRA_STATUS =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";		// NON-NLS
	
	/**
	 * Extra constant for the resource ID of the string array that contains the files.
	 */
	private static final String EXTRA_FILES_RES_ID =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";		// NON-NLS
	
	/**
	 * Extra constant for the resource ID of the string array that contains track titles.
	 */
	private static final String EXTRA_TITLES_RES_ID =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";		// NON-NLS
	
	/**
	 * Extra constant for the resource ID of the string array that contains track descriptions.
	 */
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";		// NON-NLS
	
	/**
	 * Extra constant for the resource ID of the string array that contains track types.
	 */
	private static final String EXTRA_TRACK_TYPES_RES_ID =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";		// NON-NLS
	
	/**
	 * Extra constant that indicates whether the playlist should be saved after expanding.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";		// NON-NLS
	
	/**
	 * Action constant to load the playlist.
	 */
	private static final String ACTION_LOAD =
		getActionPrefix() + "action.LOAD";		// NON-NLS
	
	/**
	 * Action constant to expand the playlist.
	 */
	private static final String ACTION_EXPAND =
		getActionPrefix() + "action.EXPAND";		// NON-NLS
	
	/**
	 * Action constant to save the playlist.
	 */
	private static final String ACTION_SAVE =
		getActionPrefix() + "action.SAVE";		// NON-NLS
	
	/**
	 * Action constant to cancel a playlist operation.
	 */
	private static final String ACTION_CANCEL =
		getActionPrefix() + "action.CANCEL";		// NON-NLS
	
	/**
	 * Action constant to inform the client that a new playlist has been loaded.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";		// NON-NLS
	
	/**
	 * Action constant to inform the client that a new playlist could not be loaded.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";		// NON-NLS
	
	/**
	 * Action constant to inform the client that the current playlist has been expanded.
	 */
	private static final String BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";		// NON-NLS
	
	/**
	 * Action constant to inform the client that the current playlist has been saved.
	 */
	private static final String BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";		// NON-NLS
	
	/**
	 * Action constant to inform the client that an error occurred when loading, expanding,
	 * or saving the playlist.
	 */
	private static final String BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";		// NON-NLS
	
	/**
	 * Default constructor.
	 */
	public Audio442203_PlaylistManager() {

		// The worker thread is named after this class; intents are handled one at a time on it, in
		// arrival order.
		super(Audio442203_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Creates and initializes an intent for the ACTION_LOAD action.
	 * 
	 * @param context the current context
	 * @param playlistFileName file name of the playlist to be loaded
	 * @return an initialized Intent
	 */
	static Intent createLoadIntent(
			final Context context,
			final String playlistFileName) {

		// A max age of 0 disables the age check in loadPlaylist, so a playlist loaded through this
		// intent is never STALE.
		Intent result = new Intent(
			ACTION_LOAD, null, context, Audio442203_PlaylistManager.class);
		result.putExtra(
			EXTRA_FILENAME, playlistFileName);
		// no age limit
		result.putExtra(
			EXTRA_MAX_AGE, 0L);
		return result;
	}

	/**
	 * Returns the package prefix for all actions.
	 * 
	 * @return the action prefix
	 */
	public static String getActionPrefix() {
	
		// Every action and broadcast constant is built from this prefix during static
		// initialization, so it must stay static and independent of any instance. Receivers must
		// register for the full prefixed strings.
		return "com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.";		// NON-NLS
	}

	/**
	 * Returns the status of the playlist as stored in the application preferences.
	 * 
	 * @param context the current context
	 * @return the playlist status
	 */
	static PlaylistStatus readStatus(
			final ContextWrapper context) {
		
		// UNKNOWN is returned when the preferences or the key are missing. valueOf throws
		// IllegalArgumentException if the stored name is not a current enum constant, so renaming
		// a PlaylistStatus constant breaks reading a status saved earlier.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings =
			context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREFERENCE_STATUS)) {
			result =
				PlaylistStatus.valueOf(
					settings.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}

	/**
	 * Returns the static reference to the current playlist.
	 *  
	 * @return a reference to the current playlist
	 */
	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
	}

	/**
	 * Stores a static reference to the current playlist.
	 *
	 * @param playlist the current playlist
	 */
	static void setCurrentPlaylist(
		final Playlist playlist) {
		
		currentPlaylist = playlist;
	}

	/**
	 * Reads the current status of the playlist and returns <code>true</code> if
	 * it is currently being expanded; <code>false</code> otherwise.
	 * 
	 * @param context the current context
	 * @return <code>true</code> if the playlist is currently being expanded;
	 * <code>false</code> otherwise
	 */
	static boolean isExpanding(
		final ContextWrapper context) {

		// Reads the persisted status rather than the instance field, so callers need no running
		// service instance.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the current status of the playlist and returns <code>true</code> if
	 * it is currently being loaded or expanded; <code>false</code> otherwise.
	 * 
	 * @param context the current context
	 * @return <code>true</code> if the playlist is currently being loaded or expanded;
	 * <code>false</code> otherwise
	 */
	static boolean isLoading(
		final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the current status of the playlist and returns <code>true</code> if
	 * it is currently being saved or expanded; <code>false</code> otherwise.
	 * 
	 * @param context the current context
	 * @return <code>true</code> if the playlist is currently being saved or expanded;
	 * <code>false</code> otherwise
	 */
	static boolean isSavingOrExpanding(
		final ContextWrapper context) {

		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loads a playlist from local storage and returns the new playlist.
	 *
	 * @param playlistFileName file name of the playlist
	 * @param maxAgeMillisecs maximum age of the playlist in milliseconds
	 * @return an initialized playlist or <code>null</code> in case of an error
	 */
	private Playlist loadPlaylist(
			final String playlistFileName,
			final long maxAgeMillisecs) {

		// initialize 
		Playlist result = null;
		// Kept in a field so onStartCommand and onDestroy, on the main thread, can mark this load
		// as CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			// read the playlist file
			try {
			    // The clock is read before the file, so read time does not count toward the age.
			    // The age must be non-negative: a timestamp in the future makes the file STALE.
			    // Example: max age 86400000 and a file written 90000000 ms ago gives STALE.
			    final long currentTimeMillis = System.currentTimeMillis();
				loader.open(this, playlistFileName);
				// On cancellation the result stays null and the status stays as the caller set it;
				// onHandleIntent then reports CANCELLED_LOADING.
				if (loader.isCancelled()) {
					// cancelled or canceling
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (maxAgeMillisecs <= 0L
						|| ((currentTimeMillis - loader.timestamp) >= 0L
							&& (currentTimeMillis - loader.timestamp) <= maxAgeMillisecs)) {
					result = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told about the new playlist before onHandleIntent broadcasts
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(result);
			    } else {
					// the file is too old
					setStatus(PlaylistStatus.STALE);
			    }
			} catch (FileNotFoundException e) {
				// A missing file gives NOT_FOUND without a stack trace; other I/O errors give
				// ERROR_LOADING. In both cases null is returned and the status travels in the
				// PLAYLIST_NOT_LOADED broadcast.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Saves the playlist to local storage.
	 * 
	 * @param playlist the playlist to be saved
	 * @param playlistFileName file name of the playlist
	 */
	private void savePlaylist(
		final Playlist playlist,
		final String playlistFileName) {
		
		// A null playlist or a null or empty file name skips writing and ends in ERROR_SAVING plus
		// an error broadcast.
		if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {	// NON-NLS
			// update the playlist status
			setStatus(PlaylistStatus.SAVING);
			// save the playlist
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, playlistFileName);
				// The status is persisted before the broadcast, so receivers that read preferences
				// already see SAVED.
				setStatus(PlaylistStatus.SAVED);
				// send local broadcast
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, playlistFileName);
				broadcastManager.sendBroadcast(intent);
				// all done; return to the caller
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// if execution comes here, saving has failed
		setStatus(PlaylistStatus.ERROR_SAVING);
		// inform about error
		broadcastError(playlistFileName, null);
	}

	/**
	 * Updates the status of the playlist and saves the new status in the application preferences.
	 * 
	 * @param newStatus the new status of the playlist
	 */
	private void setStatus(
		final PlaylistStatus newStatus) {
		
		// commit() writes synchronously, so the new status is in the preferences before any
		// broadcast that follows the call.
		status = newStatus;
		// save the status in the application preferences
		final SharedPreferences settings =
			getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFERENCE_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends a broadcast with information about a playlist error.
	 *
	 * @param fileName file name of the playlist or <code>null</code>
	 * @param playlistId ID of the playlist or <code>null</code>
	 */
	private void broadcastError(
		final String fileName,
		final String playlistId) {
		
		// send local broadcast
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the status at the time of sending, so callers set the error status
		// first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		
		// broadcastManager is assigned here; onCreate runs before any onHandleIntent, which sends
		// every broadcast through it.
		super.onCreate();

		// enable local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		
		// cancel ongoing operations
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
	protected void onHandleIntent(
		final Intent intent) {
		
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// loads a playlist from local storage
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// An intent without this extra gets a limit of one day.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				if (fileName == null || "".equals(fileName)) {						// NON-NLS
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation takes precedence over a null result, so a cancelled load
					// reports CANCELLED_LOADING rather than PLAYLIST_NOT_LOADED.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						// cancel
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else if (playlist == null) {
						// inform about playlist problem
						Intent broadcastIntent = new Intent();
						// The status extra holds the reason set by loadPlaylist: STALE, NOT_FOUND
						// or ERROR_LOADING.
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
						broadcastManager.sendBroadcast(broadcastIntent);
					} else if (playlist != null) {
						// inform about new playlist
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// currentPlaylist is replaced only by a load that succeeded and was
			    			// not cancelled.
			    			currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// expands the current playlist
				setStatus(PlaylistStatus.EXPANDING);
				// A local snapshot, so a later setCurrentPlaylist cannot change the playlist while
				// it is being expanded.
				final Playlist original = currentPlaylist;
				String playlistId;
				Playlist playlist = null;
				if (original != null) {
					playlistId = original.id;
					// get some info from the intent
					int filesResId =
						intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId =
						intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId =
						intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId =
						intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName =
						intent.getStringExtra(EXTRA_FILENAME);
					boolean save = false;
					// A null file name also passes this check, so saving can be requested with it;
					// savePlaylist then ends with ERROR_SAVING.
					if (!"".equals(fileName)) {
						save =
							intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}
					if (cancelled) {
						// cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// inform about cancellation
						broadcastError(null, original.id);
						return;
					} else if (original != null) {
						// expand the current playlist
						Resources resources = getResources();
						if (resources != null) {
							expander =
								new Playlist.PlaylistExpander(
									original.id, original.name);
							if (expander != null) {
								// fill arrays
								String[] files =
									resources.getStringArray(filesResId);
								String[] titles =
									resources.getStringArray(titlesResId);
								String[] descriptions =
									resources.getStringArray(descriptionsResId);
								String[] trackTypesStrings =
									resources.getStringArray(trackTypesResId);
								// copy the metadata of the original playlist
								expander.description = original.description;
								expander.author = original.author;
								expander.category = original.category;
								expander.version = original.version;
								// expand
								playlist =
									expander.
										addTracks(
											files, titles,
											descriptions, trackTypesStrings).build();
							}
						}
					}
					// A cancellation during expand returns without setting EXPANDED and without
					// replacing currentPlaylist.
					if (expander != null && expander.isCancelled()) {
						// cancel
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    		// inform about error
						broadcastError(null, playlistId);
						return;
					}
					if (playlist != null) {
						// store the result and inform about new playlist
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the original playlist, before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(original);
						// set result into the current playlist
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			    			// currentPlaylist is replaced before the broadcast, so receivers that
			    			// call getCurrentPlaylist get the expanded playlist.
			    			currentPlaylist = playlist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
			    		// save the playlist
						if (save) {
			        		// Saving runs after the EXPANDED broadcast, so the status then moves
			        		// on to SAVING and then SAVED or ERROR_SAVING.
			        		savePlaylist(playlist, fileName);
			        	}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						// inform about error
						broadcastError(null, playlistId);
					}
				} else {
					// Without a current playlist the error broadcast carries neither a file name
					// nor a playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				// inform about error
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save the current playlist
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// ignored, the command is processed in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(
		final Intent intent, 
		final int flags, 
		final int startId) {
		
		if (intent != null) {
			final String action = intent.getAction();

			// onStartCommand runs on the main thread, so a cancel takes effect at once instead of
			// waiting behind the operation it cancels. The worker sees the flag because it is
			// volatile.
			if (ACTION_CANCEL.equals(action)) {
				// cancels the current operation and stops the service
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
		
		// The super call queues the intent for onHandleIntent, including cancel intents.
		return super.onStartCommand(intent, flags, startId);
	}
}
