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

//  A playlist is maintained in a memory object of type Playlist. PlaylistManager reads
//  or writes that data structure in a file. It can also expand the memory object by
//  adding more tracks to it.
//
//  Commands are executed one at a time in onHandleIntent. A cancel command is acted on
//  in onStartCommand, before it is enqueued. Results are sent back as local broadcasts,
//  and the current status is also kept in the shared preferences.
//
public class Audio442185_PlaylistManager extends IntentService {

    /**
     * Used both as the shared preferences file name and as the prefix of the command actions. The
     * extras and broadcasts use their own fixed strings, so changing this does not rename them.
     */
    private static String PREFIX =
        "com.jalvomex.nadadering.mobilelegends.Audio442185.PlaylistManager.";

    /**
     * IntentService runs onHandleIntent on one worker thread. Commands are therefore handled
     * strictly in the order they arrive.
     */
    public Audio442185_PlaylistManager(){
        super("Audio442185_PlaylistManager");
    }

    //   ************************************************************
    //   *------------------ Commands received by service -----------
    //   ************************************************************

    //   -------------------  Load playlist from a file ----------------
    //
    //   The service is given the name of the file to load. If non-empty, it parses that file.
    //
    private static final String LOAD_ACTION =
        PREFIX + "action.LOAD";

    //   -------------------  Save the current playlist to a file ------------
    //
    private static final String SAVE_ACTION =
        PREFIX + "action.SAVE";

    //   -------------------------   Expand the current playlist ----------------------
    //
    //   The playlist consists of tracks. There are four parameters for each track:
    //
    //       filename
    //       title
    //       description
    //       track type
    //
    //   The command arguments consist of resource ids for four string arrays.
    //
    private static final String EXPAND_ACTION =
        PREFIX + "action.EXPAND";

    //    ---------------------------  Cancel playlist load or expand --------------------
    //
    private static final String CANCEL_ACTION =
        PREFIX + "action.CANCEL";

    //   *****************************************************************
    //   *------------------ Extra parameters
    //   ****************************************************************

    // Status sent with error and not-loaded broadcasts.
    private static final String STATUS =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";

    //    This parameter is sent in many broadcasts
    private static final String FILENAME =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";

    //    This parameter is sent when a playlist is loaded or expanded.
    private static final String PLAYLIST_ID =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";

    //   Saved playlist older than this age is not loaded; 0 means no limit.
    private static final String MAX_AGE_MILLISECS =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";

    //   Resource ids of the string arrays used to expand the playlist.
    private static final String FILES_RES_ID =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String TRACK_TYPES_RES_ID =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    private static final String SAVE_AFTER_EXPANDING =
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    //   *****************************************************************
    //   ---------------- Internal status
    //   -----------------------------------------------------------------

    // SharedPreferences key of the status value.
    private static final String STATUS_KEY = "STATUS";

    //    ----- broadcast actions -------------

    // Broadcast when a playlist file has been loaded.
    private static final String PLAYLIST_LOADED =
        "com.jalvomex.nadadering.mobilelegends.Audio442185.PlaylistManager.broadcast.PLAYLIST_LOADED";

    // Broadcast when a playlist file has been saved.
    private static final String PLAYLIST_SAVED =
        "com.jalvomex.nadadering.mobilelegends.Audio442185.PlaylistManager.broadcast.PLAYLIST_SAVED";

    // Broadcast when no playlist was loaded: the file was stale, not found or
    // could not be read.
    private static final String PLAYLIST_NOT_LOADED =
        "com.jalvomex.nadadering.mobilelegends.Audio442185.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    // Broadcast when the current playlist has been expanded.
    private static final String PLAYLIST_EXPANDED =
        "com.jalvomex.nadadering.mobilelegends.Audio442185.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    // Broadcast when a command fails or is cancelled.
    private static final String ERROR_ACTION =
        "com.jalvomex.nadadering.mobilelegends.Audio442185.PlaylistManager.broadcast.ERROR";

    //   *************************************************************
    //   ---------------------- Static building commands -----------
    //   -------------------------------------------------------------
    //   *************************************************************

    //    The load intent sets no maximum age.
    //
    static Intent buildLoadIntent(Context context,
                                  String filename){
        Intent intent = new Intent(LOAD_ACTION, null, context,
                                   Audio442185_PlaylistManager.class);
        intent.putExtra(FILENAME, filename);
        // 0 turns off the age check. Without this extra, onHandleIntent falls back to one day
        // (DateUtils.DAY_IN_MILLIS).
        intent.putExtra(MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getPrefix(){
        return PREFIX;
    }
    
    /**
     * Written on the worker thread and read in onDestroy and broadcastError. Volatile lets the
     * main thread see the latest value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set on the main thread in onStartCommand while a command may be running on the worker
     * thread.
     */
    private volatile boolean cancelled;

    /**
     * Static, so the playlist outlives each service instance. IntentService stops itself once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;

    //    -------------- Status kept in the shared preferences -----------------------
 
    private void setStatus(PlaylistStatus newStatus){
        // The field is updated first, so broadcastError and onDestroy see the new status even if
        // the preferences are unavailable.
        status = newStatus;
        SharedPreferences sharedPrefs = this.getSharedPreferences(PREFIX,
                                                                  MODE_PRIVATE);
        if(sharedPrefs == null) return;
        SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
        if(prefsEditor == null) return;
        prefsEditor.putString(STATUS_KEY, newStatus.name());
        // commit writes synchronously, so readStatus in another component sees the value once
        // setStatus returns.
        prefsEditor.commit();
    }

    /**
     * Returns UNKNOWN when nothing is stored. The stored string must be a PlaylistStatus name, as
     * written by setStatus, or valueOf throws.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper){
        SharedPreferences sharedPrefs =
            wrapper.getSharedPreferences(PREFIX, MODE_PRIVATE);
        PlaylistStatus statusFromPrefs = PlaylistStatus.UNKNOWN;
        if(sharedPrefs == null) return statusFromPrefs;
        if(sharedPrefs.contains(STATUS_KEY)){
            statusFromPrefs = PlaylistStatus.valueOf(
                sharedPrefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return statusFromPrefs;
    }

    /**
     * These checks read the last committed status, which stays in the preferences after the
     * service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus fromPrefs = readStatus(wrapper);
        return (fromPrefs == PlaylistStatus.LOADING ||
                fromPrefs == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper wrapper){
        PlaylistStatus fromPrefs = readStatus(wrapper);
        return (fromPrefs == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper){
        PlaylistStatus fromPrefs = readStatus(wrapper);
        return (fromPrefs == PlaylistStatus.SAVING ||
                fromPrefs == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist newPlaylist){
        currentPlaylist = newPlaylist;
    }
    static Playlist getCurrentPlaylist(){
        return currentPlaylist;
    }

    @Override
    public void onCreate(){
        super.onCreate();
        // All results go through this manager, so only receivers in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy(){
        // Cancel load or expand. Saving is left to finish.
        if(status != PlaylistStatus.SAVING &&
           loader != null && (loader.isRunning() || loader.isPending())){
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // The expander is cancelled whatever the status is. Only the loader is spared while
        // saving.
        if(expander != null && (expander.isRunning() || expander.isPending())){
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Assigned on the worker thread but touched by onStartCommand and onDestroy on the main
     * thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;

        final String action = intent.getAction();
        if (LOAD_ACTION.equals(action)) {

            // LOADING is committed before the filename is checked, so observers see a load in
            // progress straight away.
            setStatus(PlaylistStatus.LOADING);

            String filename = intent.getStringExtra(FILENAME);

            // default maximum age is 24 hours
            long MAX_AGE_MILLISEC = intent.getLongExtra(MAX_AGE_MILLISECS,
                                                        DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename ends the command with ERROR_LOADING. The error broadcast
            // then carries no FILENAME extra when the name was null.
            if(filename == null || "".equals(filename)){
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylistFile(filename, MAX_AGE_MILLISEC);
            // Checked after the load returns, so a cancel that arrives during loading discards the
            // result and leaves the current playlist unchanged.
            if(cancelled ||
               (loader != null && loader.isCancelled()) ||
               (expander != null && expander.isCancelled()) ){
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
            } else if (playlist != null) {   // loaded playlist
                if(playlist != null){
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Installed before sending, so receivers calling getCurrentPlaylist get the
                    // new playlist.
                    setCurrentPlaylist(playlist);
                    broadcastIntent.putExtra(FILENAME, filename);
                    broadcastIntent.putExtra(PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast( broadcastIntent );
                }
            } else {                      // stale, not found or not readable
                // STATUS carries whatever status loadPlaylistFile left, such as STALE, NOT_FOUND
                // or ERROR_LOADING.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(STATUS, status.name());
                broadcastIntent.putExtra(FILENAME, filename);
                    broadcastManager.sendBroadcast( broadcastIntent );
            }
        } else if (EXPAND_ACTION.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist newExpandedPlaylist = null;

            Playlist currentPlaylist = getCurrentPlaylist();

            if (currentPlaylist == null) {

                setStatus(PlaylistStatus.ERROR_EXPANDING);
                // With no playlist to expand, the error carries neither FILENAME nor PLAYLIST_ID.
                broadcastError(null, null);

            } else {
                // Kept so that error broadcasts name the playlist that was meant to be expanded.
                String oldPlaylistId = currentPlaylist.id;

                // Each missing extra reads as 0, which is not a valid resource id, so all four ids
                // must be supplied.
                int filesResId = intent.getIntExtra(FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID, 0);
                String playlistFilename = intent.getStringExtra(FILENAME);
                // Saving needs both the flag and a filename. An empty name turns saving off; a
                // null name then makes savePlaylist report ERROR_SAVING.
                boolean saveExpandedPlaylist =
                    !"".equals(playlistFilename) &&
                    intent.getBooleanExtra(SAVE_AFTER_EXPANDING, false);

                //   Test for cancellation before reading the resources.
                //
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,currentPlaylist.id );
                    return;
                } else {
                    Resources resources = this.getResources();
                    if (currentPlaylist != null && resources != null) {
                        String[] files = null;

                        // Stored in the field so that a cancel arriving through onStartCommand can
                        // reach the expander while addTracks runs.
                        expander =
                            new Playlist.PlaylistExpander(
                                currentPlaylist.id,  currentPlaylist.name );

                        if(expander != null){
                            files =
                                resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);

                            // The expanded playlist keeps the current metadata. The id and name
                            // are passed to the constructor.
                            expander.description = currentPlaylist.description;
                            expander.category = currentPlaylist.category;
                            expander.author = currentPlaylist.author;
                            expander.version = currentPlaylist.version;

                            newExpandedPlaylist
                                = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that lands during expansion takes priority over a built playlist, and
                // the current playlist is not replaced.
                if(expander != null && expander.isCancelled()){
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null,oldPlaylistId );
                } else if(newExpandedPlaylist != null){
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(currentPlaylist);

                    if(newExpandedPlaylist != null){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers see the expanded playlist.
                        setCurrentPlaylist(newExpandedPlaylist);
                        broadcastIntent.putExtra(PLAYLIST_ID, newExpandedPlaylist.id);

                        broadcastManager.sendBroadcast( broadcastIntent );
                    }
                    // Saving runs after PLAYLIST_EXPANDED is sent. A failed save sends an ERROR
                    // broadcast with ERROR_SAVING but keeps the expansion.
                    if(saveExpandedPlaylist){
                        savePlaylist(newExpandedPlaylist, playlistFilename );
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylistId );
                }
            }
        } else if (SAVE_ACTION.equals(action)) {
            // While SAVING is the status, onDestroy leaves the loader running.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(FILENAME);
            Playlist playlist = getCurrentPlaylist();
            savePlaylist(playlist, filename);
        } else if ( CANCEL_ACTION.equals(action) ) {
            //  Cancellation is handled in onStartCommand.
        }
    }

    //     Returns null if the file could not be loaded or is older than
    //     MAX_AGE_MILLISEC (when that is positive).
    //
    private Playlist loadPlaylistFile (String filename,
                                       long MAX_AGE_MILLISEC){
        Playlist playlist = null;
        // Stored in the field so that onStartCommand and onDestroy can mark the loader cancelled.
        loader = new Playlist.PlaylistLoader();
        if(loader != null) {

            try{
                // Taken before the load, so the time spent reading does not count toward the
                // file's age.
                final long REF_TIME = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled or failed loader yields null. A failure sets ERROR_LOADING; a cancel
                // leaves the status for the caller to set.
                if(loader.isCancelled()
                   || loader.hasFailed() ){
                    if(!loader.isCancelled()){
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long diffMsecs = REF_TIME - loader.timestamp;
                    // A timestamp in the future also counts as stale. Example: with a limit of
                    // 86400000 ms, a file written 90000000 ms ago is STALE.
                    if(MAX_AGE_MILLISEC > 0 &&
                       (diffMsecs < 0 || diffMsecs > MAX_AGE_MILLISEC)){
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException ex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private LocalBroadcastManager broadcastManager;

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        boolean saved = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field, which onStartCommand marks cancelled on a cancel
            // command.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                saved = true;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (saved) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(FILENAME, filename);

            broadcastManager.sendBroadcast( broadcastIntent );
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename,null);
        }

    }

    /**
     * STATUS is taken from the in-memory status, so set the status before calling this. Null
     * arguments are left out of the broadcast.
     */
    private void broadcastError(String filename,
                                String playlistId){
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ERROR_ACTION);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(STATUS, status.name());
        if(filename != null){
            broadcastIntent.putExtra(FILENAME, filename);
        }
        if(playlistId != null){
            broadcastIntent.putExtra(PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast( broadcastIntent );
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches the running command
     * without waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        if (intent != null) {
            final String action = intent.getAction();
            if ( CANCEL_ACTION.equals( action )) {
                cancelled = true;
                //    Mark the running loader and expander as cancelled.
                if(loader != null){
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(expander != null){
                    expander.cancel();
                }
                // Stopping the service runs onDestroy. The cancel intent is still passed on below,
                // where onHandleIntent ignores it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
