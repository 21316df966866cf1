/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Progress is kept in a status field that setStatus
 * also writes to shared preferences, so static helpers such as getStatus can read it from any
 * context without the service. The playlist being worked on is held in a static field. A
 * successful load or expand replaces it, and expand and save both read it, so one of them must
 * follow a load or a setCurrentPlaylist call. Cancel requests act in onStartCommand on the main
 * thread, and the worker checks the resulting flags after each long step.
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

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442180_PlaylistManager extends IntentService {

	/**
	 * Latest status for this instance; broadcastError and the not-loaded broadcast read it, so
	 * setStatus must run before either of them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so it outlives a service instance and can be read or replaced by callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;
	/**
	 * These are fields, not locals, so onStartCommand and onDestroy on the main thread can mark
	 * the loader or expander cancelled while the worker thread uses it; each new request replaces
	 * the previous object.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a cancel request; after that, loads on this instance report
	 * CANCELLED_LOADING and expands report CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;

	public Audio442180_PlaylistManager() {
		super("Audio442180_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// With no extra, the limit is one day. createLoadIntent passes
			// 0 instead, which turns the age check off.
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
			// A null or empty filename fails at once; broadcastError then leaves the filename
			// extra out when it is null.
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// This is checked after loading, so a cancel that lands during open still wins over a
			// playlist that was read; the expander tested here is whatever the last expand left.
			if (cancelled || (loader != null && loader.isCancelled()) ||
				(expander != null && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (playlist != null) {
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the shared playlist, so a failed or
					// cancelled load keeps the previous one for later expand or save requests.
					currentPlaylist = playlist;
					String playlistId = playlist.id;
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
				broadcastIntent.putExtra(EXTRA_STATUS, status.name());
				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcastIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Read once into a local, so a setCurrentPlaylist call from another thread cannot
			// change the playlist partway through this expand.
			Playlist playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String playlistId = playlist.id;
			// A missing id extra becomes 0, which getStringArray cannot resolve, so callers must
			// supply all four ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off; a null one passes this test, and savePlaylist
			// then reports ERROR_SAVING after the expand succeeds.
			boolean shouldSave = !"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources res = getResources();
				if (res != null) {
					// Starts from the loaded playlist's id, name and metadata; storing it in the
					// field lets a cancel reach it while addTracks runs.
					expander =
						new Playlist.PlaylistExpander(playlist.id, playlist.name);
					if (expander != null) {
						expander.description = playlist.description;
						expander.author = playlist.author;
						expander.category = playlist.category;
						expander.version = playlist.version;
						String[] fileStrings = res.getStringArray(filesResId);
						String[] titleStrings = res.getStringArray(titlesResId);
						String[] descriptionStrings = res.getStringArray(descriptionsResId);
						String[] trackTypeStrings = res.getStringArray(trackTypesResId);
						expandedPlaylist =
							expander.addTracks(fileStrings, titleStrings, descriptionStrings,
							trackTypeStrings).build();
					}
				}
			}
			// A cancel may arrive while addTracks or build is running, so cancellation is checked
			// again before the result is used.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the playlist as it was before expansion; the expanded one
				// becomes currentPlaylist just below.
				AudioService.onPlaylistExpanded(playlist);
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				currentPlaylist = expandedPlaylist;
				broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				broadcaster.sendBroadcast(broadcastIntent);
			}
			// Saving comes after the expanded broadcast, so listeners see PLAYLIST_EXPANDED before
			// PLAYLIST_SAVED or a save error.
			if (shouldSave) {
				savePlaylist(expandedPlaylist, filename);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever was last loaded or expanded; with none, savePlaylist reports
			// ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// handled in onStartCommand.
		}
	}

	/**
	 * Returns null when the loader is cancelled or failed, or when the playlist is stale, not
	 * found or unreadable. Each case except cancelled sets its own status; a failed loader gives
	 * ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Held in the field so that onStartCommand can mark it CANCELLED while open is reading.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return null;
		}
		Playlist playlist = null;
		try {
			// Captured before open, so the playlist's age is measured from the start of the
			// request rather than after a slow read.
			long nowMillisecs = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return null;
			}
			// A playlist dated in the future or older than the limit counts as stale.
			long playlistAgeMillisecs = (nowMillisecs - loader.timestamp);
			// Example with the one-day default of 86,400,000 ms: a timestamp 90,000,000 ms before
			// now gives that age, which is above the limit, so the result is STALE; a
			// maxAgeMillisecs of 0 skips this test.
			if (maxAgeMillisecs > 0 &&
				(playlistAgeMillisecs < 0 || playlistAgeMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is built only after the freshness test passes, and AudioService is told
			// only on success.
			playlist = loader.build(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Shared by SAVE and by EXPAND with save-after-expanding; a missing playlist or filename
	 * reports ERROR_SAVING with no write.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replaces the load loader in the field, so a later cancel or onDestroy acts on this save
		// loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcastIntent = new Intent();
			broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcastIntent);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent is queued, so a cancel
	 * takes effect while an earlier request is still working; the cancel intent is still passed on
	 * and reaches onHandleIntent.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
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
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone, so tearing down the service does not
		// mark the saving loader cancelled; a pending or running expander is cancelled in every
		// case.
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

	/**
	 * Writes the field and the shared preference together; commit is synchronous, so a getStatus
	 * call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SAVED_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * EXTRA_STATUS comes from the status field, so the caller sets the failing status first; the
	 * filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These helpers read the persisted status rather than the field, so they work from any context
	 * even when no service instance exists.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored; a stored name that matches no PlaylistStatus
	 * constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SAVED_STATUS)) {
			String statusName = prefs.getString(SAVED_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	/**
	 * Serves as the preferences file name and as the prefix of every action and broadcast name
	 * below.
	 */
	private static final String MANAGER_NAME =
		"com.jalvomex.nadadering.mobilelegends.Audio442180.PlaylistManager";

	private static final String PREFS_NAME =
		MANAGER_NAME;

	private static final String SAVED_STATUS =
		"STATUS";

	private static final String ACTION_LOAD =
		MANAGER_NAME + ".action.LOAD";
		
	private static final String ACTION_EXPAND =
		MANAGER_NAME + ".action.EXPAND";
		
	private static final String ACTION_SAVE =
		MANAGER_NAME + ".action.SAVE";
		
	private static final String ACTION_CANCEL =
		MANAGER_NAME + ".action.CANCEL";

	/**
	 * Extra keys use this prefix rather than MANAGER_NAME.
	 */
	private static final String EXTRA_PREFIX =
		"com.jalvomex.nadadering.mobilelegends.PlaylistManager.";

	private static final String EXTRA_FILENAME =
		EXTRA_PREFIX + "extra.FILENAME";
		
	private static final String EXTRA_MAX_AGE_MILLISECS =
		EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
		
	private static final String EXTRA_FILES_RES_ID =
		EXTRA_PREFIX + "extra.FILES_RES_ID";

	private static final String EXTRA_TITLES_RES_ID =
		EXTRA_PREFIX + "extra.TITLES_RES_ID";

	private static final String EXTRA_DESCRIPTIONS_RES_ID =
		EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	private static final String EXTRA_TRACK_TYPES_RES_ID =
		EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";		

	private static final String EXTRA_STATUS =
		EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_SAVE_AFTER_EXPANDING =
		EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	private static final String EXTRA_PLAYLIST_ID =
		EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * All results go out through LocalBroadcastManager with CATEGORY_DEFAULT, so receivers must be
	 * registered with that local manager.
	 */
	private static final String BROADCAST_PREFIX =
		MANAGER_NAME + ".broadcast.";

	private static final String ACTION_PLAYLIST_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_LOADED";

	private static final String ACTION_PLAYLIST_NOT_LOADED =
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

	private static final String ACTION_PLAYLIST_EXPANDED =
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

	private static final String ACTION_PLAYLIST_SAVED =
		BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String ACTION_ERROR =
		BROADCAST_PREFIX + "ERROR";

	public static String getExtraPrefix() {
		return MANAGER_NAME + '.';
	}

	/**
	 * Builds an explicit LOAD intent aimed at this service; it still has to be sent with
	 * startService to run.
	 */
	static final Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Audio442180_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
}
