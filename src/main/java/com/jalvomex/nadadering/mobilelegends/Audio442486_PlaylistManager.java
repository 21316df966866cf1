/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in the
 * status field and in shared preferences, so the static readStatus and is... helpers can query
 * progress without a service instance. LOAD opens a file with PlaylistLoader, checks its age,
 * hands the result to AudioService and stores it in the static currentPlaylist. EXPAND rebuilds
 * that current playlist with extra tracks from string-array resources through PlaylistExpander and
 * can then save it; SAVE writes the current playlist. CANCEL is handled on the main thread in
 * onStartCommand, which flags the running loader or expander so the worker reports cancellation
 * when its step returns.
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

import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistLoader;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio442486_PlaylistManager extends IntentService {

	/**
	 * Request actions that onHandleIntent dispatches on; each is the shared prefix plus a suffix,
	 * so senders must use these constants rather than literals.
	 */
	public static final String ACTION_LOAD				= getActionPrefix() + "action.LOAD";
	public static final String ACTION_EXPAND			= getActionPrefix() + "action.EXPAND";
	public static final String ACTION_SAVE				= getActionPrefix() + "action.SAVE";
	public static final String ACTION_CANCEL			= getActionPrefix() + "action.CANCEL";

	/**
	 * Outcome actions sent only through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered with that manager in this process get them.
	 */
	public static final String ACTION_PLAYLIST_LOADED	= getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public static final String ACTION_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	public static final String ACTION_PLAYLIST_EXPANDED	= getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public static final String ACTION_PLAYLIST_SAVED	= getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public static final String ACTION_ERROR				= getActionPrefix() + "broadcast.ERROR";

	public static final String EXTRA_FILENAME 				= "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 		= "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID 			= "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS					= "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
	public static final String EXTRA_FILES_RES_ID			= "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Mirrors the persisted status; volatile because onDestroy reads it on the main thread while
	 * the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	/**
	 * Set by a CANCEL intent and stays true for the rest of this instance's life, so any later
	 * LOAD or EXPAND it handles reports cancellation.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives service instances; LOAD and EXPAND replace it on success, while
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist = null;

	public Audio442486_PlaylistManager() {
		super( "Audio442486_PlaylistManager" );
	}

	/**
	 * Creates and returns an LOAD intent with filename set to the
	 * indicated value. Returned intent must be passed to startService().
	 *
	 * @param context {@link Context} to be used to create Intent.
	 * @param filename Filename to load from.
	 * @return Intent
	 */
	static Intent createLoadIntent( final Context context, final String filename ) {
		// The explicit component plus the LOAD action routes this intent to the LOAD branch of
		// onHandleIntent.
		Intent intent = new Intent( ACTION_LOAD, null, context, Audio442486_PlaylistManager.class );
		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );  // Interpret 0 as no max age restriction.
		return intent;
	}

	/**
	 * Returns null when the file is cancelled, failed, stale, missing or unreadable. If the loader
	 * reports cancelled, the status is left as LOADING; if it reports failed, it is ERROR_LOADING.
	 */
	private Playlist loadPlaylist( final String filename, final long maxAgeMillis ) {
		Playlist result = null;
		loader = new PlaylistLoader();
		if ( loader != null ) {
			try {
				// Age is measured from just before open(). Example: with maxAgeMillis 86400000 and
				// a timestamp 90000000 ms old, the age exceeds the limit, so the status becomes
				// STALE and null is returned.
				long loadTimeMillis = System.currentTimeMillis();
				loader.open( this, filename );
				if ( !loader.isCancelled() &&  !loader.hasFailed() ) {
					long fileAgeMillis = loadTimeMillis - loader.timestamp;
					// A maxAgeMillis of 0 or less skips the age check entirely, so any readable
					// file is built.
					if ( maxAgeMillis > 0
							&& ( fileAgeMillis < 0   // Future modification dates are invalid.
									|| fileAgeMillis > maxAgeMillis )) {
						result = null;
						updateStatus( PlaylistStatus.STALE );
					}
					else {
						// FRESH is recorded before AudioService receives the playlist, so a status
						// read from there already shows success.
						result = loader.build( this );
						updateStatus( PlaylistStatus.FRESH );
						// Pass the loaded playlist on to AudioService.
						AudioService.onPlaylistLoaded( result );
					}
				}
				else if ( !loader.isCancelled() ) {
					updateStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException e ) {
				updateStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e) {
				e.printStackTrace();
				result = null;
				updateStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return result;
	}

	/**
	 * Reads the name that updateStatus stores under the same file and key, and returns UNKNOWN if
	 * none was written; valueOf throws IllegalArgumentException if the stored text is not an enum
	 * constant name.
	 */
	static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Must match the name used in updateStatus, or readers would open a different preferences
		// file.
		final String prefsName = "com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager";
		SharedPreferences settings = contextWrapper.getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		final String statusName = "STATUS";
		if (( settings != null ) && settings.contains( statusName )) {
			result = PlaylistStatus.valueOf( settings.getString( statusName, PlaylistStatus.UNKNOWN.name() ));
		}
		return result;
	}

	/**
	 * The static action constants call this during class initialisation, so changing it changes
	 * every action string at once.
	 */
	public static String getActionPrefix() {
		return "com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager.";
	}

	static void setCurrentPlaylist( Playlist playlist ) {
		Audio442486_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING and an error
	 * broadcast; an IOException from save does the same after printing its trace.
	 */
	private void savePlaylist( Playlist playlist, final String filename ) {
		boolean success = false;
		if (( playlist != null ) &&  ( filename != null ) && !"".equals( filename )) {
			updateStatus( PlaylistStatus.SAVING );
			// Replaces the shared loader field, and onDestroy leaves a loader alone while the
			// status is SAVING so the write is not cut short.
			loader = new PlaylistLoader( playlist );
			if ( loader == null ) {
				return;
			}
			try {
				loader.save( this, filename );
				success = true;
			}
			catch ( IOException e ) {
				e.printStackTrace();
			}
		}
		if ( success ) {
			updateStatus( PlaylistStatus.SAVED );
			Intent intent = new Intent();
			intent.setAction( ACTION_PLAYLIST_SAVED );
			intent.addCategory( Intent.CATEGORY_DEFAULT );
			intent.putExtra( EXTRA_FILENAME, filename );
			broadcastManager.sendBroadcast( intent );
		}
		else {
			updateStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	/**
	 * Written by EXPAND on the worker thread and read on the main thread by onStartCommand and
	 * onDestroy to cancel it, which is why it is volatile.
	 */
	private volatile PlaylistExpander expander;

	/**
	 * Keeps the in-memory and persisted status in step; commit() writes synchronously, so
	 * readStatus called right after returns the new value.
	 */
	private void updateStatus( PlaylistStatus status ) {
		this.status = status;
		final String prefsName = "com.jalvomex.nadadering.mobilelegends.Audio442486.PlaylistManager";
		SharedPreferences settings = getSharedPreferences( prefsName, Context.MODE_PRIVATE );
		if ( settings != null ) {
			final SharedPreferences.Editor editor = settings.edit();
			if ( editor != null ) {
				editor.putString( "STATUS", status.name() );
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field as EXTRA_STATUS, so callers must set the failing status
	 * first; filename and playlist id are added only when non-null.
	 */
	private void broadcastError( String filename, String playlistId ) {
		Intent intent = new Intent();
		intent.setAction( ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status rather than a live service, so they work from any
	 * component, and a value stays until the next updateStatus.
	 */
	static boolean isExpanding( final ContextWrapper context ) {
		boolean result = false;
		PlaylistStatus status = readStatus( context );
		if ( status == PlaylistStatus.EXPANDING ) {
			result = true;
		}
		return result;
	}

	static boolean isLoadingOrExpanding( final ContextWrapper context ) {
		boolean result = false;
		PlaylistStatus status = readStatus( context );
		if (( status == PlaylistStatus.LOADING )
				|| ( status == PlaylistStatus.EXPANDING )) {
			result = true;
		}
		return result;
	}

	static boolean isSavingOrExpanding( final ContextWrapper context ) {
		boolean result = false;
		PlaylistStatus status = readStatus( context );
		if (( status == PlaylistStatus.SAVING )
				|| ( status == PlaylistStatus.EXPANDING )) {
			result = true;
		}
		return result;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every result and error path sends through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy() {
		if ( status != PlaylistStatus.SAVING  // Try not to interrupt saving to local storage.
				&& ( loader != null ) && ( loader.isPending() || loader.isRunning())) {
			loader.state = LoaderState.CANCELLED;
		}
		if (( expander != null ) && ( expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent( Intent intent ) {
		if ( intent != null ) {
			final String action = intent.getAction();
			if ( ACTION_LOAD.equals( action )) {
				updateStatus( PlaylistStatus.LOADING );

				final String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The default is one day; createLoadIntent() passes 0 to turn the age
				// check off.
				long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				Playlist result = null;
				// A missing or empty filename fails before any loader is created.
				if (( filename != null ) && !"".equals( filename )) {
					result = loadPlaylist( filename, maxAgeMillis );
				}
				else {
					updateStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );								
					return;
				}

				// If loading was cancelled, broadcast error and return.
				if ( cancelled
						|| (( loader != null ) && loader.isCancelled()
							|| (( expander != null ) && expander.isCancelled() ))) {
					updateStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else {
					// If playlist wasn't loaded successfully, broadcast that.
					if ( result == null ) {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
						intentBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Carries the status that loadPlaylist recorded, such as STALE or
						// NOT_FOUND, so receivers can tell why nothing loaded.
						intentBroadcast.putExtra( EXTRA_STATUS, status.name() );
						intentBroadcast.putExtra( EXTRA_FILENAME, filename );
						broadcastManager.sendBroadcast( intentBroadcast );
					}
					else {
						Intent intentBroadcast = new Intent();
						intentBroadcast.setAction( ACTION_PLAYLIST_LOADED );
						intentBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
						// Replaced before the broadcast is sent, so a receiver calling
						// getCurrentPlaylist sees the new playlist.
						currentPlaylist = result;
						intentBroadcast.putExtra( EXTRA_FILENAME, filename );
						intentBroadcast.putExtra( EXTRA_PLAYLIST_ID, result.id );
						broadcastManager.sendBroadcast( intentBroadcast );
					}
				}
			}
			else if ( Audio442486_PlaylistManager.ACTION_EXPAND.equals( action )) {
				updateStatus( PlaylistStatus.EXPANDING );
				Playlist playlist = getCurrentPlaylist();
				Playlist expandedPlaylist = null;
				String playlistId = null;
				if ( playlist != null ) {
					playlistId = playlist.id;
					// Each resource id defaults to 0 when its extra is absent; the four arrays are
					// passed together to addTracks.
					int filesId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
					int titlesId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
					int descriptionsId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
					int trackTypesId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
					String saveFilename = intent.getStringExtra( EXTRA_FILENAME );
					// Saving needs both the flag and a filename that is not the empty string; a
					// null filename passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfter = !"".equals( saveFilename ) && intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );

					// A cancel received before expansion starts ends the request without building
					// anything.
					if ( cancelled ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
						expandedPlaylist = null;
						return;
					}
					else if ( playlist != null ) {
						Resources resources = getResources();
						if ( resources != null ) {
							// The constructor and the fields set below copy id, name and the other
							// metadata, so the built playlist keeps the source playlist's details.
							expander = new PlaylistExpander( playlist.id, playlist.name );
							if ( expander != null ) {
								String[] expanderFiles = resources.getStringArray( filesId );
								String[] expanderTitles = resources.getStringArray( titlesId );
								String[] expanderDescriptions = resources.getStringArray( descriptionsId );
								String[] expanderTracks = resources.getStringArray( trackTypesId );
								this.expander.description = playlist.description;
								this.expander.author = playlist.author;
								this.expander.category = playlist.category;
								this.expander.version = playlist.version;
								expandedPlaylist = this.expander
										.addTracks( expanderFiles, expanderTitles, expanderDescriptions, expanderTracks )
										.build();
							}
						}
					}

					// Checked after build, so a cancel from onStartCommand or onDestroy during
					// expansion is reported as CANCELLED_EXPANDING, not as success.
					if (( expander != null ) && expander.isCancelled() ) {
						updateStatus( PlaylistStatus.CANCELLED_EXPANDING );
						broadcastError( null, playlistId );
					}
					else {
						if ( expandedPlaylist != null ) {
							updateStatus( PlaylistStatus.EXPANDED );
							// Pass the playlist on to AudioService.
							AudioService.onPlaylistExpanded( playlist );
							if ( expandedPlaylist != null ) {
								Intent intentBroadcast = new Intent();
								intentBroadcast.setAction( ACTION_PLAYLIST_EXPANDED );
								intentBroadcast.addCategory( Intent.CATEGORY_DEFAULT );
								// The expanded playlist becomes current before the broadcast, and
								// savePlaylist below writes that same object.
								currentPlaylist = expandedPlaylist;
								intentBroadcast.putExtra( EXTRA_PLAYLIST_ID, expandedPlaylist.id );
								broadcastManager.sendBroadcast( intentBroadcast );
							}
							if ( saveAfter ) {
								savePlaylist( expandedPlaylist, saveFilename );
							}									
						}
						else {
							updateStatus( PlaylistStatus.ERROR_EXPANDING );
							broadcastError( null, playlistId );
						}
					}
				}
				else {
					// Nothing is current to expand, so the error broadcast carries a null playlist
					// id.
					updateStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );								
				}
			}
			else if ( Audio442486_PlaylistManager.ACTION_SAVE.equals( action )) {
				updateStatus( PlaylistStatus.SAVING );
				// savePlaylist sets SAVING again and treats a null current playlist or filename as
				// a save error.
				savePlaylist( getCurrentPlaylist(), intent.getStringExtra( EXTRA_FILENAME ) );
			}
			else if ( ACTION_CANCEL.equals( action )) {
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	@Override
	public int onStartCommand( Intent intent, int flags, int startId ) {
		if (( intent != null )	&& ACTION_CANCEL.equals( intent.getAction())) {
			cancelled = true;
			if ( loader != null ) {
				loader.state = LoaderState.CANCELLED;
			}
			if ( expander != null ) {
				expander.cancel();
			}
			// stopSelf() stops the service, and onDestroy then repeats the cancellation for a
			// loader or expander still pending or running.
			stopSelf();
		}
		return super.onStartCommand( intent, flags, startId );
	}

}
