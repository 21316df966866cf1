/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each result
 * by local broadcast. Every phase writes its status to shared preferences, so other components can
 * poll it through readStatus and the is… helpers. The static current playlist is the channel
 * between phases: a load, or setCurrentPlaylist, must come before an expand or a save, because
 * those two read it. A cancel intent flags the live loader or expander from the main thread, and
 * the worker checks those flags once its current step returns.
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

/**
 * Runs each intent in turn on one worker thread. Cancel requests arrive on the main thread through
 * onStartCommand, so the fields the worker reads are volatile.
 */
public class Audio442325_PlaylistManager extends IntentService
{
	/**
	 * Prefix for actions and broadcasts. The extras use a shorter prefix without the Audio442325
	 * part.
	 */
	static final String PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager.";
	static final String ACTION_LOAD = PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = PREFIX + "action.SAVE";
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";

	/**
	 * Sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 86400000 ms is 24 hours. It applies only when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

	/**
	 * Static, so it outlives a single service instance. Expand and save read it, and only a
	 * successful load or expand replaces it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Nothing shown resets it, so once set it stays set for every later intent this instance
	 * handles.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In-memory copy of the stored status; broadcasts read their EXTRA_STATUS from here.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Shared by loading and saving; it holds whichever loader was created last.
	 */
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile Playlist.PlaylistExpander expander = null;

	public Audio442325_PlaylistManager()
	{
		// Name of the worker thread.
		super("Audio442325_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a stored playlist is read
	 * whatever its timestamp.
	 */
	static Intent loadIntent(Context context, String filename)
	{
		Intent rtn = new Intent(ACTION_LOAD, null, context, Audio442325_PlaylistManager.class);
		rtn.putExtra(EXTRA_FILENAME, filename);
		rtn.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return rtn;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist plist)
	{
		currentPlaylist = plist;
	}

	/**
	 * These helpers read the stored status, so they work from any component without a service
	 * instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * True during expansion too, since an expand can end in a save.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Gives UNKNOWN until a status has been written. The stored string must be a PlaylistStatus
	 * name, otherwise valueOf throws IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus rtn = PlaylistStatus.UNKNOWN;
		// Same preferences file and key that setStatus writes.
		SharedPreferences prefs = context.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS"))
			rtn = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return rtn;
	}

	/**
	 * Updates both the field used in broadcasts and the stored copy. commit() writes
	 * synchronously, so readStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
		{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442325.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
		}

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancel is handled here because onHandleIntent would only reach it after the current job
	 * finished. The flags are set before the super call so the running job sees them. The cancel
	 * intent is still queued and does nothing there.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if(expander != null)
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// Stored before any work, so isLoadingOrExpanding reports true while the file is
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The 24-hour default applies only when the extra is absent; loadIntent always
				// passes 0.
				final long extraMaxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if(filename != null && !"".equals(filename))
				{
					Playlist plist = loadPlaylist(filename, extraMaxAge);
					// Cancellation is checked after the load returns and wins over a loaded
					// playlist.
					if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(plist != null)
					{
						if(plist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Published before the broadcast is sent, so a receiver calling
							// getCurrentPlaylist sees the new playlist.
							Audio442325_PlaylistManager.currentPlaylist = plist;
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, plist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// Reached for a null or empty filename; the error broadcast carries no
					// filename in the null case.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever is current, whether it came from an earlier load or
				// from setCurrentPlaylist.
				final Playlist plist = getCurrentPlaylist();
				if(plist != null)
				{
					Playlist expanded = null;
					// Kept so the failure broadcasts below can name the playlist.
					final String playlistId = plist.id;
					// Each id defaults to 0 when absent, and getStringArray throws
					// Resources.NotFoundException for it, so callers must pass all four.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then rejects it and reports
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// This flag is checked only before the build starts. A later cancel reaches
					// the expander through the field instead.
					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plist.id);
						return;
					}
					else
					{
						if(plist != null)
						{
							Resources res = getResources();
							if(res != null)
							{
								// Stored in the field before addTracks runs, so onStartCommand or
								// onDestroy can cancel it mid-build.
								expander = new Playlist.PlaylistExpander(plist.id, plist.name);
								if(expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descriptions = res.getStringArray(descriptionsResId);
									String[] trackTypes = res.getStringArray(trackTypesResId);

									// Only the tracks come from the resource arrays; the rest of
									// the metadata is copied from the current playlist.
									expander.description = plist.description;
									expander.author = plist.author;
									expander.category = plist.category;
									expander.version = plist.version;

									expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					// The expander may be cancelled from onStartCommand or onDestroy while
					// addTracks runs. That result takes precedence over a built playlist.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService gets the playlist from before expansion, since
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(plist);
						if(expanded != null)
						{
							Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so receivers read the expanded
							// playlist.
							Audio442325_PlaylistManager.currentPlaylist = expanded;
							i.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(i);
						}
						// The save runs on this worker thread after the expanded broadcast, and
						// its status overwrites EXPANDED.
						if(saveAfterExpanding)
							savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// savePlaylist sets SAVING again itself, because it is also reached from the
				// expand path.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * Held in the loader field so a cancel can reach it. A null playlist, a null or empty
	 * filename, or an IOException all end in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(Playlist plist, String filename)
	{
		try
		{
			if(plist != null && filename != null && !"".equals(filename))
			{
				setStatus(PlaylistStatus.SAVING);
				// Replacing the field makes a cancel target this save loader. onDestroy leaves it
				// alone while the status is SAVING.
				loader = new Playlist.PlaylistLoader(plist);
				if(loader == null)
					return;
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			}
		}
		catch (IOException e)
		{
			// After logging, control falls through to ERROR_SAVING below.
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist rtn = null;
		// Assigned before open, so a cancel arriving during the read can flag it.
		loader = new Playlist.PlaylistLoader();
		if(loader != null)
		{
			try
			{
				// Time is taken before open, so the time spent opening does not add to the age.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// Returns null without a new status; onHandleIntent then sees loader.isCancelled()
				// and reports CANCELLED_LOADING.
				if(loader.isCancelled())
					return rtn;
				if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					return rtn;
				}
				// With max age 86400000 and a timestamp 90000000 ms before now, age 90000000
				// exceeds the limit and the playlist is STALE.
				long age = now - loader.timestamp;
				// a negative age means the stored timestamp lies in the future
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
				{
					setStatus(PlaylistStatus.STALE);
					return rtn;
				}
				rtn = loader.build(this);
				// FRESH is set only after build returns without throwing.
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told about the playlist before onHandleIntent publishes it as
				// current.
				AudioService.onPlaylistLoaded(rtn);
			}
			catch(FileNotFoundException fnfe)
			{
				// Caught before IOException because it is a subclass; a missing file reports
				// NOT_FOUND, not ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return rtn;
	}

	@Override
	public void onDestroy()
	{
		// A save in progress is left to finish. Reading, or writing outside a save, is cancelled.
		if(status != PlaylistStatus.SAVING && loader != null)
			if(loader.isPending() || loader.isRunning())
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		if(expander != null)
		{
			// Cancelled only while it is pending or running; a finished expander is left as it is.
			if(expander.isPending() || expander.isRunning())
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * EXTRA_STATUS carries the current status, so callers set the status first.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(Audio442325_PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio442325_PlaylistManager.EXTRA_STATUS, status.name());
		if(filename != null)
			intent.putExtra(Audio442325_PlaylistManager.EXTRA_FILENAME, filename);
		if(playlistId != null)
			intent.putExtra(Audio442325_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets other classes build action names from the same prefix.
	 */
	public static String getPrefix()
	{
		return PREFIX;
	}
}
