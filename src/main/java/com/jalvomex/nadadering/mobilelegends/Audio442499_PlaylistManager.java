/*
 * Runs playlist jobs on the IntentService worker thread, one intent at a time. LOAD reads a file
 * through a PlaylistLoader, rejects it if too old, and stores the result in the static
 * currentPlaylist. EXPAND builds a larger playlist from currentPlaylist plus four string-array
 * resources and can save it afterwards. SAVE writes currentPlaylist to a file. Each step writes
 * its status to shared preferences, where the static query methods read it, and reports results
 * through local broadcasts. CANCEL is caught in onStartCommand on the main thread, which marks the
 * active loader or expander cancelled and stops the service.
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

public class Audio442499_PlaylistManager extends IntentService {

	/**
	 * Written on the worker thread and read in onDestroy and onStartCommand on the main thread, so
	 * it is volatile; it mirrors the last value committed to preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Held in fields so onStartCommand and onDestroy can reach the job that is running;
	 * savePlaylist replaces the loader with one that wraps the playlist being saved.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is shared with other callers through
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio442499_PlaylistManager() {
		super("Audio442499_PlaylistManager");
	}

	/**
	 * A max age of 0 turns the staleness check in loadPlaylist off; intents without the extra get
	 * the 24-hour default in onHandleIntent instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(
				"com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.action.LOAD",
				null, context, Audio442499_PlaylistManager.class);
		i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
		i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Returns null on cancel, failure, stale file, missing file or read error. Cancel leaves the
	 * status as it was; loader failure sets ERROR_LOADING. FRESH is set and AudioService told only
	 * when a playlist is built.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Assigned to the field before open so that a CANCEL arriving during the read can mark
		// this loader cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return playlist;
		}
		try {
			long now = System.currentTimeMillis();
			loader.open(this, filename);
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: with maxAgeMillisecs 86,400,000 and a file timestamp 90,000,000 ms before
			// now, age exceeds the limit and the result is STALE; a timestamp in the future gives
			// a negative age and is also stale.
			long age = now - loader.timestamp;
			if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// Built only after the age check, so a stale file never reaches AudioService or
			// currentPlaylist.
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
	 * Every action and broadcast name used here begins with this string.
	 */
	public static String getActionPrefix() {
		return "com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.";
	}

	/**
	 * Reads the same preferences file that setStatus writes, so any component can check the state
	 * without a service instance; it falls back to UNKNOWN when nothing is stored, and
	 * Enum.valueOf throws IllegalArgumentException for a stored name that is not a constant.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			// broadcastError copies the status field, so setStatus must run first; filename may be
			// null or empty here.
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
			broadcastManager.sendBroadcast(i);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Updates the field before writing; commit writes synchronously, so getStatus called right
	 * after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs = this.getSharedPreferences(
				"com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs == null) {
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) {
			return;
		}
		editor.putString("STATUS", newStatus.name());
		editor.commit();
	}

	/**
	 * These helpers read preferences rather than the status field, so they reflect the most recent
	 * commit from any instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus x = getStatus(context);
		return x == PlaylistStatus.LOADING || x == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus x = getStatus(context);
		return x == PlaylistStatus.SAVING || x == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast depends on this manager, which the framework sets up before
		// onHandleIntent is called.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A running loader is not cancelled while status is SAVING, so a save in progress finishes
		// even as the service is destroyed.
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		Playlist expandedPlaylist;
		String playlistId;
		String action;
		Resources res;
		if (intent == null) {
			return;
		}
		action = intent.getAction();
		if ("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.action.LOAD".equals(action)) {
			// Set before the extras are checked so isLoadingOrExpanding reports true for the whole
			// job.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(
					"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
			long maxAgeMillisecs = intent.getLongExtra(
					"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
					24L * 3600L * 1000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMillisecs);
			// A cancel seen after loading wins over any result: even a built playlist, already
			// passed to AudioService, is not stored in currentPlaylist, and CANCELLED_LOADING is
			// reported.
			if (cancelled || loader != null && loader.isCancelled()
					|| expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent i = new Intent();
					i.setAction("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_LOADED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before sending because LocalBroadcastManager delivers later on the
					// main thread, so receivers that call getCurrentPlaylist see the new playlist.
					currentPlaylist = playlist;
					i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
					i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(i);
				}
			} else {
				Intent i = new Intent();
				i.setAction("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				i.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds STALE, NOT_FOUND or ERROR_LOADING.
				i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
				i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(i);
			}
			return;
		} else if ("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.action.EXPAND".equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion always starts from the playlist held in currentPlaylist, which LOAD or
			// setCurrentPlaylist must have filled.
			playlist = currentPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			playlistId = playlist.id;
			// All four ids must be given; getStringArray throws Resources.NotFoundException for an
			// id that does not exist, such as the default 0.
			int filesResId = intent.getIntExtra(
					"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
			int titlesResId = intent.getIntExtra(
					"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
			int descsResId = intent.getIntExtra(
					"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			int typesResId = intent.getIntExtra(
					"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			String savePlaylistFilename = intent
					.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
			// A null filename passes this test, because "".equals(null) is false, and savePlaylist
			// then reports ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
					&& intent.getBooleanExtra(
							"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
							false);

			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				expandedPlaylist = null;
				return;
			} else if (playlist != null && (res = this.getResources()) != null) {
				// Kept in the field so a CANCEL can reach it while the tracks are added and the
				// playlist is built; the base playlist's id, name and metadata carry over.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander == null) {
					expandedPlaylist = null;
				} else {
					String[] files = res.getStringArray(filesResId);
					String[] titles = res.getStringArray(titlesResId);
					String[] descriptions = res.getStringArray(descsResId);
					String[] trackTypes = res.getStringArray(typesResId);

					expander.description = playlist.description;
					expander.author = playlist.author;
					expander.category = playlist.category;
					expander.version = playlist.version;
					expandedPlaylist = expander.addTracks(files, titles,
							descriptions,
							trackTypes).build();
				}
			} else {
				expandedPlaylist = null;
			}
			// Checked again after building, so a cancel during expansion drops the result and
			// leaves currentPlaylist as it was.
			if (expander != null && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (expandedPlaylist != null) {
					Intent i = new Intent();
					i.setAction("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					i.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID",
							expandedPlaylist.id);
					broadcastManager.sendBroadcast(i);
				}
				// The save runs within this same job, so the status goes EXPANDED, SAVING, then
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, savePlaylistFilename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}

		} else if ("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.action.SAVE".equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// A null currentPlaylist or a null or empty filename ends in ERROR_SAVING and an ERROR
			// broadcast.
			savePlaylist(currentPlaylist,
					intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME"));
		} else if ("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.action.CANCEL".equals(action)) {
			// cancelling is handled in onStartCommand
		}
	}

	/**
	 * Always carries the current status; the filename and playlist id extras are added only when
	 * they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction("com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null
				&& "com.jalvomex.nadadering.mobilelegends.Audio442499.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			this.cancelled = true;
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

}
