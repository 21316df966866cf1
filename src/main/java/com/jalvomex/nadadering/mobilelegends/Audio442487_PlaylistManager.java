/*
 * Runs playlist loading, expansion and saving as an IntentService, handling one request at a time
 * on its worker thread and reporting each outcome as a local broadcast. A load reads a file
 * through a PlaylistLoader, rejects it as stale if it is older than the requested maximum age, and
 * stores the result in a process-wide static playlist. An expand builds a larger playlist from
 * that static one plus string-array resources and can then save it, and a save writes the static
 * playlist to a file. Each action records its progress both in a volatile field and in a private
 * SharedPreferences file, so the static helpers can query progress from any context. A cancel
 * intent is caught in onStartCommand on the main thread, which flags and cancels the running
 * loader or expander and then stops the service.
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

public class Audio442487_PlaylistManager extends IntentService {

	/**
	 * Shared by all instances and the static accessors: load and expand replace it, while expand
	 * and save read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because onStartCommand and onDestroy touch the loader and expander on the main
	 * thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Set by a cancel intent, and checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus also persists it so getStatus can read it
	 * without an instance.
	 */
	private volatile PlaylistStatus status;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so any readable file is
	 * accepted however old.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context,
				Audio442487_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works from any context;
	 * returns UNKNOWN when no status was ever stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PREFERENCES_FILE, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
			result = PlaylistStatus
					.valueOf(prefs.getString(STATUS, result.name()));
		}
		return result;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Carries the current status name, so callers set the status first; filename and playlist id
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String expandedPlaylistId) {

		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (expandedPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or failed. The reason is
	 * left in status for the caller's broadcast; a cancel leaves the status as it was.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		
		Playlist result = null;
		long now;
		long age;

		loader = new Playlist.PlaylistLoader();
		if (loader == null)
			return result;
		try {
			// The time is taken before the file is opened, and the file's age is measured against
			// it.
			now = System.currentTimeMillis();
			loader.open(this, filename);
			if (!loader.isCancelled() && !loader.hasFailed()) {
				// check age of file
				age = now - loader.timestamp;
				// With the default max age of 86,400,000 ms, a file stamped two hours ago has age
				// 7,200,000 and is built. One stamped 25 hours ago, or stamped in the future
				// (negative age), is STALE. A max age of 0 or less skips this test.
				if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(result);
				}
			} else if (!loader.isCancelled()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return result;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {

		// A missing playlist or a missing or empty filename is reported as ERROR_SAVING without
		// creating a loader.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// The loader wraps the given playlist for writing; while status is SAVING, onDestroy
			// leaves it alone.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE,
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit writes synchronously, so getStatus in another component already sees the
				// new value when the next broadcast goes out.
				editor.commit();
			}
		}
	}

	public Audio442487_PlaylistManager() {
		// The name given to IntentService names its worker thread; status starts as UNKNOWN so
		// broadcastError never reads null.
		super(SERVICE_NAME);
		status = PlaylistStatus.UNKNOWN;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		// Runs on the IntentService worker thread, handling intents one at a time in arrival
		// order.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				// LOADING is stored before the filename is checked, so an invalid request still
				// passes through LOADING to ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, the max age defaults to one day; createLoadIntent always
				// sends 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						MILLISECS_IN_DAY);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAge);

				// Cancellation is checked first, so a playlist already built is dropped and FRESH
				// is overwritten by CANCELLED_LOADING.
				if (cancelled	|| ((loader != null) && loader.isCancelled()) || 
						((expander != null)	&& expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist becomes current before the broadcast, so a receiver calling
						// getCurrentPlaylist gets it.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Can be STALE, NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND_PLAYLIST.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Works on a snapshot of the shared playlist; with none loaded, the request ends
				// in ERROR_EXPANDING with no ids.
				Playlist expandFrom = currentPlaylist;
				Playlist expandedPlaylist = null;
				if (expandFrom != null) {
					String expandedPlaylistId = expandFrom.id;
					// Each id must name a string-array resource; getStringArray throws
					// Resources.NotFoundException for any other id, including the default 0.
					int trackFilesResId = intent
							.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int trackTitlesResId = intent
							.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int trackDescriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent
							.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filenameToSaveAs = intent
							.getStringExtra(EXTRA_FILENAME);
					// A missing filename still passes the empty-string test, and savePlaylist then
					// reports ERROR_SAVING.
					boolean autoSave = !"".equals(filenameToSaveAs) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandFrom.id);
						return;
					} else if (expandFrom != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander starts from the source's id and name and then takes its
							// author, category, description and version.
							expander = new Playlist.PlaylistExpander(
									expandFrom.id,
									expandFrom.name);
							if (expander != null) {

								String[] trackFiles = resources
										.getStringArray(trackFilesResId);
								String[] trackTitles = resources
										.getStringArray(trackTitlesResId);
								String[] trackDescriptions = resources
										.getStringArray(trackDescriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								expander.author = expandFrom.author;
								expander.category = expandFrom.category;
								expander.description = expandFrom.description;
								expander.version = expandFrom.version;
								expandedPlaylist = expander.addTracks(trackFiles,
										trackTitles, trackDescriptions,
										trackTypes).build();
							}
						}
					}
					// A cancel that reached the expander while it ran takes precedence over any
					// result it built.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandFrom);
						if (expandedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							if (expandedPlaylist != null) {
								// The expanded playlist becomes current before listeners are told.
								currentPlaylist = expandedPlaylist;
								broadcast.putExtra(EXTRA_PLAYLIST_ID,
										expandedPlaylist.id);
								broadcastManager.sendBroadcast(broadcast);
							}
						}
						// Saving runs after the expanded broadcast, so status moves from EXPANDED
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (autoSave) {
							savePlaylist(expandedPlaylist, filenameToSaveAs);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL_PLAYLIST.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
	 * expander while onHandleIntent is still busy; the cancel intent is still queued and then
	 * ignored there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && ACTION_CANCEL_PLAYLIST.equals(intent.getAction())) {

			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader used for a save is left running so stopping does not cut off a write; pending
		// or running loaders and expanders are cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * 24*60*60*1000 is 86,400,000, which fits in an int before widening to long.
	 */
	private static final long MILLISECS_IN_DAY = 24 * 60 * 60 * 1000;
	private static final String SERVICE_NAME = com.jalvomex.nadadering.mobilelegends.Audio442487_PlaylistManager.class
			.getSimpleName();
	private static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.";
	/**
	 * Preferences file and key under which setStatus stores the status name.
	 */
	private static final String PREFERENCES_FILE = "com.jalvomex.nadadering.mobilelegends.Audio442487.PlaylistManager";
	private static final String STATUS = "STATUS";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String ACTION_LOAD_PLAYLIST = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND_PLAYLIST = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL_PLAYLIST = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_SAVE_PLAYLIST = ACTION_PREFIX + "action.SAVE";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

}
