/*
 * Loads a playlist from a file, expands the loaded playlist with tracks taken from string-array
 * resources, and saves it back, one queued intent at a time on the IntentService worker thread.
 * Results go out as local broadcasts. The static loadedPlaylist is the shared state: LOAD and
 * EXPAND replace it, and EXPAND and SAVE read it. Every status change is also written to
 * SharedPreferences, so the static getStatus helpers can read progress without a service instance.
 * CANCEL is acted on in onStartCommand on the main thread, so it can reach a load or expand that
 * is already running.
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

public class Audio442227_PlaylistManager extends IntentService {

	public static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442227.PlaylistManager.";
	public static final String ACTION_LOAD   = ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String BCAST_PLAYLIST_LOADED       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	public static final String BCAST_PLAYLIST_NOT_LOADED   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String BCAST_PLAYLIST_EXPANDED     = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	public static final String BCAST_PLAYLIST_SAVED        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	public static final String BCAST_ERROR                 = ACTION_PREFIX + "broadcast.ERROR";
	
	public static final String EXTRA_NAME_PREFIX                       = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.";
    public static final String EXTRA_FILES_RES_ID                      = EXTRA_NAME_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID                     = EXTRA_NAME_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID               = EXTRA_NAME_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID                = EXTRA_NAME_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME                          = EXTRA_NAME_PREFIX + "FILENAME";
	public static final String EXTRA_SAVE_AFTER_EXPANDING              = EXTRA_NAME_PREFIX + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_PLAYLIST_ID                       = EXTRA_NAME_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_STATUS                            = EXTRA_NAME_PREFIX + "STATUS";
	public static final String EXTRA_MAX_AGE_MILLISECS                 = EXTRA_NAME_PREFIX + "MAX_AGE_MILLISECS";
	
	/**
	 * Static, so it outlives each service instance; LOAD, EXPAND and setLoadedPlaylist write it,
	 * and EXPAND, SAVE and getLoadedPlaylist read it.
	 */
	private static Playlist loadedPlaylist;
	
    /**
     * Volatile because onStartCommand and onDestroy read these on the main thread while
     * onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
    /**
     * broadcastError copies this value into EXTRA_STATUS, so setStatus must be called before
     * broadcastError.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared, so any later LOAD or EXPAND in the
	 * same instance also reports cancelled.
	 */
	private volatile boolean cancelled;

	
	public Audio442227_PlaylistManager() {
		// The simple class name becomes the name of the IntentService worker thread.
		super( Audio442227_PlaylistManager.class.getSimpleName() );
	}

	
	/**
	 * onHandleIntent uses a one-day limit only when the age extra is absent, so passing 0L here
	 * always skips the staleness check.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio442227_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
        // 0: no age limit.
        intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0L );
		return intent;
	}
	
	
	/**
	 * Returns null when cancelled, failed, missing or stale. Status becomes FRESH, STALE,
	 * NOT_FOUND or ERROR_LOADING (also on a loader error); on cancel it keeps the caller's value.
	 */
	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
		Playlist playlist = null;
		
		this.playlistStore = new Playlist.PlaylistLoader();
		if(playlistStore != null) {
			try {
                // Taken before open() so the age is measured from when loading began, not from
                // when the read ended.
                long loadStartTime = System.currentTimeMillis();
				playlistStore.open     (this, playlistFilename);
				// If the loader was cancelled during open(), no status is set here; onHandleIntent
				// then sees isCancelled() and reports CANCELLED_LOADING.
				if( !playlistStore.isCancelled()) {
					if( !playlistStore.hasFailed() ) {
                        long ageMillisecs = loadStartTime - playlistStore.timestamp;
                        // Example: start 1,000,000 and timestamp 900,000 give age 100,000, which a
                        // one-day limit accepts; a timestamp later than the start gives a negative
                        // age, which is rejected unless the limit is 0 or less.
                        boolean ageAccept = maxAgeMillisecs <= 0L  ||
                                            ageMillisecs >= 0L     &&
                                            ageMillisecs <= maxAgeMillisecs;
                        if( ageAccept ) {
                            playlist = playlistStore.build        (this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is told before this method returns; the static
                            // loadedPlaylist is only assigned afterwards, in onHandleIntent.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else {
                            setStatus(PlaylistStatus.STALE);
                        }
					}
					else {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
			}
            catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
            catch(IOException e) {
			    e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }
		return playlist;
	}
	
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // The preferences name is ACTION_PREFIX without its trailing dot, and it must match the
        // name used in setStatus or the stored status will not be found.
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences( ACTION_PREFIX.subSequence( 0, ACTION_PREFIX.length()-1).toString(),
				                                                                   Context.MODE_PRIVATE );
        if(sharedPreferences != null) {
            // A missing key gives UNKNOWN; a stored string that is not an enum constant name makes
            // valueOf throw IllegalArgumentException.
            if( sharedPreferences.contains( "STATUS" ) ) {
            	String statusString = sharedPreferences.getString( "STATUS", PlaylistStatus.UNKNOWN.name() );
		        status              = PlaylistStatus.valueOf( statusString );
            }
		}

		return status;
	}
	
	public static String getActionPrefix() { return ACTION_PREFIX; }
	
	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		// A null playlist, a null filename or an empty filename skips the save and leads to
		// ERROR_SAVING with an error broadcast.
		if(playlist != null && playlistFilename != null  &&  !"".equals(playlistFilename) ) {
			setStatus( PlaylistStatus.SAVING );
			
			// Replaces playlistStore with a loader that wraps the playlist; onDestroy leaves it
			// alone while status is SAVING.
			this.playlistStore = new Playlist.PlaylistLoader(playlist);
			if(playlistStore != null) {
				try {
					playlistStore.save(this, playlistFilename);
					setStatus( PlaylistStatus.SAVED );

					Intent intent = new Intent();
					intent.setAction  ( BCAST_PLAYLIST_SAVED );
					intent.addCategory( Intent.CATEGORY_DEFAULT );
					intent.putExtra   ( EXTRA_FILENAME, playlistFilename );
					// The filename is sent back so receivers can match the result to the file they
					// asked for.
					broadcastManager.sendBroadcast( intent );
				}
	    		catch(IOException e) {
				    e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError(playlistFilename, null);
				}
			}
		}
		else {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError(playlistFilename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field serves this instance; the preferences copy below serves the static getStatus
		// readers.
		this.status = status;
		
		SharedPreferences sharedPreferences = getSharedPreferences( ACTION_PREFIX.subSequence( 0, ACTION_PREFIX.length()-1).toString(),
				                                                    Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString( "STATUS", status.name() );
				// commit() writes synchronously, so the new status is readable through getStatus
				// as soon as this returns.
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String playlistFilename, String playlistId) {
		// The filename and id extras are added only when non-null, so receivers must allow for
		// either being absent.
		Intent intent = new Intent();
		intent.setAction  ( BCAST_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra   ( EXTRA_STATUS, status.name() );
		if(playlistFilename != null)
			intent.putExtra( EXTRA_FILENAME, playlistFilename );
		if(playlistId != null)
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		broadcastManager.sendBroadcast( intent );
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Every broadcast depends on this; onCreate runs before any onHandleIntent call, so it is
		// set in time.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {

		// Cancel any unfinished loading or expanding.

		if( status != PlaylistStatus.SAVING                                   &&
		    playlistStore != null                                             && 
		    (playlistStore.isPending() || playlistStore.isRunning()) ) {

		    // A store that is saving is excluded so that a save is not cut off; only a pending or
		    // running load is marked cancelled.
		    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

	    if( playlistExpander != null                                      &&
		    (playlistExpander.isPending() || playlistExpander.isRunning()) ) {

	    	playlistExpander.cancel();
	    }
	    
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		if(intent != null) {
			// Each action records its in-progress status first, so the static isLoadingOrExpanding
			// and isSavingOrExpanding helpers see it while the work runs.
			final String action = intent.getAction();
			
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
				// Default maximum age: one day.
				final long   maxAgeMillisecs  = intent.getLongExtra  ( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS ); 
				
				if(playlistFilename != null  &&  !"".equals(playlistFilename) ) {
					// A null or empty filename skips loading and goes to ERROR_LOADING with an
					// error broadcast.
					final Playlist playlist = loadPlaylist(playlistFilename, maxAgeMillisecs);
					
					// Cancellation is checked before the result, so a playlist that finished
					// loading just before a cancel is discarded and not stored.
					if( cancelled                                                      ||
						(playlistStore    != null && playlistStore.isCancelled())      ||
					    (playlistExpander != null && playlistExpander.isCancelled()) ){
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
					 	broadcastError(playlistFilename, null);
					}
					else if(playlist != null) {
						if(playlist != null) {
							final Intent broadcast = new Intent();
							broadcast.setAction  ( BCAST_PLAYLIST_LOADED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // Assigned before the broadcast, so receivers that call
                            // getLoadedPlaylist get this playlist.
                            loadedPlaylist = playlist;
                            broadcast.putExtra( EXTRA_FILENAME,    playlistFilename );
							broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
							broadcastManager.sendBroadcast( broadcast );
						}
					}
					else {
						final Intent broadcast = new Intent();
						broadcast.setAction  ( BCAST_PLAYLIST_NOT_LOADED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// The status left by loadPlaylist (STALE, NOT_FOUND or ERROR_LOADING) lets
						// receivers tell a stale file from a missing or unreadable one.
						broadcast.putExtra   ( EXTRA_STATUS,   status.name() );
						broadcast.putExtra   ( EXTRA_FILENAME, playlistFilename );
						broadcastManager.sendBroadcast( broadcast );
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(playlistFilename, null);
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy, so the static field can be replaced later in this branch without
				// changing the source in use.
				final Playlist playlistSrc = loadedPlaylist;
				if(playlistSrc != null) {
					final String logPlaylistId = playlistSrc.id;
					
					// Missing resource ids default to 0, and getStringArray throws
					// Resources.NotFoundException for an id that does not resolve, so callers must
					// supply all four.
					final int     fileResID     = intent.getIntExtra    ( EXTRA_FILES_RES_ID,         0 );
					final int     titleResID    = intent.getIntExtra    ( EXTRA_TITLES_RES_ID,        0 );
					final int     descrResID    = intent.getIntExtra    ( EXTRA_DESCRIPTIONS_RES_ID,  0 );
					final int     trackTypesID  = intent.getIntExtra    ( EXTRA_TRACK_TYPES_RES_ID,   0 );
					final String  playlistFilename = intent.getStringExtra( EXTRA_FILENAME );
					// An empty filename turns saving off; a null filename leaves it to the extra,
					// and savePlaylist then reports ERROR_SAVING.
					final boolean saveAfter     = !"".equals(playlistFilename) &&
                                                   intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
					
					Playlist playlistExp;
					
					// A cancel that arrived before expansion started ends the intent here without
					// building anything.
					if( cancelled ) {
						playlistExp = null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					 	broadcastError(null, playlistSrc.id);
					 	return;
					}
					else if(playlistSrc != null) {
						final Resources appResources = getResources();
						if(appResources != null) {
							// The expander takes id and name from the source and then the other
							// metadata fields; addTracks receives the four arrays in matching
							// order before build().
							playlistExpander = new Playlist.PlaylistExpander(playlistSrc.id, playlistSrc.name);
							if(playlistExpander != null) {
							    String[] playlistFiles  = appResources.getStringArray(fileResID);
							    String[] titles         = appResources.getStringArray(titleResID);
							    String[] descriptions   = appResources.getStringArray(descrResID);
							    String[] trackTypes     = appResources.getStringArray(trackTypesID);
							    
							    playlistExpander.author      = playlistSrc.author;
							    playlistExpander.category    = playlistSrc.category;
							    playlistExpander.description = playlistSrc.description;
							    playlistExpander.version     = playlistSrc.version;
							    playlistExp = playlistExpander.addTracks(playlistFiles, titles, descriptions, trackTypes).build();
							}
                            else {
                                playlistExp = null;
                            }
						}
                        else {
						    playlistExp = null;
						}
					}
					else {
						playlistExp = null;
					}
					
					// Checked before the result, so an expansion cancelled while running is
					// reported as cancelled even if build() returned a playlist.
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						// Cancelled.
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					 	broadcastError(null, logPlaylistId);
					}
					else if(playlistExp != null) {
					    setStatus(PlaylistStatus.EXPANDED);
						
						AudioService.onPlaylistExpanded(playlistSrc);

                        if(playlistExp != null) {
							
							final Intent broadcast = new Intent();
							broadcast.setAction  ( BCAST_PLAYLIST_EXPANDED );
							broadcast.addCategory( Intent.CATEGORY_DEFAULT );
							// Replacing the shared playlist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = playlistExp;
							broadcast.putExtra   ( EXTRA_PLAYLIST_ID, playlistExp.id );
							broadcastManager.sendBroadcast( broadcast );
						}

						// Runs after the expanded broadcast, so receivers get EXPANDED before
						// SAVED or the save error.
						if(saveAfter) {
							savePlaylist(playlistExp, playlistFilename);
						}
					}
					else {
						// Error.
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
					 	broadcastError(null, logPlaylistId);
					}
					
				}
				else {
					// Error.
					
					setStatus(PlaylistStatus.ERROR_EXPANDING);
				 	broadcastError(null, null);
				}
			}
			else if( ACTION_SAVE.equals(action) ) {
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever loadedPlaylist holds at this moment; if it is null, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(loadedPlaylist, intent.getStringExtra( EXTRA_FILENAME ));
			}
			else if( ACTION_CANCEL.equals(action) ) {
				// Is handled in onStartCommand().
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if(intent != null) {

			final String action = intent.getAction();
			
			// onStartCommand runs on the main thread before the intent is queued, so this flag and
			// the cancel calls can reach work already running in onHandleIntent.
			if( ACTION_CANCEL.equals(action) ) {
				cancelled = true;
				if(playlistStore != null) {
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// onDestroy follows and cancels any loader or expander still pending or running.
				stopSelf();
			}
		}
		
		// The CANCEL intent is still passed on and queued, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
