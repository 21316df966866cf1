/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a playlist file, EXPAND builds
 * a fuller playlist from string-array resources named in the intent, and SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in private
 * shared preferences, so the static readStatus, isLoading, isExpanding and isBusy can query it
 * from any context. Results go out as local broadcasts carrying the filename, playlist id or
 * status name. The static currentPlaylist links the steps: LOAD and EXPAND set it, and EXPAND and
 * SAVE read it, while a CANCEL intent is acted on in onStartCommand as it arrives.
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

public class Audio442495_PlaylistManager extends IntentService 
{
    public Audio442495_PlaylistManager() 
    {
        super("Audio442495_PlaylistManager");
    }
    
    /**
     * Builds a LOAD intent aimed at this service. The max age is 0, which makes loadPlaylist skip
     * its staleness check, so a file of any age is accepted; an intent without the extra gets one
     * day instead.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
    	Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.action.LOAD", null, context, Audio442495_PlaylistManager.class);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
    }
    
    /**
     * Opens the file through a new PlaylistLoader kept in the loader field, so that onDestroy and
     * onStartCommand can cancel it. The file is rejected as STALE when maxAgeMillisecs is positive
     * and the stored timestamp is either in the future or older than that. Otherwise the playlist
     * is built, marked FRESH and passed to AudioService.onPlaylistLoaded. The result is null for
     * stale, cancelled, failed or missing files.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
    	Playlist playlist = null;
    	
    	loader = new Playlist.PlaylistLoader();
        if(loader != null)
        {  
			try
			{
				// The time is taken before open, so age is measured from when the load began. For
				// example, with a one-day limit, a timestamp 25 hours back gives an age over the
				// limit and STALE; a timestamp ahead of now gives a negative age and is STALE too.
				long timeNow = System.currentTimeMillis();
				
				loader.open(this, filename);

				// A cancelled loader that has not failed matches neither branch, so the status
				// stays LOADING and null is returned; onHandleIntent then reports it as
				// CANCELLED_LOADING.
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = timeNow - loader.timestamp;
					if((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs)))
					{
						// gammal spellista finns på disk
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					playlist = loader.build(this);
		    		setStatus(PlaylistStatus.FRESH);
			    	
					AudioService.onPlaylistLoaded(playlist);
				}
				else if(loader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} 
			catch(FileNotFoundException e) 
			{ 
				// FileNotFoundException is caught ahead of IOException, its superclass, so a
				// missing file gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND); 
			}
			catch(IOException e) 
			{ 
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 
			}
		}
        
        return playlist;
    }

    /**
     * Writes the playlist through a PlaylistLoader wrapped around it and sends PLAYLIST_SAVED with
     * the filename on success. A null playlist, a null or empty filename, or an IOException leaves
     * ERROR_SAVING and sends an ERROR broadcast instead. The SAVING status set here is what stops
     * onDestroy from cancelling the loader in the middle of the write.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
    	if((playlist == null) || (filename == null) || "".equals(filename))
    	{
    		setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(filename, null);
    		return;
    	}
    	
    	setStatus(PlaylistStatus.SAVING);
    	
    	// After this line the loader field refers to the save loader, so a CANCEL arriving now
    	// marks this loader, not an earlier load.
    	loader = new Playlist.PlaylistLoader(playlist);
        if(loader == null)
        {
        	return;
        }
        
        try
        {
            loader.save(this, filename);

	    	setStatus(PlaylistStatus.SAVED);
            Intent localIntent = new Intent();
            localIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_SAVED");
            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
            localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
            localBroadcastManager.sendBroadcast(localIntent);
            
            // Returning here keeps the success path away from the error status and broadcast
            // below.
            return;
        } 
        catch(IOException err)
        {
        	err.printStackTrace();
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        
        // broadcast error
        broadcastError(filename, null);
    }
    
    /**
     * The STATUS extra is the status name at the time of the call, so callers set the specific
     * error status first. The filename and playlist id extras are added only when they are
     * non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
    	// broadcast error
        Intent localIntent = new Intent();
        localIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.ERROR");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        
        localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());

        if(filename != null)
        	localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);

        if(playlistId != null)
        	localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);

        localBroadcastManager.sendBroadcast(localIntent);
    }

    /**
     * Latest status set by this instance. readStatus reads the persisted copy instead, which
     * outlives the service.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Work in progress is kept in fields so that onStartCommand and onDestroy, which run on the
     * main thread, can cancel it while onHandleIntent runs on the worker thread. volatile makes
     * those writes visible across the two threads.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent, and nothing in this class resets it. Once set, every later LOAD or
     * EXPAND handled by this instance is reported as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Reads what setStatus persisted, so it works whether or not the service is running, and gives
     * UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the stored string
     * names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences prefs = context.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager", Context.MODE_PRIVATE);
    	if((prefs != null) && prefs.contains("STATUS"))
    		status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }
    
    /**
     * commit writes synchronously on the calling thread, so by the time a broadcast follows,
     * readStatus already returns the new value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
    	// save status in shared prefs
    	status = newStatus;
    	
    	SharedPreferences prefs = getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager", Context.MODE_PRIVATE);
    	if(prefs != null)
    	{
    		SharedPreferences.Editor editor = prefs.edit();
    		if(editor != null)
    		{
    			editor.putString("STATUS", newStatus.name());
        		editor.commit();
    		}
    	}
    }


    @Override
	public void onCreate() 
    {
		super.onCreate();
		// Every broadcast in this class goes through this manager. The service lifecycle runs
		// onCreate before any intent reaches onStartCommand or onHandleIntent.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

    /**
     * Marks a pending or running load as cancelled unless a save is in progress, so a save is
     * allowed to finish. A pending or running expansion is cancelled in every case.
     */
    @Override
	public void onDestroy()
	{
    	// om inte sparandet av en spellista pågår så avbryt load om den pågår.
    	if(status != PlaylistStatus.SAVING)
    	{
		    if(loader != null)
		    {
		    	if(loader.isPending() || loader.isRunning())
		    		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    }
    	}

    	// avbryt expand om den pågår.
	    if(expander != null) 
	    {
        	if(expander.isPending() || expander.isRunning())
	    		expander.cancel();
	    }

		super.onDestroy();
	}

	/**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		// A null intent is ignored. Intents are handled one at a time, so LOAD, EXPAND and SAVE
		// see each other's currentPlaylist in queue order.
		if (intent != null) 
		{
			final String action = intent.getAction();
			
			if ("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.action.LOAD".equals(action)) 
			{
		    	// LOADING is stored before the filename is checked, so isLoading reports true for
		    	// the whole load.
		    	setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
				// An intent without this extra gets one day.
				long maxAgeMillisecs = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once with ERROR_LOADING, before any loader is
				// created.
				if((filename == null) || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING); 
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result. A playlist built just as a CANCEL
					// arrived is therefore reported as CANCELLED_LOADING and is not stored as
					// currentPlaylist. An expander cancelled earlier also counts here.
					if(cancelled || 
					   ((loader != null) && loader.isCancelled()) ||
					   ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						if(playlist != null)
						{
				            Intent localIntent = new Intent();
				            localIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_LOADED");
				            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
				            
				            // Stored before the broadcast is sent, so a receiver that calls
				            // getCurrentPlaylist finds the new playlist.
				            currentPlaylist = playlist;
				            
				            localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
				            localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
				            
							localBroadcastManager.sendBroadcast(localIntent);
						}
					}
					else
					{
						Intent localIntent = new Intent();
			            localIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
    							            
			            // STATUS carries the reason loadPlaylist left, such as STALE, NOT_FOUND or
			            // ERROR_LOADING, so receivers can tell an old file from a missing or
			            // unreadable one.
			            localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
        				localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
    				            
						localBroadcastManager.sendBroadcast(localIntent);
					}
				}
			} 
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.action.EXPAND".equals(action)) 
			{
			    // EXPAND works on whatever LOAD or setCurrentPlaylist left in currentPlaylist.
			    // Without a playlist it fails with ERROR_EXPANDING and an ERROR broadcast with no
			    // extras.
			    setStatus(PlaylistStatus.EXPANDING);

			    Playlist playlist = null;
				Playlist unExpandedPlaylist = currentPlaylist;
				String unExpandedPlaylistId = (unExpandedPlaylist != null) ? unExpandedPlaylist.id : null;
				
				if(unExpandedPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
			    String filename = null;
			    boolean saveAfterExpanding = false;
			    if(cancelled)
			    {
			    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			    	broadcastError(null, unExpandedPlaylist.id);
			    	return;
			    }
			    else if(unExpandedPlaylist != null)
			    {
				    // get expand params
			    	
					int filesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each resource id defaults to 0, and getStringArray throws
					// Resources.NotFoundException for an id it cannot resolve, so the intent has
					// to carry all four ids.
					int titlesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
			    	
					// Saving needs the SAVE_AFTER_EXPANDING flag and a non-empty filename. A null
					// filename passes this test and is then turned away by savePlaylist with
					// ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false); 
			                    
			    	// get resources and expand.
                    Resources resources = getResources();
                    if(resources != null)
                    {
                    	// The expander starts from the current playlist's id and name, and its
                    	// description, author, category and version are copied below, so only the
                    	// tracks come from the resources.
                    	expander = new Playlist.PlaylistExpander(unExpandedPlaylist.id, unExpandedPlaylist.name);
    				    if(expander != null)
    				    { 
	        			    // gör titlar och beskrivningar
	                    	String[] files = resources.getStringArray(filesResId);
	                    	String[] titles = resources.getStringArray(titlesResId);
	                		String[] descriptions = resources.getStringArray(descriptionsResId);                		
	                		String[] trackTypes = resources.getStringArray(trackTypesResId);
	                       	
                    	    expander.description = unExpandedPlaylist.description;
                    	    expander.author = unExpandedPlaylist.author;
                    	    expander.category = unExpandedPlaylist.category;
                    	    expander.version = unExpandedPlaylist.version;
                    	    
                            // If build yields null, the ERROR_EXPANDING branch below handles it.
                            playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
			    }
			    
			    // A CANCEL that reached the expander while it ran takes precedence over a built
			    // playlist, which is then dropped.
			    if((expander != null) && expander.isCancelled())
    			{
    				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    		    	broadcastError(null, unExpandedPlaylistId);
    			}
			    else if(playlist != null)
			    {
			    	setStatus(PlaylistStatus.EXPANDED);

					// AudioService receives the playlist as it was before expansion, while
					// currentPlaylist and the broadcast move to the expanded one.
					AudioService.onPlaylistExpanded(unExpandedPlaylist);
			    	
		    		if(playlist != null)
		    		{
		    			Intent localIntent = new Intent();
		    			localIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		    			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		    			
		    			currentPlaylist = playlist;
		    			
		    			// skicka intent och ladda spellistan
		    			localIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		    			
		    			localBroadcastManager.sendBroadcast(localIntent);
		    		}
		    		
			    	// Saving runs after the EXPANDED broadcast, so the status then moves to SAVING
			    	// and ends as SAVED or ERROR_SAVING. A failed save sends its own ERROR
			    	// broadcast.
			    	if(saveAfterExpanding)
		    			savePlaylist(playlist, filename);
	            }
			    else
			    {
			    	setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, unExpandedPlaylistId);
			    }
			} 
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.action.SAVE".equals(action)) 
			{
				// Saves whatever currentPlaylist holds; with no playlist this ends in
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME"));				
			} 
			else if ("com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.action.CANCEL".equals(action)) 
			{
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before the intent joins the worker queue, so
	 * a CANCEL takes effect at once. It sets the flag, marks the loader and expander, and asks the
	 * service to stop, then passes the intent to super like any other.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		if ((intent != null) && "com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.action.CANCEL".equals(intent.getAction()))
		{
			cancelled = true;
			
			// försök snara alla väntande requests
			if(loader != null)
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			
			if(expander != null) 
				expander.cancel();
			
			stopSelf();
		}
	    
		return super.onStartCommand(intent, flags, startId);
	}
	/**
	 * Matches the start of every action and broadcast name used here. The extra keys use a
	 * different prefix.
	 */
	public static String getActionPrefix()
	{
		return "com.jalvomex.nadadering.mobilelegends.Audio442495.PlaylistManager.";
	}

	/**
	 * Static so it outlives each service instance. IntentService stops itself once its queue is
	 * empty, and a later EXPAND or SAVE on a new instance must still find the playlist.
	 */
	private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    static void setCurrentPlaylist(Playlist playlist) 
    {
    	currentPlaylist = playlist;
	}
    
    static Playlist getCurrentPlaylist() 
    {
    	return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) 
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING also counts as loading. For example, a stored EXPANDING makes isExpanding,
	 * isLoading and isBusy all return true.
	 */
	static boolean isLoading(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		if((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING))
			return true;
		else
			return false;
	}
	
	/**
	 * Covers saving and expanding but not LOADING, so during a plain load isBusy is false while
	 * isLoading is true.
	 */
	static boolean isBusy(ContextWrapper context) 
	{
		PlaylistStatus status = readStatus(context);
		if((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING))
			return true;
		else
			return false;
	}
}
