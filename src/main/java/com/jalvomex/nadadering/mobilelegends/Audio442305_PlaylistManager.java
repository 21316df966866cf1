/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. Every step records a PlaylistStatus
 * in the volatile status field and also in private shared preferences, so the static helpers such
 * as isLoading can read progress from any ContextWrapper. A successful load or expand stores its
 * result in the static currentPlaylist. Later expand and save intents read that playlist, so they
 * depend on an earlier load or setCurrentPlaylist. A cancel intent is caught in onStartCommand on
 * the main thread and flags the running loader or expander, and onHandleIntent checks those flags
 * once the work returns.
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

public class Audio442305_PlaylistManager extends IntentService {

	/**
	 * onHandleIntent matches these strings with equals, so the exact text is the contract with any
	 * code that builds intents for this service.
	 */
	private static final String		ACTION_PREFIX =
			"com.jalvomex.nadadering.mobilelegends.Audio442305.PlaylistManager.",

									ACTION_CANCEL =
									ACTION_PREFIX + "action.CANCEL",
									ACTION_EXPAND =
									ACTION_PREFIX + "action.EXPAND",
									ACTION_LOAD =
									ACTION_PREFIX + "action.LOAD",
									ACTION_SAVE =
									ACTION_PREFIX + "action.SAVE";

	/**
	 * Sent only through LocalBroadcastManager, so only receivers in this process that register for
	 * these actions see them; every broadcast also carries CATEGORY_DEFAULT.
	 */
	private static final String		BROADCAST_ERROR =
									ACTION_PREFIX +
									"broadcast.ERROR",
									BROADCAST_PLAYLIST_EXPANDED =
									ACTION_PREFIX +
									"broadcast.PLAYLIST_EXPANDED",
									BROADCAST_PLAYLIST_LOADED =
									ACTION_PREFIX +
									"broadcast.PLAYLIST_LOADED",
									BROADCAST_PLAYLIST_NOT_LOADED =
									ACTION_PREFIX +
									"broadcast.PLAYLIST_NOT_LOADED",
									BROADCAST_PLAYLIST_SAVED =
									ACTION_PREFIX +
									"broadcast.PLAYLIST_SAVED";

	/**
	 * Extra keys use their own prefix, which differs from ACTION_PREFIX, so senders and receivers
	 * must use these constants rather than the action prefix.
	 */
	private static final String		EXTRA_PREFIX =
									"com.jalvomex.nadadering.mobilelegends." +
									"PlaylistManager.extra.";

	private static final String		EXTRA_DESCRIPTIONS_RES_ID =
				EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String		EXTRA_FILENAME =
				EXTRA_PREFIX + "FILENAME";

	private static final String        EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "FILES_RES_ID";

	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; when the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String        EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	private static String              EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String        EXTRA_SAVE_AFTER_EXPANDING =
												EXTRA_PREFIX +
												"SAVE_AFTER_EXPANDING";
	private static final String        EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String		EXTRA_TITLES_RES_ID = EXTRA_PREFIX +
                                                                "TITLES_RES_ID";
	private static final String		EXTRA_TRACK_TYPES_RES_ID =
				EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * setStatus writes the status name under KEY_STATUS in this preferences file, and getStatus
	 * reads it back from there.
	 */
	private static final String		PREFS_NAME =
				"com.jalvomex.nadadering.mobilelegends.Audio442305.PlaylistManager";
	private static final String		KEY_STATUS = "STATUS";

	public Audio442305_PlaylistManager(){
		// IntentService uses this name for its worker thread.
		super( Audio442305_PlaylistManager.class.getSimpleName() );
	}

	/* =================================================================== */

	static Intent createLoadIntent(Context context, String filename){
		// The intent names this class explicitly and sets a max age of 0, so the load accepts a
		// file of any age.
		Intent intent = new Intent( ACTION_LOAD, null,
									context, Audio442305_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename);
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, (long)0 );
		return intent;
	}

	/**
	 * Only onStartCommand sets this, on the main thread, and the worker thread reads it, hence
	 * volatile; nothing in this class clears it, so later LOAD intents handled by the same
	 * instance report CANCELLED_LOADING.
	 */
	private volatile boolean                 cancelled;
	/**
	 * Hold the most recent job's worker so that onStartCommand and onDestroy can cancel it;
	 * loadPlaylist and savePlaylist both reassign storage.
	 */
	private volatile Playlist.PlaylistExpander   expander;
	private volatile Playlist.PlaylistLoader     storage;
	/**
	 * Mirrors the last value passed to setStatus; broadcastError and the NOT_LOADED broadcast read
	 * it as their status extra.
	 */
	private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives any one service instance between intents and is shared by all of
	 * them.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;

	/**
	 * Opens the file and builds the playlist only if the load was not cancelled, did not fail and
	 * is not too old. It returns null on every other path, with the status saying why; a cancel
	 * leaves LOADING, for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis){
		Playlist playlist = null;
		storage = new Playlist.PlaylistLoader();
		if(storage == null)
			return playlist;
		try{
			final long started = System.currentTimeMillis() ;
			storage.open(this, filename);
			if (storage.isCancelled())
				return playlist;
			if (storage.hasFailed()) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// The age is measured from the load's start time, so time spent in open is not
			// counted. Example: maxAge 86400000, started 100000000 and timestamp 10000000 give an
			// age of 90000000, which is over the limit, so the status is STALE. A timestamp later
			// than started gives a negative age, which is also STALE.
			final long lastModified = started - storage.timestamp;
			if( (maxAgeMillis > 0) &&
				( lastModified < 0 || lastModified > maxAgeMillis ) ) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = storage.build(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService hears about the playlist here, before onHandleIntent sends the LOADED
			// broadcast.
			AudioService.onPlaylistLoaded(playlist);
		} catch( FileNotFoundException e ){
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch( IOException e ){
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/* =================================================================== */

	/**
	 * Get the <code>PlaylistStatus</code> stored in the shared preferences.
	 * 
	 * @param context the calling <code>Context</code> or
     *                <code>ContextWrapper</code>
	 * @return the stored status, or <code>UNKNOWN</code> if none is stored
	 */
	static PlaylistStatus getStatus(ContextWrapper context){
        // valueOf throws IllegalArgumentException for a string that is not a constant name;
        // setStatus only ever writes name(), so the round trip holds.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences extras = context.getSharedPreferences( PREFS_NAME,
		                                                        MODE_PRIVATE );
		if( extras != null && extras.contains( KEY_STATUS ) )
			status =
				PlaylistStatus.valueOf(
					extras.getString(
						KEY_STATUS, status.name() ) );
		return status;
	}

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Replaces the playlist that ACTION_EXPAND and ACTION_SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio442305_PlaylistManager.currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper context){
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}

	/**
	 * EXPANDING makes both isLoading and isSaving return true, while isExpanding checks for
	 * EXPANDING alone.
	 */
	static boolean isLoading(ContextWrapper context){
        PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context){
        PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
	}

	/* =================================================================== */

	@Override
	public void onCreate(){
		super.onCreate();
		// Must be set before onHandleIntent runs, because every result path sends through it.
		broadcaster = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy(){
		// A running save is not flagged as cancelled here, since status is then SAVING, so only
		// loads are cut short; a pending or running expander is cancelled in every case.
		if( status != PlaylistStatus.SAVING && storage != null &&
            (storage.isPending() || storage.isRunning() ) ) {
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if( expander != null && (expander.isPending() || expander.isRunning()) )
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent){
		// A null intent is ignored and the status is left unchanged.
		if(intent == null)
			return;
		String action = intent.getAction();
        if( ACTION_LOAD.equals( action ) ){
            // LOADING is stored first, so isLoading reports true for the whole load.
            setStatus( PlaylistStatus.LOADING );
            String filename = intent.getStringExtra( EXTRA_FILENAME );
            // Maximum age in milliseconds; defaults to one day.
            long maxAge = intent.getLongExtra
                    (EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename gives ERROR_LOADING; the error broadcast leaves out the
            // filename extra when it is null.
            if(filename == null || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename , maxAge);
            // Cancellation is checked before the result, so a cancelled load reports
            // CANCELLED_LOADING even if a playlist was built. An expander cancelled during an
            // earlier expand also matches this test.
            if( cancelled ||
               ( storage != null && storage.isCancelled() ) ||
               ( expander != null && expander.isCancelled() ) ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if(playlist != null){
                if( playlist != null ){
                    Intent broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_LOADED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // currentPlaylist is set before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new playlist.
                    currentPlaylist = playlist;
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcast.putExtra( EXTRA_PLAYLIST_ID,
                                        playlist.id );
                    broadcaster.sendBroadcast(broadcast);
                }
                return;
            } else {
                Intent broadcast = new Intent();
                broadcast.setAction( BROADCAST_PLAYLIST_NOT_LOADED );
                broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                // Carries whatever status loadPlaylist left, such as NOT_FOUND, STALE or
                // ERROR_LOADING.
                broadcast.putExtra( EXTRA_STATUS, status.name() );
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(broadcast);
            }
            return;
        } else if( ACTION_EXPAND.equals( action ) ){
            setStatus( PlaylistStatus.EXPANDING );
            // Works on whichever playlist the last load, expand or setCurrentPlaylist left; if
            // there is none, the result is ERROR_EXPANDING with no filename or id extras.
            Playlist original = Audio442305_PlaylistManager.currentPlaylist;
			String  originalPlaylistId = null,
					filename = null;
			int filesResId = 0,
                titlesResId = 0,
                descriptionsResId = 0,
                trackTypesResId = 0;
			boolean saveAfterExpanding = false;
			if( original == null ) {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( filename, originalPlaylistId );
				return;
			} else {
				originalPlaylistId = original.id;
				// All four resource ids must be supplied: a missing one reads as 0, which is not a
				// valid resource id, and getStringArray then throws.
				filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
				titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
				descriptionsResId =
					intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
				trackTypesResId =
					intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				filename = intent.getStringExtra( EXTRA_FILENAME );
				// A save needs the flag set and a filename that is not empty; a null filename
				// passes this test and then gives ERROR_SAVING in savePlaylist.
				saveAfterExpanding = !"".equals( filename ) &&
                        intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
                                                false );
			}
            Playlist expanded = null;
			if( cancelled ) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, original.id);
				return;
			} else if( original == null )
				; // Already handled above.
            else {
                Resources resources = getResources();
                if(resources != null) {

                    expander =
                            new Playlist.PlaylistExpander( original.id, original.name );
                    if( expander != null ) {
                        String[] files = resources.getStringArray( filesResId );
                        String[] titles = resources.getStringArray( titlesResId );
                        String[] descriptions =
                                resources.getStringArray( descriptionsResId );
                        String[] trackTypes =
                                resources.getStringArray( trackTypesResId );
                		/* Copy the original playlist's properties. */
                        expander.description = original.description;
                        expander.author = original.author;
                        expander.category = original.category;
                        expander.version = original.version;
                        expanded = expander.addTracks( files, titles, descriptions,
                                               trackTypes ).build();
                    }
                }
            }
			// As with loading, a cancel outranks any result that was built.
			if( expander != null && expander.isCancelled() ) {
				setStatus( PlaylistStatus.CANCELLED_EXPANDING );
				broadcastError( null, originalPlaylistId );
				return;
			} else if( expanded != null ) {
				setStatus( PlaylistStatus.EXPANDED );
				AudioService.onPlaylistExpanded( original );
				if( expanded != null ) {
					Intent broadcast = new Intent();
                    broadcast.setAction( BROADCAST_PLAYLIST_EXPANDED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    // Replaced before the broadcast and before the optional save, so a later SAVE
                    // intent writes the expanded playlist.
                    currentPlaylist = expanded;
					broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                       expanded.id);
					broadcaster.sendBroadcast(broadcast);
				}
				// The save runs on the same worker thread, so the status moves from EXPANDED to
				// SAVING and then to SAVED or ERROR_SAVING, and a second broadcast follows.
				if( saveAfterExpanding )
					savePlaylist(expanded, filename);
			} else {
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, originalPlaylistId );
			}
            return;
        } else if( ACTION_SAVE.equals( action ) ){
            // Saves currentPlaylist; if nothing was loaded, savePlaylist reports ERROR_SAVING.
            setStatus( PlaylistStatus.SAVING );
            savePlaylist( currentPlaylist,
                          intent.getStringExtra( EXTRA_FILENAME ) );
            return;
        }
		/* Cancel requests are handled in onStartCommand(). */
		ACTION_CANCEL.equals( action );
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId){
		// Runs on the main thread while onHandleIntent may be busy, so a cancel acts at once
		// instead of waiting in the queue. stopSelf() asks the whole service to stop, and the
		// intent is still passed to super, which queues it.
		if( intent != null &&
				ACTION_CANCEL.equals( intent.getAction() ) ){
			cancelled = true;
            if( storage != null )
				storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if( expander != null )
				expander.cancel();
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

	/* =================================================================== */

	private void savePlaylist(Playlist playlist, String filename){
        // A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast.
        if( playlist == null ||
                filename == null || "".equals( filename ) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // storage now points at this save, so a cancel from onStartCommand reaches it, while
        // onDestroy leaves it alone because status is SAVING.
        storage = new Playlist.PlaylistLoader(playlist);
        if(storage == null){
            return;
        }
        try {
            storage.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcast = new Intent();
            broadcast.setAction( BROADCAST_PLAYLIST_SAVED );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcaster.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
	}

	/**
	 * The field is updated first and commit writes synchronously on the worker thread, so
	 * getStatus elsewhere sees the new value before the next step runs.
	 */
	private void setStatus(PlaylistStatus status){
		this.status = status;
		SharedPreferences extras = getSharedPreferences( PREFS_NAME,
		                                                 MODE_PRIVATE );
		if( extras != null ) {
			SharedPreferences.Editor editor = extras.edit();
			if( editor != null ) {
				editor.putString( KEY_STATUS,
				                  status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Every failure kind shares this one action, so receivers tell failures apart by EXTRA_STATUS;
	 * the filename and id extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId){
		Intent broadcast = new Intent();
		broadcast.setAction( BROADCAST_ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		broadcast.putExtra( EXTRA_STATUS, status.name() );
		if( filename != null ) {
            broadcast.putExtra(EXTRA_FILENAME , filename);
        }
		if( playlistId != null ) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
		broadcaster.sendBroadcast( broadcast );
	}

    static Playlist getCurrentPlaylist() {
        return Audio442305_PlaylistManager.currentPlaylist;
    }
}
