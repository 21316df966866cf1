/*
 * An IntentService that loads a playlist file, builds an expanded copy of the current playlist
 * from string-array resources, and saves it to a file. It works through LOAD, EXPAND and SAVE
 * intents one at a time on its worker thread. Each step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so the static is* helpers can read progress from any
 * ContextWrapper. Outcomes go out as local broadcasts carrying the status, the filename or the
 * playlist id. The loaded or expanded playlist sits in a static field that EXPAND and SAVE read,
 * so a LOAD or setCurrentPlaylist must come first. CANCEL is caught in onStartCommand on the main
 * thread, so it can reach the worker's loader and expander.
 */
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

public class Audio442247_PlaylistManager extends IntentService {

	/**
	 * Latest value passed to setStatus; broadcastError and the not-loaded broadcast copy its name
	 * into their extras, so each path sets the status before it broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Written by the worker thread and read by onStartCommand and onDestroy on the main thread to
	 * cancel work, hence volatile.
	 */
	private volatile Playlist.PlaylistExpander builder;
	/**
	 * Replaced by each load and by each save, so at any time it refers to the most recent of the
	 * two.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	/**
	 * Set only by a CANCEL intent and never cleared, so it stays true for the rest of this service
	 * instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and carries a playlist from one intent to the
	 * next.
	 */
	private static Playlist currentPlaylist;

	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws IllegalArgumentException for a string that is not a constant name;
			// setStatus only ever stores names.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	public Audio442247_PlaylistManager() {
		super("Audio442247_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file regardless of its age.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.action.LOAD",
				null, context, Audio442247_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
		// Zero turns off the age check in loadPlaylist, because that check needs a maximum greater
		// than zero.
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
		return "com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.";
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		// Expanding counts as loading here, so isLoading is true in either state.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
    public void onCreate() {
		super.onCreate();
		// Needed before any intent is handled, since every branch of onHandleIntent ends in a
		// broadcast.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
    public void onDestroy() {
		// try cancelling everything before we exit
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
    }

	/**
	 * @param intent
	 *            the task to be performed
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((Audio442247_PlaylistManager.getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				// When the extra is absent this defaults to one day. createLoadIntent
				// always passes 0.
				long maxAgeMillisecs = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null filename is left out of the error broadcast, while an empty one is
				// included.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation is checked only after the load returns; the builder test also
				// catches an expander cancelled during an earlier EXPAND in this instance.
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				if (cancelled || loader != null && loader.isCancelled() || this.builder != null && this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				// The status extra gives the reason: STALE, NOT_FOUND or ERROR_LOADING, as set in
				// loadPlaylist.
				if (playlist == null) {
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(Audio442247_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					notLoadedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				} else {
					if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(Audio442247_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so receivers that call getCurrentPlaylist
						// get the new playlist.
						setCurrentPlaylist(playlist);
						loadedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
						loadedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
			} else if ((Audio442247_PlaylistManager.getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist();
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				String playlistId = playlist.id;
				Playlist newPlaylist = null;
				boolean saveExpandedPlaylist = false;
				// A missing extra leaves 0, which is not a valid resource id, and getStringArray
				// then throws Resources.NotFoundException.
				int filesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
				int titlesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
				int descriptionsResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				int trackTypesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				// A null filename passes this test, so the save flag is still read, and
				// savePlaylist later rejects the null name with ERROR_SAVING.
				if (!"".equals(filename)) {
					saveExpandedPlaylist = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					Resources resources = getResources();
					if (resources != null) {
						this.builder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
						if (this.builder != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							// The expander takes only id and name, so the other metadata is copied
							// over by hand before building.
							builder.description = playlist.description;
							builder.author = playlist.author;
							builder.version = playlist.version;
							builder.category = playlist.category;
							newPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// A CANCEL that arrives while tracks are being added is seen here, after build has
				// returned.
				if (this.builder != null && this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				if (newPlaylist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);
				if (newPlaylist != null) {
					Intent loadedIntent = new Intent();
					loadedIntent.setAction(Audio442247_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// As with LOAD, the current playlist is replaced before receivers are told.
					setCurrentPlaylist(newPlaylist);
					loadedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
				// The save follows the expanded broadcast, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING.
				if (saveExpandedPlaylist) {
					savePlaylist(newPlaylist, filename);
				}
			} else if ((Audio442247_PlaylistManager.getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist();
				String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(playlist, filename);
			} else if ((Audio442247_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a CANCEL
			// takes effect while a task is still running on the worker.
			if ((Audio442247_PlaylistManager.getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	private void broadcastError(String filename, String playlistId) {
		final Intent expandedIntent = new Intent();
		expandedIntent.setAction(Audio442247_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
		expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Receivers learn which failure happened from this status, so callers set it before
		// calling here.
		expandedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			expandedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			expandedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(expandedIntent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before opening. Example: with a one-day maximum of 86,400,000
				// ms and a file stamped two days earlier, the age is 172,800,000 ms, over the
				// limit, so the result is STALE and null.
				final long now = System.currentTimeMillis();
				loader.open(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					// A negative age means the file's timestamp is later than the current time,
					// and it is treated as stale too.
					if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
						setStatus(PlaylistStatus.STALE);
						playlist = null;
					} else {
						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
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
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager",
				Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in other components sees the new
				// value once setStatus returns.
				editor.commit();
			}
		}
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Setting the loader field here lets a CANCEL mark this save's loader as cancelled, but
		// onDestroy skips it while the status is SAVING.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent savedIntent = new Intent();
				savedIntent.setAction(Audio442247_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
				broadcastManager.sendBroadcast(savedIntent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
}
