/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. Every state change goes
 * through setStatus, which keeps a volatile copy for this instance and also commits it to shared
 * preferences, so the static readStatus helpers can answer for other components. Each loaded or
 * expanded playlist replaces the static currentPlaylist, which ACTION_EXPAND and ACTION_SAVE then
 * read. Cancellation arrives through onStartCommand on the main thread. It flags the running
 * loader or expander, and onHandleIntent checks those flags after its work finishes.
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

public class Audio442503_PlaylistManager extends IntentService {

	/**
	 * Action and broadcast names share the prefix from getActionPrefix; these static initialisers
	 * can call it because it only returns a constant string.
	 */
	static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";

	static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";

	static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";

	static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";

	static final String EXTRA_FILES_RESOURCE_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";

	static final String EXTRA_TITLES_RESOURCE_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";

	static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";

	static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";

	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442503.PlaylistManager";

	private static final String PREFS_STATUS = "STATUS";

	// Store currently active Playlists in static memory so it stays in memory until replaced,
	// because static members will outlive this Service itself
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Holds the value last passed to setStatus; broadcastError and the not-loaded broadcast send
	 * its name, so the status must be set before they run.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by an ACTION_CANCEL in onStartCommand and never cleared, so every later load or
	 * expand handled by this same instance is reported as cancelled.
	 */
	private volatile boolean cancelled;

	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(Audio442503_PlaylistManager.ACTION_LOAD, null, context,
				Audio442503_PlaylistManager.class);

		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the freshness check in loadPlaylist, so the file loads however
		// old it is.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);

		return intent;
	}

	/**
	 * Builds a playlist only when the loader neither failed nor was cancelled and its timestamp is
	 * within maxAge; otherwise it returns null after recording NOT_FOUND, ERROR_LOADING or STALE.
	 * A cancelled loader sets no status here, which leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();

		if (loader != null) {

			try {
				long started = System.currentTimeMillis();
				loader.open(this, filename);

				if (!(loader.isCancelled() || loader.hasFailed())) {

					// Age runs from the loader's timestamp to when opening began: started 10000,
					// timestamp 4000 and maxAge 5000 give an age of 6000, which is over the limit
					// and yields STALE. A timestamp later than started gives a negative age, which
					// is also STALE.
					long timeElapsed = started - loader.timestamp;

					if (maxAge <= 0 || timeElapsed >= 0 && timeElapsed <= maxAge) {

						playlist = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService learns of the new playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);

					} else {

						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {

					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException x) {

				setStatus(PlaylistStatus.NOT_FOUND);

			} catch (IOException x) {

				x.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			if (prefs.contains(PREFS_STATUS)) {

				// Only reached when the key exists; a stored string that names no PlaylistStatus
				// constant makes valueOf throw IllegalArgumentException.
				status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
			}

		}

		return status;
	}

	public static String getActionPrefix() {

		return "com.jalvomex.nadadering.mobilelegends.Audio442503.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist) {

		currentPlaylist = playlist;
	}

	/**
	 * Reuses the loader field for the write, and onDestroy leaves that loader alone while status
	 * is SAVING. Success broadcasts PLAYLIST_SAVED with the filename. A null playlist, a null or
	 * empty filename, or an IOException broadcasts an error carrying ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {

			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {

			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {

				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcast);

				} catch (IOException x) {

					x.printStackTrace();

					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Persists the status as well as holding it in the field, because the static is... helpers
	 * read preferences rather than any service instance.
	 */
	private void setStatus(PlaylistStatus status) {

		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if (prefs != null) {

			SharedPreferences.Editor editor = prefs.edit();

			if (editor != null) {

				editor.putString(PREFS_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * A null filename or playlist id is left out of the broadcast, while EXTRA_STATUS always comes
	 * from the current status field.
	 */
	private void broadcastError(String filename, String playlistId) {

		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());

		if (filename != null) {
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}

		if (playlistId != null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}

		broadcaster.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {

		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, so they need no running service and report whatever
	 * was last committed, even after the service has stopped.
	 */
	static boolean isExpanding(ContextWrapper context) {

		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {

		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio442503_PlaylistManager() {

		super("Audio442503_PlaylistManager");
	}

	@Override
	public void onCreate() {

		super.onCreate();

		broadcaster = LocalBroadcastManager.getInstance(this);

	}

	@Override
	public void onDestroy() {

		// On teardown the loader is marked cancelled unless status is SAVING, which leaves a save
		// in progress to finish; the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {

			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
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

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is missing.
				final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename)) {

					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {

					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is checked after loading ends, so a cancel that arrives during
					// a load discards the result even if a playlist was built, and the error
					// broadcast carries CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {

						Intent broadcast = new Intent();

						// A null playlist here follows NOT_FOUND, STALE or ERROR_LOADING, and the
						// broadcast's EXTRA_STATUS tells which.
						if (playlist == null) {

							broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(broadcast);

						} else {

							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Replaced before broadcasting, so a receiver that calls
							// getCurrentPlaylist sees the new playlist.
							currentPlaylist = playlist;

							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

							broadcaster.sendBroadcast(broadcast);
						}
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from whatever the last load or expand stored; with none, the
				// intent ends in ERROR_EXPANDING without a playlist id.
				Playlist playlist = currentPlaylist;

				if (playlist != null) {

					Playlist expandedPlaylist = null;
					final String playlistId = playlist.id;

					// A missing resource id extra defaults to 0, for which getStringArray throws
					// Resources.NotFoundException.
					final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
					final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
					final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
					final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off; a null filename still lets the flag
					// through, and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpanding = "".equals(filename) ? false : intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// A cancel already recorded on this instance ends the intent before any
					// resource is read.
					if (cancelled) {

						expandedPlaylist = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;

					} else if (playlist == null) {

						expandedPlaylist = null;

					} else {

						Resources resources = getResources();

						if (resources == null) {

							expandedPlaylist = null;

						} else {

							expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (expander == null) {

								expandedPlaylist = null;

							} else {

								String[] files = resources.getStringArray(filesResourceId);
								String[] titles = resources.getStringArray(titlesResourceId);
								String[] descriptions = resources.getStringArray(descriptionsResourceId);
								String[] trackTypes = resources.getStringArray(trackTypesResourceId);

								// Copies the metadata across, so the built playlist keeps the
								// original id, name, description, author, category and version,
								// with tracks added from the four resource arrays.
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.category = playlist.category;
								expander.version = playlist.version;

								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expansion takes precedence over a built result, so no
					// expanded broadcast or save follows.
					if (expander != null && expander.isCancelled()) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (expandedPlaylist != null) {

						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);

						if (expandedPlaylist != null) {

							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							currentPlaylist = expandedPlaylist;

							broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(broadcast);
						}

						// Saving runs on this same worker thread after the expanded broadcast, so
						// its SAVED or error broadcast comes second.
						if (saveAfterExpanding) {

							savePlaylist(expandedPlaylist, filename);
						}

					} else {

						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}

				} else {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current; with none stored, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {

				// handled in onStartCommand
			}
		}
	}

	/**
	 * IntentService calls this on the main thread before queuing the intent, so a cancel can reach
	 * the loader or expander while onHandleIntent is still busy with earlier work. The cancel
	 * intent is still passed on and queued, and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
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

}
