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
 * Runs playlist file IO and the expander in a background thread, so the GUI doesn't block.
 * This IntentService handles the following intent actions:
 * - Load a saved playlist from local file storage
 * - Expand the loaded playlist from string array resources, optionally saving it afterwards
 * - Save the loaded playlist to local file storage
 * - Cancel a running load or expand
 */
public class Audio442242_PlaylistManager extends IntentService {

    // -------------------------
    // Start of Playlist Manager
    // -------------------------

	public Audio442242_PlaylistManager() {
		super("Audio442242_PlaylistManager");
	}

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and read these fields
	 * while onHandleIntent writes them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;      // the last status
	
	// Used by Expander and Loader/Saver to do background threaded IO
	private volatile Playlist.PlaylistLoader fileIo;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	// Hold a reference to the loaded Playlist, to pass back
	private static Playlist loadedPlaylist;

	// Broadcasting send messages (intents) back to caller
	private LocalBroadcastManager broadcastManager;

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent;
		intent = new Intent(
				"com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.action.LOAD", // intent action
				null, // intent data
				context, // context
				Audio442242_PlaylistManager.class); // class
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 accepts a file of any age. Without this extra, onHandleIntent falls back
		// to one day.
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Calls code to load a Playlist from local storage.
	 * Never calls the Expander.
	 * Checks if file is too old and reports whether it was fresh or stale.
	 * 
	 * @param filename
	 * @param maxAgeMillis the maximum age of the file; 0 or less accepts any age
	 * @return playlist, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(
			String filename,
			long maxAgeMillis) {
		
		Playlist playlist = null;  // usually null
		
		fileIo = new Playlist.PlaylistLoader();
		if (fileIo != null) {
			try {
				// The time is taken before the load, so age is measured from the moment the load
				// started.
				long now = System.currentTimeMillis();
				fileIo.open(this, filename);  // load the playlist file
				if (fileIo.isCancelled() || fileIo.hasFailed()) {
					// cancelled or failed, nothing to return
					if (fileIo.hasFailed()) {
						// report the failure
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				
				} else {
					// Example: a timestamp of 1000 ms before now with maxAgeMillis 86400000 is
					// accepted. A timestamp ahead of now gives a negative age and is rejected as
					// stale.
					long age = now - fileIo.timestamp;
				    if (maxAgeMillis > 0) {
						// if the file is too old then reject it
				    	if (age < 0 || age > maxAgeMillis) {
							// report the stale status
				    		setStatus(PlaylistStatus.STALE);
				    		// The caller sees null with status STALE and broadcasts
				    		// PLAYLIST_NOT_LOADED carrying that status.
				    		return null;
						}
				    }
				
					playlist = fileIo.build(this);  // make a playlist from the loaded data
					setStatus(PlaylistStatus.FRESH);  // and report fresh version loaded
					// The audio service is told before the caller broadcasts PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
					return playlist; 
				}
				
			} catch (FileNotFoundException fnfe) {
				// This exception is thrown if the file is not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			
			} catch (IOException ioe) {
				// This exception is thrown if reading the file failed.
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Read the last Playlist IO/Expander Status.
	 * 
	 * @param context
	 * @return PlaylistStatus
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		SharedPreferences prefs;
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		prefs = context.getSharedPreferences(
				"com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// Only names written by setStatus are expected here. valueOf throws for any string
			// that is not a PlaylistStatus constant.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	/**
	 * Gets the prefix used by Playlist Manager names.
	 */
	public static String getPrefix() {
    	return "com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.";
	}
	

	/**
	 * Returns the last loaded or expanded playlist, without reloading it from disk.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * Set the loaded playlist.
	 * @param playlist
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Inspect the Expander status to determine if an expand operation is in progress.
	 * @param context
	 * @return boolean isExpanding
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Inspect the Load IO status--the last status, not necessarily related to
	 * a running IO -- to determine if a load operation is currently in progress.
	 * Expanding also counts as loading.
	 * @param context
	 * @return boolean isLoading
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	

	/**
	 * Inspect the Save IO status--the last status, not necessarily related to
	 * a running IO -- to determine if a save operation is currently in progress.
	 * Expanding also counts as saving.
	 * @param context
	 * @return boolean isSaving
	 */
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Calls code to store a Playlist to local storage.
	 * @param playlist
	 * @param filename
	 */
    private void savePlaylist(
    		Playlist playlist,
    		String filename) {

    	// Bad arguments are reported before the status becomes SAVING.
    	if (playlist == null
				|| filename == null
				|| "".equals(filename)) {
    		// argument error
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
			return;    		
    	}

    	setStatus(PlaylistStatus.SAVING);
		fileIo = new Playlist.PlaylistLoader(playlist);
		if (fileIo == null) {
			// nothing else to do
			return;
		}
		
		try {
			// blocks until file written
			fileIo.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			// Notify others
			Intent msg = new Intent();
			msg.setAction("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_SAVED");
			msg.addCategory(Intent.CATEGORY_DEFAULT);
			msg.putExtra(
					"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
					filename);
			broadcastManager.sendBroadcast(msg);
			
		} catch (IOException e) {
			// This exception is thrown if writing the file failed.
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);		}
	}
					
	/**
	 * Saves the playlist status in local storage so that others can
	 * find out what happened.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is kept for this instance's own checks. The preference copy lets other
		// components read the status through readStatus. commit writes synchronously, so the
		// stored value is current once this returns.
		this.status = status;
		SharedPreferences.Editor prefsEditor;
		SharedPreferences prefs = getSharedPreferences(
				"com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager",
				MODE_PRIVATE);
		if (prefs != null) {
			prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("STATUS", status.name());
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Notify about an error.
	 */
	private void broadcastError(String filename, String playlistId) {
		// Notify others
		Intent msg = new Intent();
		msg.setAction("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.ERROR");
		msg.addCategory(Intent.CATEGORY_DEFAULT);
		// This sends the status field as it is now, so every caller sets the status before calling
		// here.
		msg.putExtra(
				"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS",
				status.name());
		if (filename != null) {
			msg.putExtra(
					"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			msg.putExtra(
					"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(msg);
	}
	

	// --------------------------------
	// Start of IntentService framework
	// --------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// make sure loading/expanding are stopped
		if (status != PlaylistStatus.SAVING) {
			// don't stop a save, as the playlist will be corrupt
			if (fileIo != null) {
				if (fileIo.isRunning() || fileIo.isPending()) {
					// don't set cancelled, just stop the IO loop
					fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
			
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				// for the expander, cancelled also stops the work
				expander.cancel();
			}
		}

		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel right away instead of waiting for the queued intent
				cancelled = true;
				if (fileIo != null) {
					fileIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				
				// stopSelf without a start id ends the service even if other intents are still
				// queued.
				this.stopSelf();
			}
		}
		// The CANCEL intent is still passed on and queued. onHandleIntent then returns for it
		// without doing any work.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Playlist playlist;
		String filename;
		boolean saving;
		Resources resources;
		
		int filesResId;
		int titleResId;
		int descResId;
		int typeResId;
		String id; // original playlist id
		
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.action.LOAD".equals(action)) {

				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(
						"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				// Default when the extra is missing: one day. The value 0 or less accepts any age.
				long maxAgeMillis = intent.getLongExtra(
						"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
						DateUtils.DAY_IN_MILLIS);
					
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				playlist = loadPlaylist(filename, maxAgeMillis);
				
				// Cancellation is checked before the null result, because a cancelled load also
				// returns null.
				if (cancelled
						|| (fileIo != null && fileIo.isCancelled())
						|| (expander != null && expander.isCancelled())) {

					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
					
				} else if (playlist == null) {
					Intent msg = new Intent();
					msg.setAction("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					msg.putExtra(
							"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS",
							status.name());
					msg.putExtra(
							"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
							filename);
					broadcastManager.sendBroadcast(msg);
					
				} else {
					if (playlist != null) {
						// Notify others
						Intent msg = new Intent();
						msg.setAction("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_LOADED");
						msg.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast, so receivers calling getLoadedPlaylist already
						// get the new playlist.
						loadedPlaylist = playlist;
						msg.putExtra(
								"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
								filename);
						msg.putExtra(
								"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID",
								playlist.id);
						broadcastManager.sendBroadcast(msg);
					}			
				}
				
				return;
				
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = loadedPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				id = playlist.id; // save for error reporting
				filesResId = intent.getIntExtra(
						"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
						0);
				titleResId = intent.getIntExtra(
						"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
						0);
				descResId = intent.getIntExtra(
						"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						0);
				typeResId = intent.getIntExtra(
						"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						0);
				
				filename = intent.getStringExtra(
						"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				// A null filename still passes the empty-string test. If SAVE_AFTER_EXPANDING is
				// set, savePlaylist then reports ERROR_SAVING.
				saving = !"".equals(filename)
						&& intent.getBooleanExtra(
								"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false);
				
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				playlist = loadedPlaylist;
				filename = intent.getStringExtra(
						"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
				return;
				
			} else if ("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is done in onStartCommand
				return;
				
			} else {
				return;
			}
		} else {
			return;
		}

		// Only the EXPAND action gets here. Every other branch has already returned.
		Playlist expandedPlaylist = null;
		if (cancelled) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			// The playlist cannot be null here, because a null loadedPlaylist returned earlier
			// with ERROR_EXPANDING.
			broadcastError(null, playlist.id);
			return;
			
		} else if (playlist != null) {
			resources = getResources();
			if (resources != null) {
				// Description, author, category and version are copied from the loaded playlist
				// into the expander before it expands.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					// All four resource ids must be supplied. The default 0 is not a valid
					// resource id, and getStringArray throws for it.
					String[] files = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titleResId);
					String[] descriptions = resources.getStringArray(descResId);
					String[] types = resources.getStringArray(typeResId);
					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.category = playlist.category;
					expander.version = playlist.version;
					expandedPlaylist = expander.addTracks
							(files
									, titles
									, descriptions
									, types)
							.build();
				}
			}
		}
		
		if ((expander != null && expander.isCancelled())
				) {
			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			broadcastError(null, id);
			
		} else {
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);

	            // Update the service before notifying others that the result is available
	            AudioService.onPlaylistExpanded(playlist);

	            // Notify others
				if (expandedPlaylist != null) {
					Intent msg = new Intent();
					msg.setAction("com.jalvomex.nadadering.mobilelegends.Audio442242.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					msg.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers read the expanded playlist from
					// getLoadedPlaylist.
					loadedPlaylist = expandedPlaylist;
					msg.putExtra(
							"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(msg);
				}			
				
				// The save runs after the EXPANDED broadcast. Its SAVED or ERROR_SAVING status
				// then replaces EXPANDED.
				if (saving) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, id);
			}
			
		}
	}

}
