/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * stores each step's status in shared preferences, and reports each outcome as a local broadcast.
 * onHandleIntent chooses the work by intent action: loadPlaylist and savePlaylist do the file work
 * through a PlaylistLoader, and expansion builds a new playlist with a PlaylistExpander from four
 * string-array resources. The loaded or expanded playlist is kept in a static field, and the
 * expand and save actions read that field, so a playlist must be loaded or set first.
 * onStartCommand runs on the main thread and raises the cancel flags that the worker checks
 * between steps, while the static readers let other components query the stored status.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442198_PlaylistManager extends IntentService {
	/**
	 * PKG ends with a dot so action and broadcast names can be appended directly, e.g. PKG +
	 * "action.LOAD".
	 */
	private static final String PKG = "com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.";
	// extras use a prefix without the "Audio442198." part
	private static final String EXTRA_PKG = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.";
	public static final String ACTION_LOAD_PLAYLIST = PKG + "action.LOAD";
	public static final String ACTION_EXPAND_PLAYLIST = PKG + "action.EXPAND";
	public static final String ACTION_SAVE_PLAYLIST = PKG + "action.SAVE";
	public static final String ACTION_CANCEL = PKG + "action.CANCEL";
	public static final String BROADCAST_PLAYLIST_LOADED = PKG + "broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = PKG + "broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = PKG + "broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PKG + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = PKG + "broadcast.ERROR";
	public static final String EXTRA_FILENAME = EXTRA_PKG + "extra.FILENAME";
	public static final String EXTRA_STATUS = EXTRA_PKG + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PKG + "extra.PLAYLIST_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PKG + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_PKG + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PKG + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PKG + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PKG + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PKG + "extra.MAX_AGE_MILLISECS";
	/**
	 * 1000*60*60*24 = 86,400,000, which fits in int arithmetic before widening to long.
	 */
	private static final long DAY_MILLISECS = 1000 * 60 * 60 * 24;
	public static final String PREF_KEY_PLAYLIST_STATUS = "STATUS";
	/**
	 * Drops the trailing dot of PKG, so the preferences file name ends in "PlaylistManager".
	 */
	public static final String PREF_NAME = PKG.substring(0, PKG.length()-1);

	// This class makes the Playlist instance available through getCurrentPlaylist()

	/** Current instance of the Playlist. */
	private static Playlist currentPlaylist;

	/**
	 * Mirrors the last value written by setStatus; volatile because onDestroy reads it on the main
	 * thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set by onStartCommand on a cancel request; onHandleIntent checks it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public Audio442198_PlaylistManager() {
		// IntentService uses this string as the name of its worker thread.
		super("Audio442198_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio442198_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so a load built here
		// accepts a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
		return intent;
	}

	/**
	 * Returns the built playlist, or null with status set to ERROR_LOADING, STALE or NOT_FOUND; on
	 * cancellation it returns null without changing the status, so onHandleIntent can replace
	 * LOADING with CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		// Note: the loader is kept in a field so that onStartCommand() and onDestroy() can cancel it
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// loads the playlist metadata
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// checks if the loader was cancelled or the loading failed
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
					return null;
				}

				// checks if the playlist file is new enough
				long diff = now - loader.timestamp;
				// With maxAge 86,400,000 and a file stamped 90,000,000 ms before now, diff exceeds
				// maxAge and the file is STALE; a timestamp in the future (diff < 0) is also
				// treated as STALE.
				if (maxAge > 0 && (diff < 0 || diff > maxAge)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}

				// loads the rest of the playlist
				playlist = loader.build(this);

				// AudioService is told about the new playlist before onHandleIntent stores it in
				// currentPlaylist and broadcasts it.
				setStatus(PlaylistStatus.FRESH);

				// updates the AudioService with the loaded playlist
				AudioService.onPlaylistLoaded(playlist);

				return playlist;
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN if no status was ever stored; Enum.valueOf throws IllegalArgumentException
	 * if the stored string is not the name of a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREF_NAME,
									Context.MODE_PRIVATE);
		if (settings != null && settings.contains(PREF_KEY_PLAYLIST_STATUS)) {
			String key = settings.getString(PREF_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
			ret = PlaylistStatus.valueOf(key);
		}
		return ret;
	}

	public static String getNamespace() {
		return PKG;
	}

	/** Returns the current instance of Playlist. Note: this is read-only, the instance shouldn't be modified
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading here and as saving in isSaving, so both return true during
		// an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Null or empty inputs end with ERROR_SAVING and an error broadcast; success ends with SAVED
	 * and a PLAYLIST_SAVED broadcast carrying the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is written before the loader field is replaced, so onDestroy, which leaves the
		// loader alone while SAVING, does not cancel this save.
		setStatus(PlaylistStatus.SAVING);

		// Note: the loader is kept in a field so that onStartCommand() and onDestroy() can see it
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREF_NAME,
				Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREF_KEY_PLAYLIST_STATUS, status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so every caller calls setStatus before
		// broadcastError.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so the broadcast sends made by the worker
		// always find this set.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// cancels the loader, unless a save is in progress
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isRunning() || loader.isPending())) {
				// asks the loader to stop
				loader.state = PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread
		// See also: onStartCommand()
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_LOAD_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent the default is one day; createLoadIntent passes 0 to
				// turn the check off.
				long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DAY_MILLISECS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeInMillis);
				// if the operation was cancelled, abort
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The static field is set before sending, so receivers that call
						// getCurrentPlaylist get the new playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
				}
				else {
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status set by loadPlaylist travels with the broadcast, letting receivers
					// tell STALE from NOT_FOUND or ERROR_LOADING.
					broadcast.putExtra(EXTRA_STATUS, status.name());
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			}
			else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist fromPlaylist = currentPlaylist;
				if (fromPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				// The source id is captured here because currentPlaylist is replaced once
				// expansion succeeds.
				String fromPlaylistId = fromPlaylist.id;
				int m3uFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename disables saving; a null filename passes this test, and
				// savePlaylist then reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename)
									&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				Playlist playlist = null;
				if (!cancelled) {
					if (fromPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							expander = new PlaylistExpander(fromPlaylist.id, fromPlaylist.name);
							if (expander != null) {
								// All four resource-id extras must be supplied, since a missing
								// one defaults to 0 and getStringArray throws
								// Resources.NotFoundException for it.
								String[] m3uResArray = res.getStringArray(m3uFilesResId);
								String[] titleResArray = res.getStringArray(titlesResId);
								String[] descrResArray = res.getStringArray(descriptionsResId);
								String[] typeResArray = res.getStringArray(trackTypesResId);
								// Metadata is copied from the source so the expanded playlist
								// keeps its description, author, category and version.
								expander.description = fromPlaylist.description;
								expander.author = fromPlaylist.author;
								expander.category = fromPlaylist.category;
								expander.version = fromPlaylist.version;
								playlist = expander.addTracks(m3uResArray, titleResArray,
										descrResArray, typeResArray).build();
							}
						}
					}
				}
				else {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylist.id);
					return;
				}
				// if the operation was cancelled, abort
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, fromPlaylistId);
					return;
				}
				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// notifies the AudioService about the playlist that was expanded
					AudioService.onPlaylistExpanded(fromPlaylist);
					if (playlist != null) {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing the current playlist means a later save action writes the
						// expanded playlist.
						currentPlaylist = playlist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED first,
					// then SAVED or an error.
					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
					return;
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, fromPlaylistId);
					return;
				}
			}
			else if (ACTION_SAVE_PLAYLIST.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				Playlist fromPlaylist = currentPlaylist;
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, savePlaylist sets ERROR_SAVING and broadcasts the
				// error.
				savePlaylist(fromPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				// nothing additional to do, onStartCommand already cancels
			}
		}
	}

	/**
	 * The cancel intent is still passed to super, so it is queued and later reaches
	 * onHandleIntent, where it does nothing; stopSelf then leads to onDestroy, which cancels any
	 * remaining work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, so a cancel request is seen while onHandleIntent() is busy
		// See also: onHandleIntent()
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// stops loading
					loader.state = PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
