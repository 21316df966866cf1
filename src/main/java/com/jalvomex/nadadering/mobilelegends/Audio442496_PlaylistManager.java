/*
 * Runs playlist load, save and expand requests one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. The playlist last loaded or expanded
 * is held in a static field that outlives any one service instance, so save and expand work on
 * whatever a load or setCurrentPlaylist left there. Every status change goes both to a volatile
 * field and to private shared preferences, and the static helpers read the preferences back so
 * other components can ask what is in progress. Cancel intents act at once in onStartCommand,
 * setting flags on the service and on the current loader or expander, which onHandleIntent checks
 * after its work returns.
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

// Custom IntentService for managing a playlist:
//
// It can load a playlist from a local file, it can save a playlist to a
// local file, and it can expand a "minimal" playlist to a "full" playlist.
//
// All broadcasts are sent locally using LocalBroadcastManager.
public class Audio442496_PlaylistManager extends IntentService {
	/**
	 * Preference key that setStatus writes the status name under and readStatus reads it back
	 * from.
	 */
	private static final String STATUS = "STATUS";
	static final String ACTION_LOAD =
			getActionPrefix() + "action.LOAD";
	static final String ACTION_SAVE =
			getActionPrefix() + "action.SAVE";
	static final String ACTION_EXPAND =
			getActionPrefix() + "action.EXPAND";
	static final String ACTION_CANCEL =
			getActionPrefix() + "action.CANCEL";
	/**
	 * Broadcast actions go out through LocalBroadcastManager, so only receivers registered with it
	 * in this process get them.
	 */
	public static final String PLAYLIST_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_EXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_SAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_NOT_LOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	private static final String EXTRA_FILENAME =
			getExtraPrefix() + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			getExtraPrefix() + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			getExtraPrefix() + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			getExtraPrefix() + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			getExtraPrefix() + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			getExtraPrefix() + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			getExtraPrefix() + "extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS =
			getExtraPrefix() + "extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID =
			getExtraPrefix() + "extra.PLAYLIST_ID";
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so it survives the service being destroyed between requests and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	public Audio442496_PlaylistManager() {
		super(Audio442496_PlaylistManager.class.getSimpleName());
	}

	/**
	 * A max age of 0L turns off the staleness test in loadPlaylist, which needs maxAge > 0, so a
	 * saved playlist loads however old it is.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent(
				ACTION_LOAD, null, context,
				Audio442496_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained here so it exists before any queued intent is handled, since every broadcast
		// path uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// One day, used only when the extra is absent.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);
			// A null or empty name ends the load with ERROR_LOADING; the error broadcast carries
			// the empty name but leaves out a null one.
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist result = loadPlaylist(filename, maxAge);
			// Checked only after loadPlaylist returns, so a cancel that arrives during the load
			// throws away any result and reports CANCELLED_LOADING instead.
			if (cancelled ||
					((playlistLoader != null) && playlistLoader.isCancelled()) ||
					((playlistExpander != null) && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (result != null) {
				Intent notify = new Intent();
				notify.setAction(PLAYLIST_LOADED);
				notify.addCategory(
						Intent.CATEGORY_DEFAULT);
				// Stored before the broadcast is sent, so a receiver calling getCurrentPlaylist
				// sees the new playlist.
				currentPlaylist = result;
				notify.putExtra(EXTRA_FILENAME, filename);
				notify.putExtra(EXTRA_PLAYLIST_ID,
						result.id);
				broadcastManager.sendBroadcast(notify);
			}
			else {
				// A null result here means the status is STALE, NOT_FOUND or ERROR_LOADING, and
				// the status extra lets receivers tell these apart.
				Intent notify = new Intent();
				notify.setAction(PLAYLIST_NOT_LOADED);
				notify.addCategory(Intent.CATEGORY_DEFAULT);
				notify.putExtra(EXTRA_STATUS, status.name());
				notify.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notify);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// With no current playlist, savePlaylist reports ERROR_SAVING.
			Playlist playlist = currentPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist minimal = currentPlaylist;
			if (minimal == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String minimalId = minimal.id;
			// An absent extra reads as 0, which is not a valid resource id for getStringArray
			// below.
			int filesID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesID = intent.
					getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsID = intent.getIntExtra(
					EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesID = intent.getIntExtra(
					EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns saving off. A null filename still follows the extra, and
			// savePlaylist then rejects it with ERROR_SAVING.
			boolean saveAfterExpanding =
					(("".equals(filename)) ? false :
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));

			Playlist expanded = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, minimalId);
				return;
			} else if (minimal != null) {
				Resources res = getResources();
				if (res != null) {
					// The expander takes the id and name from the minimal playlist; the remaining
					// metadata is copied across below.
					playlistExpander =
							new Playlist.PlaylistExpander(
									minimal.id,
									minimal.name);
					if (playlistExpander != null) {
						String[] files = res.getStringArray(filesID);
						String[] titles = res.getStringArray(titlesID);
						String[] descriptions = res.getStringArray(
								descriptionsID);
						String[] trackTypes = res.getStringArray(trackTypesID);

						playlistExpander.description = minimal.description;
						playlistExpander.category = minimal.category;
						playlistExpander.author = minimal.author;
						playlistExpander.version = minimal.version;

						// The four resource arrays go to addTracks together, and build() produces
						// the expanded playlist.
						expanded = playlistExpander.addTracks(
								files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Checked after build, so a cancel that arrives during the expansion discards the
			// result.
			if ((playlistExpander != null) && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, minimalId);
				return;
			}
			if (expanded != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the minimal playlist, not the expanded one, before the
				// broadcast goes out.
				AudioService.onPlaylistExpanded(minimal);
				if (expanded != null) {
					Intent notify = new Intent();
					notify.setAction(PLAYLIST_EXPANDED);
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the minimal one as current, so a later
					// ACTION_SAVE writes the expanded form.
					currentPlaylist = expanded;
					notify.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
					broadcastManager.sendBroadcast(notify);
				}
				// The save runs after PLAYLIST_EXPANDED is sent, so the final status becomes SAVED
				// or ERROR_SAVING rather than EXPANDED.
				if (saveAfterExpanding) {
					savePlaylist(expanded, filename);
				}
			}
			else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, minimalId);
			}
		} else if (ACTION_CANCEL.equals(action)) {
			// Do nothing.  Cancelling is handled in onStartCommand()
		}
	}

	/**
	 * Creates a fresh loader and keeps it in the field so a cancel can reach it. Returns null
	 * unless the file opens without failure or cancellation and is fresh enough, leaving the
	 * status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or unchanged if the loader was
	 * cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Load the Playlist from a local file.  Do not expand it.
				// But if the Playlist is very old, treat it as if it doesn't exist.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				if (!playlistLoader.isCancelled() &&
						!playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// Example: maxAge is one day, 86,400,000 ms, and the file was stamped
					// 90,000,000 ms before now; the age exceeds maxAge, so the result is STALE. A
					// negative age, from a timestamp in the future, is also stale.
					if ((maxAge > 0L) && ((age < 0) || (age > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = playlistLoader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before the caller broadcasts
						// PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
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

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state =
							Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		// Cancel intents are still passed on and queued, and onHandleIntent does nothing with
		// them.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// During a save the loader is left alone, so an unfinished write is not marked cancelled;
		// a running expander is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ((playlistLoader != null) &&
					(playlistLoader.isRunning() ||
							playlistLoader.isPending())) {
				playlistLoader.state =
						Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() ||
					playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Needs a non-null playlist and a non-empty filename, and replaces playlistLoader with a
	 * loader that wraps the playlist. On success it sets SAVED and broadcasts PLAYLIST_SAVED with
	 * the filename; bad input or an IOException falls through to ERROR_SAVING and an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) &&
				(filename != null) &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader =
					new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent notify = new Intent();
				notify.setAction(
						Audio442496_PlaylistManager.PLAYLIST_SAVED);
				notify.addCategory(Intent.CATEGORY_DEFAULT);
				notify.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(notify);
				// Returning here skips the error path at the end of the method.
				return;
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	// Keeps the status in memory and in shared preferences, where
	// readStatus() can find it.
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first so broadcastError, which reads it, reports this status.
		status = newStatus;
		final String playlist_preference_name =
				"com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager";
		SharedPreferences preferences =
				getSharedPreferences(playlist_preference_name, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(STATUS, newStatus.name());
				// commit() writes synchronously, so the status is stored before the caller's next
				// step and readStatus sees it at once.
				editor.commit();
			}
		}
	}

	/**
	 * Always carries the current status name. The filename and playlist id are added only when
	 * non-null: load and save errors pass a filename, expand errors pass the minimal playlist's
	 * id.
	 */
	private void broadcastError(String filename, String minimalId) {
		Intent notify = new Intent();
		notify.setAction(Audio442496_PlaylistManager.BROADCAST_ERROR);
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			notify.putExtra(EXTRA_FILENAME, filename);
		}
		if (minimalId != null) {
			notify.putExtra(EXTRA_PLAYLIST_ID, minimalId);
		}
		broadcastManager.sendBroadcast(notify);
	}

	/**
	 * Public so receivers can build the same action strings to register for.
	 */
	public static String getActionPrefix() {
		return "com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.";
	}

	/**
	 * Extras use a different prefix from actions.
	 */
	private static String getExtraPrefix() {
		return "com.jalvomex.nadadering.mobilelegends.PlaylistManager.";
	}

	/**
	 * Returns UNKNOWN when no status has been stored. A stored string that names no constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus savedStatus = PlaylistStatus.UNKNOWN;

		final String playlist_preference_name =
				"com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager";
		SharedPreferences preferences = context.
				getSharedPreferences(playlist_preference_name, MODE_PRIVATE);
		if ((preferences != null) &&
				preferences.contains(STATUS)) {
			savedStatus = PlaylistStatus.valueOf(
					preferences.getString(STATUS,
							PlaylistStatus.UNKNOWN.name()));
		}
		return savedStatus;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Lets other components set the playlist that ACTION_SAVE and ACTION_EXPAND will work on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * These helpers read the stored status, not the instance field, so they work without a running
	 * service instance.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.SAVING) ||
				(status == PlaylistStatus.EXPANDING));
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return ((status == PlaylistStatus.LOADING) ||
				(status == PlaylistStatus.EXPANDING));
	}
}
