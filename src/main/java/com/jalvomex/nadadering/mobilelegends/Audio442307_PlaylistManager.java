package com.jalvomex.nadadering.mobilelegends;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread and
 * reports each result as a local broadcast. Each status is also stored in shared preferences, so
 * the static queries can read it without a reference to the service.
 */
public class Audio442307_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager";
    /**
     * Actions and broadcasts use this prefix, but the extra keys are separate literals with a
     * different prefix, so receivers must use those exact strings.
     */
    public static String getPackagePrefix() {
		return PREFS_NAME + '.';
	}
    private static String ACTION_LOAD = getPackagePrefix() + "action.LOAD";
    private static String ACTION_EXPAND = getPackagePrefix() + "action.EXPAND";
    private static String ACTION_SAVE = getPackagePrefix() + "action.SAVE";
    private static String ACTION_CANCEL = getPackagePrefix() + "action.CANCEL";
    private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String BROADCAST_PLAYLIST_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPackagePrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getPackagePrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = getPackagePrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = getPackagePrefix() + "broadcast.ERROR";
    /**
     * Set on the main thread in onStartCommand and read on the worker thread. It is only ever set
     * to true, so once set, later load and expand requests to this instance report cancellation.
     */
    private volatile boolean cancelled;
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;
    // fields solely for broadcasting messages
    private LocalBroadcastManager broadcaster;
    // current status
    private volatile PlaylistStatus status 
        = PlaylistStatus.UNKNOWN;
    // currently loaded playlist
    private static Playlist currentPlaylist;
 
    public Audio442307_PlaylistManager() {
        super("Audio442307_PlaylistManager");
    }

    @Override
    public void onCreate() {
    	super.onCreate();

    	// Must be set here because every handler broadcasts, and onHandleIntent only runs after
    	// onCreate.
    	broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// if loading then stop immediately
    	if (status != PlaylistStatus.SAVING) {
            // Saves also run through the loader, so it is left alone while SAVING so that a write
            // is not cut short.
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // if expanding then stop immediately
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
    
    	super.onDestroy();
    }

    /**
     * Creates the intent that loads a playlist.
     *
     * @param context the context
     * @param filename the filename/url of the metadata
     * @return the intent for this service
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(
    			ACTION_LOAD,
    			null, context, Audio442307_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	// a max age of 0 disables the age check
    	// so the playlist is never deemed stale
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    	return intent;
    }

    /**
     * Gets the current playlist
     *
     * @return the current playlist.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    /**
     * Checks if the manager is expanding.
     *
     * @param context the context
     * @return true if expanding
     */
    static boolean isExpanding(ContextWrapper context) {
    	// Reads the persisted value rather than the instance field, so a status written before the
    	// process died is returned until the next setStatus.
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the manager is loading.
     *
     * @param context the context
     * @return true if loading or expanding
     */
    static boolean isLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	return status == PlaylistStatus.LOADING ||
    			status == PlaylistStatus.EXPANDING;
    }

    /**
     * Checks if the manager is saving 
     *
     * @param context the context
     * @return true if saving or expanding
     */
    static boolean isSaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPAND can end with a save, so expanding counts as saving.
    	return status == PlaylistStatus.SAVING ||
    			status == PlaylistStatus.EXPANDING;
    }

    /**
     * Gets the status of the manager.
     *
     * @param context the context
     * @return the status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
    	PlaylistStatus status = 
    			PlaylistStatus.UNKNOWN;
    	// see if there's a value saved in preferences
    	SharedPreferences prefs 
            = context.getSharedPreferences(PREFS_NAME, 
            		Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains("STATUS")) {
    		String statusString = prefs.getString("STATUS", 
            		PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant, for example after a constant is renamed.
            status = PlaylistStatus.valueOf(statusString);
        }
    	return status;
    }    

    /**
     * Static, so it is shared by every instance in the process and outlives the service; load and
     * expand both replace it.
     */
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
    	// A null playlist, or a null or empty filename, fails without touching the loader.
    	if (playlist == null || filename == null || "".equals(filename)) {
        	setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcast an error message
            broadcastError(filename, null);
        } else {
        	setStatus(PlaylistStatus.SAVING);

        	// Kept in the field so that onStartCommand and onDestroy can reach it.
        	loader = new PlaylistLoader(playlist);
        	
        	if (loader == null) {
        		return;
        	}
			try {
				loader.save(this, filename);
				// Status is stored before the broadcast, so receivers that call getStatus see
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				// broadcast the saved playlist
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(intent);
    			return;
			} catch (IOException e) {
				// Only the success path returns early; an IOException falls through to the error
				// report below.
				e.printStackTrace();
			}
        	setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcast an error message
            broadcastError(filename, null);
    	}
    }

	private void setStatus(PlaylistStatus status) {
		// save the status in this class
		this.status = status;
		// save the status in preferences
		SharedPreferences prefs 
        	= getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit blocks until the value is written, so the status is stored before any
				// broadcast that follows.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the current status, so callers must call setStatus before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// if cancelling
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		// set the cancellation flag
    		cancelled = true;
    		// if loading then stop immediately
            if (loader != null) {
        		loader.state = PlaylistLoader.LoaderState.CANCELLED;
            }
    		// if expanding then stop immediately
            if (expander != null) {
            	expander.cancel();
            }
            // cancel current service
            stopSelf();
    	}
		// The cancel intent still goes to super and is queued; onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent;
                // createLoadIntent always passes 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename never reaches loadPlaylist and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                	// load the playlist
                	Playlist playlist = 
                		loadPlaylist(filename, 
                				maxAgeMillisecs);
                	// if cancelled then return
                	if (cancelled || 
                			(loader != null) && loader.isCancelled() ||
                			(expander != null) && expander.isCancelled()) {
                    	// Cancellation is checked after loading and wins over a loaded playlist,
                    	// which is then dropped. A cancelled expander left from an earlier request
                    	// also counts.
                    	setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // broadcast an error message
                        broadcastError(filename, null);
                	} else if (playlist != null) {
                		// if playlist loaded
                		if (playlist != null) {
            				// broadcast the loaded playlist
            				Intent playlistIntent = new Intent();
            				playlistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
            				// save current playlist
            				setCurrentPlaylist(playlist);
            				// broadcast the playlist details
            				playlistIntent.putExtra(EXTRA_FILENAME, filename);
            				playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            				// broadcast it
            				broadcaster.sendBroadcast(playlistIntent);
                		}
                	} else {
                        // broadcast the status
                	    Intent statusIntent = new Intent();
                        statusIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason set in loadPlaylist: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        statusIntent.putExtra(EXTRA_STATUS, status.name());
                        statusIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(statusIntent);
                	}
                } else {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    // broadcast an error message
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	// Set before the playlist check, so isLoading and isSaving report true during the
            	// whole request.
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist unexpanded = getCurrentPlaylist();
            	if (unexpanded != null) {
	        		final String playlistId = unexpanded.id;
	        		boolean saveAfterExpanding = false;
	        		// resource ids of the arrays the playlist is expanded with
	        		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
	        		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
	        		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
	        		final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
	        		final String filename = intent.getStringExtra(EXTRA_FILENAME);
	        		// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
	        		if (!"".equals(filename) &&
	        				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
	        			saveAfterExpanding = true;
	        		}
	                Playlist expanded = null;
	                // if broadcast cancellation
	            	if (cancelled) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    // broadcast an error message
	                    broadcastError(null, unexpanded.id);
	                    return;
	            	} else if (unexpanded != null) {
	                	// get resources
		                final Resources resources = getResources();
		                if (resources != null) {
		                    // Kept in the field so that onStartCommand and onDestroy can cancel
		                    // it.
		                    expander = new PlaylistExpander(
		                    		unexpanded.id, unexpanded.name);
		                    if (expander != null) {
			                	// load resources
		                	    final String[] expandedDescriptions = resources.getStringArray(descriptionsResId);
		                	    final String[] expandedTitles = resources.getStringArray(titlesResId);
		                	    final String[] expandedTrackTypes = resources.getStringArray(trackTypesResId);
		                	    final String[] expandedFiles = resources.getStringArray(filesResId);
		                		// The expander is built from only the id and name, so the other
		                		// metadata is copied across by hand.
		                		expander.description = unexpanded.description;
		                		expander.author = unexpanded.author;
		                		expander.version = unexpanded.version;
		                		expander.category = unexpanded.category;
		                		// expand the current playlist
		                		expanded = expander.addTracks(expandedFiles, 
		                				expandedTitles, 
		                				expandedDescriptions, 
		                				expandedTrackTypes).build();
		                    }
	                	}
	                }
	            	// if expansions are being cancelled or an error occured
	            	if ((expander != null) && expander.isCancelled()) {
	                	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    // broadcast an error message
	                    broadcastError(null, playlistId);
	            	} else if (expanded != null) {
	        			setStatus(PlaylistStatus.EXPANDED);
	            		// AudioService receives the playlist as it was before expansion, not the
	            		// result.
	            		AudioService.onPlaylistExpanded(unexpanded);
	                    // if playlist expanded
	                    if (expanded != null) {
	        				// broadcast the expanded playlist
	        				Intent playlistIntent = new Intent();
	        				playlistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	        				playlistIntent.addCategory(Intent.CATEGORY_DEFAULT);
	        				// save current playlist
	        				setCurrentPlaylist(expanded);
	        				// broadcast the playlist details
	        				playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
	        				// broadcast it
	        				broadcaster.sendBroadcast(playlistIntent);
	        			}
	            		// save once the expansion has completed if requested
	    				if (saveAfterExpanding) {
	    					// Runs after the EXPANDED broadcast, so the status then moves on to
	    					// SAVING and then SAVED or ERROR_SAVING.
	    					savePlaylist(expanded, filename);
	    				}
	            	} else {
	                	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                    // broadcast an error message
	                    broadcastError(null, playlistId);
	            	}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast an error message
                    broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	Playlist playlist = getCurrentPlaylist();
            	final String filename = 
            			intent.getStringExtra(EXTRA_FILENAME);
            	// call savePlaylist method
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Returns null when the playlist is stale, missing, unreadable, cancelled or failed. All but a
	 * cancel change the status.
	 */
	private Playlist loadPlaylist(final String filename,
            final long maxAgeMillisecs) {
        Playlist playlist = null;
        // load the existing playlist
        loader = new PlaylistLoader();
        if (loader != null) {
			try {
				// Time is taken before loading, so the load duration does not add to the age.
				long now = System.currentTimeMillis();
	            loader.open(this, filename);
	            if (!loader.isCancelled() &&
	            	!loader.hasFailed()) {
		            // calculate the age of the playlist
		            long age = now - loader.timestamp;
		            // if max age specified and playlist older than specified max age
		            if (maxAgeMillisecs > 0L &&
		            		(age < 0L || 
		            		 age > maxAgeMillisecs)) {
		            	// Example: with a max of 86400000 and lastModified 25 hours before now,
		            	// the age is 90000000, which exceeds the max. A negative age, from a
		            	// modification time ahead of the clock, is also stale.
		            	setStatus(PlaylistStatus.STALE);
		            	return null;
		            } 
	                // convert loaded data to playlist
	                playlist = loader.build(this);
	                setStatus(PlaylistStatus.FRESH);
	                // Only a fresh load notifies AudioService.
	                AudioService.onPlaylistLoaded(playlist);
	                return playlist;
                }
	            if (loader.hasFailed()) {
	            	setStatus(PlaylistStatus.ERROR_LOADING);
	            }
	            return playlist;
			} catch (FileNotFoundException e) {
            	// This catch must stay ahead of IOException, because FileNotFoundException is a
            	// subclass of it.
            	setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
        return playlist;
    }

}
