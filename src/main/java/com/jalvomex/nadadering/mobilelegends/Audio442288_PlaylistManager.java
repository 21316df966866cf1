/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one intent at a
 * time, and reports each outcome by local broadcast. Each step records a PlaylistStatus in the
 * status field and in private shared preferences under "STATUS". Other components can therefore
 * follow progress through readStatus and the is... helpers without binding to the service. A load
 * stores the built playlist in the static loadedPlaylist. An expand reads that playlist, adds
 * tracks from four resource string arrays, replaces it and can then save it, while a save writes
 * whatever loadedPlaylist holds. Cancel intents are caught in onStartCommand on the main thread,
 * which flags the shared volatile loader and expander that the worker checks.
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

public class Audio442288_PlaylistManager extends IntentService {
	public static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.action.CANCEL";

	public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String BCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.ERROR";
	public static final String BCAST_PLAYLIST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * 1000 * 60 * 60 * 24 = 86,400,000 ms, used as the maximum age when a load intent carries no
	 * EXTRA_MAX_AGE_MILLISECS.
	 */
	public static final long ONE_DAY_MILLISECS = (1000 /* milliseconds */
			* 60 /* seconds */
			* 60 /* minutes */
			* 24 /* hours */);

	/**
	 * The four volatile fields are written on the main thread by onStartCommand and onDestroy and
	 * read on the worker thread by onHandleIntent, so each thread sees the other's latest values.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives a single service instance; a load or expand sets it, and a later save
	 * or getLoadedPlaylist reads it.
	 */
	private static Playlist loadedPlaylist;

	public Audio442288_PlaylistManager() {
		super("Audio442288_PlaylistManager");
		// Only the in-memory status is set here; the stored status keeps its last value until
		// setStatus is first called.
		status = PlaylistStatus.UNKNOWN;
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
				Audio442288_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A maximum age of 0 makes loadPlaylist accept the file whatever its timestamp.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L /* milliseconds */);
		return intent;
	}

	/**
	 * Returns a playlist only when open succeeded, was not cancelled and the file is fresh enough;
	 * otherwise it returns null with the status NOT_FOUND, STALE or ERROR_LOADING (or unchanged if
	 * cancelled).
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		// Stored in the field rather than a local so onStartCommand and onDestroy can cancel this
		// load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before open, so time spent reading the file does not count
				// toward its age.
				long nowMillisecs = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled, this returns null and leaves the status as it was
				// (LOADING when called from onHandleIntent); if it failed, it sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMillisecs = nowMillisecs - loader.timestamp;
					// && binds tighter than ||, so this reads as maxAge <= 0 or 0 <= age <=
					// maxAge. With maxAge 86,400,000 and a timestamp two days old, age is
					// 172,800,000, the test fails and the status becomes STALE. A timestamp in the
					// future gives a negative age and is also STALE unless maxAge <= 0.
					if (maxAgeMilliSecs <= 0 || ageMillisecs >= 0
							&& ageMillisecs <= maxAgeMilliSecs) {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	// Returns the stored status
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status;
		status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = cw.getSharedPreferences(
				"com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			if (pref.contains("STATUS")) {
				status = PlaylistStatus.valueOf(pref.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getPackagePrefix() {
		return "com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager.";
	}

	// Saves the updated status
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences pref = getSharedPreferences(
				"com.jalvomex.nadadering.mobilelegends.Audio442288.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so every caller sets the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BCAST_ERROR);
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

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Created here, before any intent reaches onHandleIntent, which relies on it for every
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// NOTE: Do NOT modify the instance variable "status" here.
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
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is stored before the filename is checked, so an empty name goes LOADING
				// then ERROR_LOADING.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// Cancellation is checked before the result, so a load cancelled after its
					// playlist was built still reports CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_LOADED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigned before the broadcast, so a receiver calling
							// getLoadedPlaylist gets this playlist.
							loadedPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_FILENAME, filename);
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
					} else {
						Intent bcastIntent = new Intent();
						bcastIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
						bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is NOT_FOUND, STALE or ERROR_LOADING.
						bcastIntent.putExtra(EXTRA_STATUS, status.name());
						bcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(bcastIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				Resources res = null;
				String playlistId = null;
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding needs an earlier load; with nothing loaded it reports ERROR_EXPANDING
				// with no filename or id.
				final Playlist original = loadedPlaylist;
				if (original == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					playlistId = original.id;
					// Missing resource ids default to 0.
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// Saving is requested only with a non-empty filename; a null filename passes
					// this test and then reaches savePlaylist, which reports ERROR_SAVING.
					final boolean saveAfterExpanding = !("".equals(filename)) ? intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)
							: false;
					// A cancel that arrived before this point stops the expand before any
					// resources are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
						return;
					} else {
						res = this.getResources();
						if (res != null) {
							expander = new Playlist.PlaylistExpander(
									original.id, original.name);
							if (expander != null) {
								String[] files = res
										.getStringArray(filesResId);
								String[] titles = res
										.getStringArray(titlesResId);
								String[] descriptions = res
										.getStringArray(descriptionsResId);
								String[] trackTypes = res
										.getStringArray(trackTypesResId);
								// The expanded playlist keeps the original's id, name and
								// metadata.
								expander.description = original.description;
								expander.author = original.author;
								expander.category = original.category;
								expander.version = original.version;
								playlist = expander.addTracks(
										files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(original);
						if (playlist != null) {
							Intent bcastIntent = new Intent();
							bcastIntent.setAction(BCAST_PLAYLIST_EXPANDED);
							bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, as in the load branch.
							loadedPlaylist = playlist;
							bcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager.sendBroadcast(bcastIntent);
						}
						// Runs in the same intent after the expanded broadcast, so the stored
						// status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever loadedPlaylist holds; when it is null, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
		// The cancel intent is still passed on and queued, and reaches the empty ACTION_CANCEL
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Succeeds only with a playlist, a non-empty filename and no IOException; every other path
	 * ends in ERROR_SAVING. It also replaces the loader field with a save loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent bcastIntent = new Intent();
				bcastIntent.setAction(BCAST_PLAYLIST_SAVED);
				bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bcastIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
}
