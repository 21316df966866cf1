/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, keeping the current playlist in a static field shared by all instances. Each step
 * records its progress through setStatus, which updates a volatile field and the shared
 * preferences, so the static isLoading, isSaving and isExpanding checks can read the state without
 * binding to the service. Results go out as local broadcasts whose actions all start with
 * ACTION_PREFIX. Cancel intents are caught in onStartCommand on the main thread, which marks the
 * active loader or expander cancelled while onHandleIntent is still working. onCreate must run
 * before any broadcast, since it creates broadcastManager.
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

public class Audio442505_PlaylistManager extends IntentService
{
	/**
	 * Also used as the preferences file name and as the prefix of every broadcast action, so
	 * changing it renames both the store and the actions receivers listen for.
	 */
	public static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442505.PlaylistManager."; 

	//Manager actions.
	public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	//Intent extras.
	public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
	/**
	 * Load intents built by createLoadIntent pass 0 to skip the age check; if the extra is absent,
	 * onHandleIntent uses 24 hours.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * Read with getIntExtra defaulting to 0 and passed straight to Resources.getStringArray, which
	 * throws Resources.NotFoundException for id 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Only a non-empty filename enables this; a null filename still enables it, and savePlaylist
	 * then reports ERROR_SAVING.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//Extras for broadcasts.
	public static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
	
	//Preferences file.
	public static final String PREFERENCES = ACTION_PREFIX;
	/**
	 * setStatus stores the enum constant's name under this key and readStatus turns it back with
	 * valueOf, so renaming a constant changes what stored values can be read back.
	 */
	public static final String PREFERENCE_STATUS = "STATUS";
	
	//The playlist and playlist manager/handler/loader/expander.
	private static Playlist playlist;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
	 * the worker thread; nothing in this class clears it.
	 */
	private volatile boolean cancelled;
	/**
	 * broadcastError and the not-loaded broadcast copy this field into EXTRA_STATUS, so setStatus
	 * must run before those broadcasts are built.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced at each load and each save, and read from the main thread by onStartCommand and
	 * onDestroy to cancel work.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Constructor for the playlist manager service.
	 */
	public Audio442505_PlaylistManager() 
	{
		super("Audio442505_PlaylistManager");
	}
	
	/**
	 * Create an intent for loading a playlist based on the specified parameters.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		// An explicit component intent, so startService delivers it only to this service.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, 
			Audio442505_PlaylistManager.class);
		loadIntent.putExtra(Audio442505_PlaylistManager.EXTRA_FILENAME, filename);
		loadIntent.putExtra(Audio442505_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
				0L);//Always refresh.
		
		return loadIntent;
	}
	
	/**
	 * Load the playlist with the specified filename, provided that it's not older than the
	 * specified age in milliseconds.  If the age is <= 0, its age is not checked.
	 * @param filename
	 * @param maxAgeMillis
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist ret = null;
		
		loader = new Playlist.PlaylistLoader();

		if (loader != null)
		{
			try
			{
				// The time is taken before open, so age is measured from the start of the load.
				// For example, a timestamp three hours earlier gives an age of 10,800,000 ms,
				// which passes the default 86,400,000 ms limit.
				long now = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled, no status is set here and null is returned; the
				// caller reports the cancel. A loader that failed without throwing sets
				// ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed())
				{
					long age = now - loader.timestamp;
					// A negative age, meaning a timestamp later than now, counts as STALE unless
					// the check is disabled by a max age of 0 or less.
					if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis))
					{
						ret = loader.build(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified before onHandleIntent stores the playlist in
						// the static field and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(ret);
					}
					else
					{//Too old.
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfX)
			{
				// Each failure path leaves ret null. The caller then sends PLAYLIST_NOT_LOADED
				// carrying the status set here.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}
	

	/**
	 * Returns UNKNOWN when nothing has been stored yet. The result is the last value written by
	 * setStatus, not proof that the service is running.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		//Initialize the settings store.
		SharedPreferences settingsStore =
			context.getSharedPreferences(Audio442505_PlaylistManager.PREFERENCES, 
				MODE_PRIVATE);

		if (settingsStore != null && settingsStore.contains(
			Audio442505_PlaylistManager.PREFERENCE_STATUS))
		{
			String statusStr = settingsStore.getString(Audio442505_PlaylistManager.PREFERENCE_STATUS, 
				PlaylistStatus.UNKNOWN.name());
			// A stored name that matches no constant makes valueOf throw IllegalArgumentException.
			status = PlaylistStatus.valueOf(statusStr);
		}
		
		return status;
	}
	
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	/**
	 * Set the playlist.
	 * @param playlist
	 */
	static void setPlaylist(Playlist playlist) 
	{
		Audio442505_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Save the playlist to the specified filename.
	 * @param playlistToSave
	 * @param filename
	 */
	private void savePlaylist(Playlist playlistToSave, String filename)
	{
		// A null playlist, or a null or empty filename, skips to ERROR_SAVING and an error
		// broadcast.
		if (playlistToSave != null && filename != null && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// The playlist is wrapped in a loader to be written out. This also replaces the shared
			// loader field, which onDestroy leaves alone while the status is SAVING.
			loader = new Playlist.PlaylistLoader(playlistToSave);

			if (loader != null)
			{
				try 
				{
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					
					Intent saveBroadcast = new Intent();

					saveBroadcast.setAction(Audio442505_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
					saveBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
					saveBroadcast.putExtra(Audio442505_PlaylistManager.EXTRA_FILENAME, filename);

					broadcastManager.sendBroadcast(saveBroadcast);
					// Returning here skips the error path below; an IOException falls through to
					// it.
					return;				
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status)
	{
		// The field is set before the write so that broadcasts sent right after see the new
		// status. commit writes synchronously, so static readers see the value by the time a
		// broadcast arrives.
		this.status = status;
		
		//Initialize the settings store.
		SharedPreferences settingsStore =
			getSharedPreferences(Audio442505_PlaylistManager.PREFERENCES, MODE_PRIVATE);

		//Make sure we were able to open the settings store.
		if (settingsStore != null)
		{
			SharedPreferences.Editor editor = settingsStore.edit();

			if (editor != null)
			{
				editor.putString(Audio442505_PlaylistManager.PREFERENCE_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String id)
	{
		Intent errorBroadcast = new Intent();

		errorBroadcast.setAction(Audio442505_PlaylistManager.ACTION_PREFIX + "broadcast.ERROR");
		errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		errorBroadcast.putExtra(EXTRA_STATUS, status.name());
		// Extras are added only when present, so receivers must allow for a missing filename or
		// id; the expand errors pass only an id.
		if (filename != null)
		{
			errorBroadcast.putExtra(Audio442505_PlaylistManager.EXTRA_FILENAME, filename);			
		}
		if (id != null)
		{
			errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, id);			
		}

		broadcastManager.sendBroadcast(errorBroadcast);
	}
	
	/**
	 * Return the playlist that's been previously loaded.
	 */
	static Playlist getPlaylist()
	{
		return playlist;
	}
	
	/**
	 * Utility method to determine whether the playlist manager is expanding.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Utility method to determine whether the playlist manager is loading or expanding.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		// EXPANDING counts as loading, and in isSaving as saving, because an expand can finish
		// with a save.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Utility method to determine whether the playlist manager is saving or expanding.
	 */
	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Perform some initialization.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		//Cancel loader and/or expander when destroying the service.
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null && (loader.isRunning() || loader.isPending()))
			{
				// Cancels by setting the loader's state directly, the same way onStartCommand
				// does.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * The meat of the service.  Take actions based on the command passed in via the intent.
	 */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// Verify the intent.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (Audio442505_PlaylistManager.ACTION_LOAD.equals(action))
			{
				// LOADING is stored before the extras are checked, so isLoading is true for the
				// whole request, even one that fails at once for a missing filename.
				setStatus(PlaylistStatus.LOADING);

				//Gather parameters from the intent.
				String filename = intent.getStringExtra(Audio442505_PlaylistManager.EXTRA_FILENAME);
				// 24*60*60*1000 = 86,400,000 ms, used only when the extra is absent.
				long maxAge = intent.getLongExtra(Audio442505_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 
					24*60*60*1000);//24 hours by default.

				//Make sure we have a filename.
				if (filename != null && !"".equals(filename))
				{
					Playlist aPlaylist = loadPlaylist(filename, maxAge);		

					//Broadcast an alert about failure, if necessary.
					if (!cancelled && (loader == null || !loader.isCancelled()) 
						&& (expander == null || !expander.isCancelled()))
					{
						if (aPlaylist == null)
						{
							// Load failed somehow.
							Intent loadFailedBroadcast = new Intent();

							loadFailedBroadcast.setAction(Audio442505_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
							loadFailedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
							loadFailedBroadcast.putExtra(EXTRA_STATUS, status.name());
							loadFailedBroadcast.putExtra(EXTRA_FILENAME, filename);

							broadcastManager.sendBroadcast(loadFailedBroadcast);
						}
						else 							
						{
							if (aPlaylist != null)
							{
								Intent loadCompleteBroadcast = new Intent();

								loadCompleteBroadcast.setAction(Audio442505_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
								loadCompleteBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is set before the broadcast, so receivers
								// calling getPlaylist get the new playlist.
								Audio442505_PlaylistManager.playlist = aPlaylist;
								loadCompleteBroadcast.putExtra(Audio442505_PlaylistManager.EXTRA_FILENAME, filename);
								loadCompleteBroadcast.putExtra(EXTRA_PLAYLIST_ID, aPlaylist.id);

								broadcastManager.sendBroadcast(loadCompleteBroadcast);
							}							
						}
					}
					else
					{//Loading was cancelled.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{//Missing filename.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (Audio442505_PlaylistManager.ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				//Get the current playlist.
				Playlist currentPlaylist = Audio442505_PlaylistManager.playlist;

				// Kept so that the error broadcasts after the expander runs can still carry the id
				// of the playlist being expanded.
				String oldPlaylistId = null;

				if (currentPlaylist != null)
				{
					oldPlaylistId = currentPlaylist.id;

					//Get the string arrays from the intent.
					int filesResId = intent.getIntExtra(Audio442505_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(Audio442505_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(Audio442505_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(Audio442505_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(Audio442505_PlaylistManager.EXTRA_FILENAME);
					boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(
						EXTRA_SAVE_AFTER_EXPANDING, false));

					Playlist newPlaylist = null;

					// A cancel that arrived before the expand began ends it here, without building
					// anything.
					if (cancelled)
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else 
					{
						if (currentPlaylist != null)
						{
							Resources res = this.getResources();
							if (res != null)
							{
								//Create the new playlist by expanding the old one.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id,
									currentPlaylist.name);

								if (expander != null)
								{
									String[] files = res.getStringArray(filesResId);
									String[] titles = res.getStringArray(titlesResId);
									String[] descs = res.getStringArray(descriptionsResId);
									String[] types = res.getStringArray(trackTypesResId);
									expander.description = currentPlaylist.description;
									expander.category = currentPlaylist.category;
									expander.author = currentPlaylist.author;
									expander.version = currentPlaylist.version;

									// Reads four string arrays from the resource ids in the intent
									// and passes them, together with the current playlist's
									// metadata, to the expander to build the new playlist.
									newPlaylist = expander.addTracks(files, titles, descs, types).build();
								}
							}
						}
					}

					//If the operation was cancelled, save that information.
					if (expander != null && expander.isCancelled())
					{
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, oldPlaylistId);
					}
					else
					{
						//Save the expanded playlist to the class level variable.
						if (newPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(currentPlaylist);
							
							if (newPlaylist != null)
							{
								Intent expandedBroadcast = new Intent();

								expandedBroadcast.setAction(Audio442505_PlaylistManager.ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
								expandedBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The expanded playlist replaces the static one before the
								// broadcast, so getPlaylist returns it to receivers.
								Audio442505_PlaylistManager.playlist = newPlaylist;
								expandedBroadcast.putExtra(Audio442505_PlaylistManager.EXTRA_PLAYLIST_ID, newPlaylist.id);

								broadcastManager.sendBroadcast(expandedBroadcast);
							}							
							// The save runs after the expanded broadcast; its failure is reported
							// separately as ERROR_SAVING, while the playlist is still kept as the
							// current one.
							if (saveAfterExpanding)
							{
								savePlaylist(newPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, oldPlaylistId);												
						}
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (Audio442505_PlaylistManager.ACTION_SAVE.equals(action))
			{
				// Set here and again inside savePlaylist, so isSaving is true before the filename
				// is read.
				setStatus(PlaylistStatus.SAVING);
				//Get the current playlist.
				Playlist currentPlaylist = 
					Audio442505_PlaylistManager.playlist; 
				String filename = intent.getStringExtra(
					Audio442505_PlaylistManager.EXTRA_FILENAME);

				savePlaylist(currentPlaylist, filename);
			}
			else if (Audio442505_PlaylistManager.ACTION_CANCEL.equals(action))
			{//Cancelling is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent would see the cancel only
			// after the queued work has finished.
			if (Audio442505_PlaylistManager.ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				// stopSelf leads to onDestroy, which cancels the loader and expander again if they
				// are still running or pending.
				stopSelf();
			}
		}
		// super queues the intent for onHandleIntent, so a CANCEL intent also arrives there, where
		// it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}
}
