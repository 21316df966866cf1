/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome as a local broadcast. Every step records a PlaylistStatus, both in a field and in shared
 * preferences, so other components can poll it through readStatus, isLoading, isSaving and
 * isExpanding. LOAD reads a file through a PlaylistLoader and keeps the result in the static
 * currentPlaylist. EXPAND builds a new playlist from that current one plus four string-array
 * resources. SAVE writes the current playlist out. CANCEL is caught on the main thread in
 * onStartCommand, which flags the instance and cancels the running loader or expander.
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

public class Audio442326_PlaylistManager  extends IntentService {
	/**
	 * Shared prefix of every action this service accepts and every broadcast it sends;
	 * getActionPrefix exposes it so receivers can build matching filters.
	 */
	private static final String PLAYLIST_MANAGER_ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager.";
	/**
	 * Static so the playlist outlives this service instance; EXPAND and SAVE work on whatever it
	 * holds, from a LOAD or from setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * setStatus mirrors every change to shared preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class, so it stays true for
	 * the rest of this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * Kept in fields so the main thread can cancel the work in progress; savePlaylist also
	 * replaces loader with its own saving loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audio442326_PlaylistManager() {
		super("Audio442326_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent addressed to this service for the given file.
	 */
	static Intent createLoadIntent(final Context context, final String playlistFilename) {
		final Intent result = new Intent(PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD", null, context, Audio442326_PlaylistManager.class);
		result.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", playlistFilename);
		// A max age of 0 loads the saved playlist regardless of its age
		result.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return result;
	}

	/**
	 * Returns null when the load is cancelled, failed, stale, missing or unreadable. A cancelled
	 * load returns early and leaves the status unchanged; a failed one sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String playlistFilename, final long maxAgeMilliSecs) {
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (null != loader) {
			try {
				// The start time is taken before opening, so the time spent reading does not add
				// to the age; age is start minus the loader's saved timestamp.
				final long start = System.currentTimeMillis();
				loader.open(this, playlistFilename);
				// Nothing to return if the load was cancelled or failed
				if (loader.isCancelled()) {
					return result;
				}
				if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}
				final long ageMilliSecs = start - loader.timestamp;
				// Example: with the default max age of 86,400,000 ms, a file stamped 90,000,000 ms
				// before start is STALE and null is returned; a future timestamp also counts as
				// stale, and a max age of 0 skips the check.
				if (maxAgeMilliSecs > 0 && (ageMilliSecs < 0 || ageMilliSecs > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					result = loader.build(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the new playlist here, before onHandleIntent sends its
					// broadcast.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Cleanup in case self was explicitly stopped
		if (status != PlaylistStatus.SAVING && null != loader && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (null != expander && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (null != intent) {
			final String action = intent.getAction();
			if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.LOAD").equals(action)) {
				// Persisting LOADING first lets isLoading report true to other components for the
				// whole load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				// Defaults to one day; an explicit 0 loads the playlist regardless of its age.
				final long maxAgeMilliSecs = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A missing or empty filename skips the load and reports ERROR_LOADING.
				if (null != playlistFilename && !"".equals(playlistFilename)) {
					Playlist playlist = loadPlaylist(playlistFilename, maxAgeMilliSecs);
					// Cancellation is checked even when a playlist came back, so a cancelled load
					// sends ERROR with CANCELLED_LOADING instead of PLAYLIST_LOADED; an expander
					// left from an earlier EXPAND in this instance also counts.
					if (cancelled || (null != loader && loader.isCancelled()) || (null != expander && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
						return;
					}
					if (null != playlist) {
						// Broadcast the results of our hard work
						if (null != playlist) {
							final Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before broadcasting, so receivers can fetch the playlist with
							// getCurrentPlaylist using the ID in the broadcast.
							currentPlaylist = playlist;
							broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", playlistFilename);
							broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that
						// status travels in the STATUS extra.
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", playlistFilename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.EXPAND").equals(action)) {
				// Without a current playlist the block below is skipped and the request ends in
				// ERROR_EXPANDING.
				setStatus(PlaylistStatus.EXPANDING);
				// Use previously loaded playlist
				final Playlist playlist = currentPlaylist;
				if(playlist!=null){
				final String currentPlaylistId = playlist.id;
				// Each of these four extras names a string-array resource read below.
				final int filesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

				final String filenameToSave = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				// Saving needs the flag and a non-empty name; a null name passes this test, but
				// savePlaylist then rejects it and reports ERROR_SAVING.
				final boolean saveAfterExpanding = (false == "".equals(filenameToSave)) && intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

				Playlist expandedPlaylist = null;
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else {
					if (null != playlist) {
						final Resources resources = this.getResources();
						if (null != resources) {
							// The expander keeps the current playlist's ID and name and is stored
							// in a field so a CANCEL can reach it.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
							if (null != expander) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Carry over settings from the currently loaded playlist
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}

				// Cancellation wins over a built playlist, so a cancelled expansion reports
				// CANCELLED_EXPANDING even if build returned a result.
				if (null != expander && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylistId);
				} else if (null != expandedPlaylist) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);

					if (null != expandedPlaylist) {
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before broadcasting, so receivers reading getCurrentPlaylist
						// get the expanded playlist.
						currentPlaylist = expandedPlaylist;
						// Only the ID is broadcast; the playlist itself is kept in currentPlaylist.
						broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", currentPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}

					// The save runs after the EXPANDED broadcast, so receivers see EXPANDED before
					// SAVED or ERROR.
					if (saveAfterExpanding) {
						savePlaylist(expandedPlaylist, filenameToSave);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, currentPlaylistId);
				}
				return;}
				// Reached only when there was no current playlist, so there is no filename or ID
				// to report.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			} else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.SAVE").equals(action)) {
				// Saves whatever currentPlaylist holds; when it is null the result is
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final String playlistFilename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, playlistFilename);
			} else if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL").equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Wraps the playlist in a PlaylistLoader and writes it; success broadcasts PLAYLIST_SAVED and
	 * returns, while a null playlist, a null or empty name, or an IOException all fall through to
	 * ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String playlistFilename){
		if (null != playlist && null != playlistFilename && !"".equals(playlistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (null != loader) {
				try {
					loader.save(this, playlistFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", playlistFilename);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (final IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
	}

	/**
	 * Sends ERROR with the current status name, so receivers can tell which step failed; the
	 * filename and ID extras are added only when non-null.
	 */
	private void broadcastError(String playlistFilename, String playlistId) {
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_MANAGER_ACTION_PREFIX + "broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
		if (null != playlistFilename) {
			broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (null != playlistId) {
			broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * commit writes synchronously, so once this returns other components calling readStatus see
	 * the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		final SharedPreferences prefs = getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager", MODE_PRIVATE);
		if (null != prefs) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (null != editor) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; valueOf throws for a stored name that is
	 * not a PlaylistStatus constant.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		PlaylistStatus result;
		result = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442326.PlaylistManager", MODE_PRIVATE);
		if (null != prefs && prefs.contains("STATUS")) {
			final String statusValue = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(statusValue);
		}
		return result;
	}

	/**
	 * EXPANDING counts as loading here.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as saving here, alongside SAVING.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null){
			final String action = intent.getAction();
			if ((PLAYLIST_MANAGER_ACTION_PREFIX + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (null != loader) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (null != expander) {
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any loader or expander that is still
				// pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	public static String getActionPrefix() {
		return PLAYLIST_MANAGER_ACTION_PREFIX;
	}

	/**
	 * Lets other components set the playlist that EXPAND and SAVE work on without a LOAD.
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio442326_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
}
