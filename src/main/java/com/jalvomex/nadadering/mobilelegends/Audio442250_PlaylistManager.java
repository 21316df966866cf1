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

/**
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread. Loading a playlist
 * from disk, expanding it or saving it to disk is done in this service.
 * Except for the status of the playlist manager, which is kept in shared
 * preferences, all communication with this service is one-way, that
 * is, using Intents sent to it, or Intents that it broadcasts in response.
 */
public class Audio442250_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442250.PlaylistManager.";

	public static final String ACTION_LOAD = 
		ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = 
		ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE = 
		ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_CANCEL = 
		ACTION_PREFIX + "action.CANCEL";
	
	public static final String BROADCAST_PREFIX = 
		ACTION_PREFIX + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = 
		BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = 
		BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = 
		BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = 
		BROADCAST_PREFIX + "ERROR";
	
	public static final String EXTRA_PREFIX = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	public static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";		
	
	private LocalBroadcastManager broadcaster;
	
	// Stores a local copy of the currently selected playlist.
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand() and onDestroy() run on the main thread while
	 * onHandleIntent() runs on the worker thread, and both sides read and write these fields.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	private volatile Playlist.PlaylistLoader playlistStore; // can be both loader or writer
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;	
	
	
	// Return the prefix used in all the global constants in this class
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	public Audio442250_PlaylistManager() {
		super("Audio442250_PlaylistManager");
	}

    /**
     * Creates an Intent that starts this service to load a playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    		ACTION_LOAD, null, context, 
	    	Audio442250_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Passing 0 for max age means: always reload (don't check age).
        intent.putExtra(EXTRA_MAX_AGE, 0L);
        return intent;
    }

	// Load a playlist from disk. Return the loaded playlist, or null if it
	// could not be loaded or is older than maxAgeMillis.
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        // Kept in a field, not a local, so onStartCommand() and onDestroy() can mark it CANCELLED
        // while open() is still running.
        playlistStore = new Playlist.PlaylistLoader();
        
        if (playlistStore != null) {
        	
	        try {
	        	long startTime = System.currentTimeMillis();
	        	
	            playlistStore.open(this, filename);

	            // A cancelled read returns null and leaves the status as the caller set it,
	            // normally LOADING; a failed read sets ERROR_LOADING.
	            if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
		    	   	// Age is measured from when the read started. Example: with maxAgeMillis
		    	   	// 86,400,000 (24 h), a file changed 2 h earlier has age 7,200,000 and counts
		    	   	// as FRESH. A negative age, meaning a modification time in the future, counts
		    	   	// as STALE unless maxAgeMillis <= 0.
		    	   	long age = startTime - playlistStore.timestamp;
		    	   	// NOTE: a value of 0 for max age means: disregard age, always reload
		    	   	if (maxAgeMillis <= 0 || !(age < 0 || age > maxAgeMillis)) {
		    	   		playlist = playlistStore.build(this);
		    	   		setStatus(PlaylistStatus.FRESH);
		    	   		// AudioService is notified here, before onHandleIntent() checks for
		    	   		// cancellation and sets currentPlaylist.
		    	   		AudioService.onPlaylistLoaded(playlist);
		    	   	} else {
		    	   		// Loaded playlist is stale! Discard it.
		    	        setStatus(PlaylistStatus.STALE);
		    	   	}
	        	} else if (playlistStore.hasFailed()) {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        	}
	            
	        } catch (FileNotFoundException e) {
	        	// A missing file gets its own status and no stack trace, unlike other I/O errors.
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	            e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
        }
        
        return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips the write and goes straight to
		// ERROR_SAVING plus an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
	        try {
	            playlistStore.save(this, filename);
		    	setStatus(PlaylistStatus.SAVED);
		    	Intent intent = new Intent();
		    	intent.setAction(BROADCAST_PLAYLIST_SAVED);
		    	intent.addCategory(Intent.CATEGORY_DEFAULT);
		    	intent.putExtra(EXTRA_FILENAME, filename);
		    	broadcaster.sendBroadcast(intent);
		    	// Returning here is what keeps a successful save off the error path below. An
		    	// IOException falls through to it.
		    	return;
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus status) {
    	this.status = status;
    	// The preferences file name is ACTION_PREFIX without its trailing '.'. readStatus() builds
    	// the same name, so the two must stay identical.
    	SharedPreferences prefs = 
    		getSharedPreferences(ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1), Context.MODE_PRIVATE);
    	if (prefs != null) {
    	    SharedPreferences.Editor editor = prefs.edit();
    	    if (editor != null) {
    	    	// commit() writes synchronously, so readStatus() from any component sees the new
    	    	// value as soon as this returns.
    	    	editor.putString("STATUS", status.name());
    	    	editor.commit();
    	    }
    	}
    }
	
	private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
    	intent.setAction(BROADCAST_ERROR);
    	intent.addCategory(Intent.CATEGORY_DEFAULT);
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	broadcaster.sendBroadcast(intent);
	}
	
	// Returns the current playlist
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    // The status of this manager is stored in the shared playlist manager preferences.
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences prefs = 
    		context.getSharedPreferences(
    			ACTION_PREFIX.substring(0,ACTION_PREFIX.length()-1),
    			Context.MODE_PRIVATE);
    	// With no stored key the result is UNKNOWN. A stored name that is not a PlaylistStatus
    	// constant makes valueOf() throw IllegalArgumentException.
    	if (prefs != null && prefs.contains("STATUS")) {
    		status = PlaylistStatus.valueOf(prefs.getString(
    			"STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	return status;
    }
    
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus st = readStatus(context);
    	// EXPANDING counts as loading here, and isSaving() also counts it, because an expansion
    	// may be followed by a save.
    	return (st == PlaylistStatus.LOADING || st == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return (readStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus st = readStatus(context);
    	return (st == PlaylistStatus.SAVING || st == PlaylistStatus.EXPANDING);
    }
    
	@Override
    public void onCreate() {
		super.onCreate();
        // Every broadcast in this class goes through this instance, so it must exist before any
        // intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
	
    @Override
	public void onDestroy() {
		// Cancel operation that might be running now when service is being stopped.
		if (status != PlaylistStatus.SAVING && playlistStore != null && 
			(playlistStore.isPending() || playlistStore.isRunning())) {
    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
     	super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {    	
        if (intent != null) {
            final String action = intent.getAction();  
            
            // Do the loading of the playlist from the given filename. 
            // Then put the result from this service in a static variable and 
            // broadcast the result.
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            		
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to one day.
                // createLoadIntent() always passes 0, which skips the age check.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);

                // First handle if filename not set
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
                    // Load the playlist, then check whether the operation was cancelled meanwhile.
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    
                    // Cancellation can show up in three places: the flag set by onStartCommand(),
                    // the loader state, or the expander.
                    if (!cancelled && 
                    		!(playlistStore != null && playlistStore.isCancelled()) && 
                    		!(playlistExpander != null && playlistExpander.isCancelled())) {
                        if (playlist != null) {
                        	if (playlist != null) {
                        		Intent responseIntent = new Intent();
                        		responseIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                        	
                        		// currentPlaylist changes only after a load that succeeded and was
                        		// not cancelled.
                        		currentPlaylist = playlist;
	                        	
                        		responseIntent.putExtra(EXTRA_FILENAME, filename);
                        		responseIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
	                        	
	                        	broadcaster.sendBroadcast(responseIntent);
                        	}
                        } else {
                        	Intent responseIntent = new Intent();	                        	
                        	responseIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        	responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        	// The status carried here is whatever loadPlaylist() left: STALE,
                        	// NOT_FOUND or ERROR_LOADING.
                        	responseIntent.putExtra(EXTRA_STATUS, status.name());
                        	responseIntent.putExtra(EXTRA_FILENAME, filename);
                        	broadcaster.sendBroadcast(responseIntent);
                        }
                    } else {
                        // The load operation was cancelled in the meantime.
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                    	broadcastError(filename, null);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	
            	// Taking a snapshot of the static field keeps the expansion on one playlist even
            	// if currentPlaylist is replaced meanwhile.
            	Playlist toBeExpandedPlaylist = currentPlaylist;
            	
            	if (toBeExpandedPlaylist != null) {
	            	String playlistId = toBeExpandedPlaylist.id;
	            	
	            	// All four resource ids must be supplied. 0 is not a valid resource id, and
	            	// getStringArray() throws Resources.NotFoundException for it.
	            	final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	            	final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	            	final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	            	final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	
	                // Get filename
	                final String filename = intent.getStringExtra(EXTRA_FILENAME);
	                // A null filename still passes this test. savePlaylist() then rejects it with
	                // ERROR_SAVING.
	                final boolean saveAfterExpanding = 
	            		!"".equals(filename) && 
	            		intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
	            	
	                Playlist expandedPlaylist = null;
	                // Once a cancel has arrived, this service instance refuses to expand.
	                if (cancelled) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                	broadcastError(null, playlistId);
	                	return;
	                } else {
	            		if (toBeExpandedPlaylist != null) {
	            			// currentPlaylist is set below!
	            			
	            			Resources res = getResources();
	    					if (res != null) {
	    						playlistExpander = 
	    							new Playlist.PlaylistExpander(
	    								toBeExpandedPlaylist.id, 
	    								toBeExpandedPlaylist.name); 
	    						if (playlistExpander != null) {
			    					String[] filesList = res.getStringArray(filesId);
	
			    					String[] titlesList = res.getStringArray(titlesId);
			    					String[] descriptionsList = res.getStringArray(descriptionsId); 
			    					String[] trackTypesList = res.getStringArray(trackTypesId);
	
					    			// The expander constructor takes only the id and name, so the
					    			// remaining metadata is copied over by hand.
					    			playlistExpander.description = toBeExpandedPlaylist.description;
					    			playlistExpander.author = toBeExpandedPlaylist.author;
					    			playlistExpander.category = toBeExpandedPlaylist.category;
					    			playlistExpander.version = toBeExpandedPlaylist.version;
					    			
					    			expandedPlaylist = playlistExpander.addTracks(filesList, titlesList, 
					    				descriptionsList, trackTypesList).build();
	    						}
	    					}
	            		}
	                }
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                		// Expansion was cancelled meanwhile: no playlist is returned.
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    	broadcastError(null, playlistId);
                    }
                	else if (expandedPlaylist != null) {
                    	setStatus(PlaylistStatus.EXPANDED);
                    	
                    	// AudioService receives the playlist as it was before expansion.
                    	// currentPlaylist is replaced by the expanded one just below.
                    	AudioService.onPlaylistExpanded(toBeExpandedPlaylist);
	                	
                    	if (expandedPlaylist != null) {
                    		Intent responseIntent = new Intent();
                    		responseIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    		responseIntent.addCategory(Intent.CATEGORY_DEFAULT);
	                		
                    		// currentPlaylist is set before the broadcast, so receivers calling
                    		// getCurrentPlaylist() get the expanded playlist.
                    		currentPlaylist = expandedPlaylist;
	                		
                    		responseIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);                    	
                    		broadcaster.sendBroadcast(responseIntent);
                    	}
                    	
                    	// The save runs after the EXPANDED broadcast, so receivers get SAVED or
                    	// ERROR_SAVING as a separate, later broadcast.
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
            	setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// This saves whatever currentPlaylist holds when the intent is handled, not when
            	// it was sent.
            	savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// The actual working code is in onStartCommand()
            }
        } // intent != null
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand() runs on the main thread before the intent is queued. That lets a cancel
		// reach work already running on the worker thread.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
	        cancelled = true;
	        if (playlistStore != null) {
	    		playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
	        if (playlistExpander != null) {
	        	playlistExpander.cancel();
	        }
			// Stopping the service also discards intents still queued behind the running one, and
			// it leads to onDestroy().
			stopSelf();
		}
		// The CANCEL intent is still queued here, which is why onHandleIntent() must accept it and
		// do nothing.
		return super.onStartCommand(intent, flags, startId);
    }
 
}
