/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every status change goes through setStatus, which
 * keeps it in a volatile field (for broadcast extras) and in shared preferences (for the static
 * query helpers). The static loadedPlaylist carries work from one request to the next: a LOAD
 * fills it, and EXPAND and SAVE then read it, so a load (or setLoadedPlaylist) must come first.
 * CANCEL is handled in onStartCommand on the main thread, so it reaches the loader and expander
 * while another request is still running.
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
 * Loads, expands and saves playlists in the background and reports the results through local broadcasts.
 * The current status is also kept in shared preferences so other components can query it.
 */
public class Audio442182_PlaylistManager extends IntentService {

    /**
     * Read by broadcastError and the not-loaded broadcast so receivers learn why a request ended;
     * volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written on the main thread in onStartCommand and read on the worker thread in
     * onHandleIntent; nothing in this class resets it to false.
     */
    private volatile boolean                    cancelled; // set when a cancel action arrives
    /**
     * Replaced by each load and each save, so it always refers to the most recent operation;
     * onStartCommand and onDestroy mark it cancelled through this reference.
     */
    private volatile Playlist.PlaylistLoader    playlistStore;
    private volatile Playlist.PlaylistExpander  playlistExpander;
    /**
     * Static, so it outlives a single request and a single service instance while the process
     * lives; EXPAND builds from it and SAVE writes it out.
     */
    private static Playlist                     loadedPlaylist; // last loaded or expanded playlist
    private LocalBroadcastManager               broadcaster;

    public Audio442182_PlaylistManager() {
        super("Audio442182_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast in this class goes through this instance, so nothing can be sent before
        // onCreate has run.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // cancel an unfinished load or save, unless a save is in progress.

        if (status != PlaylistStatus.SAVING &&
                playlistStore != null
                && (playlistStore.isRunning() || playlistStore.isPending() )
                ) {
            // The loader is cancelled by setting its state field directly, while the expander is
            // cancelled through its cancel() method.
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
     * instead of waiting behind a long load or expand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))  {
                cancelled = true;

                if (playlistStore != null)    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                if (playlistExpander != null)  playlistExpander.cancel();

                stopSelf();
            }
        }

        // Handing the intent to super queues it for onHandleIntent; a CANCEL intent is queued as
        // well and is ignored when it gets there.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent == null)  return;  //fail fast

        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {

            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);

            // Defaults to one day when the extra is absent; createLoadIntent passes 0, which turns
            // off the age check in loadPlaylist.
            long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECONDS_PER_DAY);

            // A missing or empty filename ends the request as ERROR_LOADING; for a null filename
            // the error broadcast carries no filename extra.
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }

            // load up the Playlist.
            Playlist result = loadPlaylist(filename, maxAgeMillis);

            // Let GUI/Activity know the outcome.


            if (cancelled || (playlistStore != null && playlistStore.isCancelled() ) || (playlistExpander != null && playlistExpander.isCancelled()) ) {

                // Cancellation is checked before the result, so a playlist built just before the
                // cancel arrived is dropped and loadedPlaylist keeps its old value.
                setStatus(PlaylistStatus.CANCELLED_LOADING);

                broadcastError(filename, null);

            } else if (result != null) {

                // Stored so that a later EXPAND or SAVE request can work on it.
                Audio442182_PlaylistManager.loadedPlaylist = result;

                Intent intentLoaded = new Intent();
                intentLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
                intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
                intentLoaded.putExtra(EXTRA_FILENAME, filename);
                intentLoaded.putExtra(EXTRA_PLAYLIST_ID, result.id);

                broadcaster.sendBroadcast(intentLoaded);

            } else {  //NOT LOADED

                // The status sent is whatever loadPlaylist left: STALE, NOT_FOUND or
                // ERROR_LOADING.
                Intent intentNotLoaded = new Intent();
                intentNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);

                // report the current status to the receivers.
                intentNotLoaded.putExtra(EXTRA_STATUS, status.name());
                intentNotLoaded.putExtra(EXTRA_FILENAME, filename);

                broadcaster.sendBroadcast(intentNotLoaded);
            }


        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            Playlist result;
            // Reads the playlist left by the last successful load or expand, or by
            // setLoadedPlaylist.
            Playlist loaded = Audio442182_PlaylistManager.loadedPlaylist;

            // With nothing loaded there is nothing to expand, so the error broadcast carries
            // neither a filename nor a playlist ID.
            if (loaded == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }

            String playlistId = loaded.id;  // for error broadcast, if needed.

            // Each ID defaults to 0, which is not a valid resource ID, so the caller has to supply
            // all four string-array IDs.
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saving needs the flag and a non-empty filename; a null filename passes this test
            // because "".equals(null) is false, and savePlaylist then reports ERROR_SAVING.
            boolean saving = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));


            // Catches a CANCEL that arrived before this request started, before any resources are
            // read.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, loaded.id);
                return;
            }  else if (loaded != null) {

                Resources res = getResources();

                if (res != null) {
                    // A new expander is made for each request and kept in the field so
                    // onStartCommand and onDestroy can cancel it while it runs.
                    playlistExpander = new Playlist.PlaylistExpander(loaded.id, loaded.name);
                    if (playlistExpander != null) {

                        String[] files = res.getStringArray(filesResId);

                        String[] titles = res.getStringArray(titlesResId);

                        String[] descriptions = res.getStringArray(descriptionsResId);

                        String[] trackTypes = res.getStringArray(trackTypesResId);


                        // Copies the loaded playlist's metadata so the expanded playlist keeps the
                        // same description, author, category and version.
                        playlistExpander.description = loaded.description;
                        playlistExpander.author = loaded.author;
                        playlistExpander.category = loaded.category;
                        playlistExpander.version = loaded.version;

                        // load up the playlist by populating PlaylistExpander from string-arrays.

                        result = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();

                    } else result = null;

                } else result = null;

            }  else result = null;

            // Checked before the result, so a cancelled expansion is reported as cancelled even if
            // build() returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (result != null)  {

                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is given the playlist as it was before expansion (loaded), while
                // the broadcast below carries the ID of result.
                AudioService.onPlaylistExpanded(loaded);
                if (result != null) {

                    Audio442182_PlaylistManager.loadedPlaylist = result;

                    // Let GUI/Activity know we're done.
                    Intent intentExpanded = new Intent();
                    intentExpanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
                    intentExpanded.putExtra(EXTRA_PLAYLIST_ID, result.id);

                    broadcaster.sendBroadcast(intentExpanded);
                }
                // Runs after the EXPANDED broadcast; savePlaylist moves the status on to SAVING
                // and then SAVED or ERROR_SAVING, so EXPANDED does not stay the stored status.
                if (saving)        savePlaylist(result, filename);

            } else  { //failed to EXPAND playlist
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {

            // savePlaylist sets SAVING again once its inputs pass the check, and ERROR_SAVING if
            // they do not.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Saves whatever playlist is currently loaded; with none loaded, savePlaylist reports
            // ERROR_SAVING.
            savePlaylist(Audio442182_PlaylistManager.loadedPlaylist, filename);

        } else if (ACTION_CANCEL.equals(action )){
            ; // cancelling is handled in onStartCommand()
        }

    }


    /**
     * Returns a built playlist only when it loads and is fresh; otherwise it returns null and the
     * status says why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING left in place after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;

        playlistStore = new Playlist.PlaylistLoader();

        if (playlistStore != null) {

            try {

                // Taken before open(), so the time spent reading the file does not count toward
                // the playlist's age.
                long now = System.currentTimeMillis();

                playlistStore.open(this, filename);     //actual loading

                boolean loaded = !playlistStore.isCancelled() && !playlistStore.hasFailed();

                if (loaded) {

                    // a playlist older than maxAge is considered stale and is not used.
                    long age = now - playlistStore.timestamp;

                    // For example, with maxAge 86400000 and a timestamp two days old, age is
                    // 172800000, which is more than maxAge, so the result is STALE; a timestamp in
                    // the future gives a negative age and is also STALE; maxAge 0 skips the check.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        result = playlistStore.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }

                } else if (playlistStore.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Writes the playlist through a loader built from it, then broadcasts PLAYLIST_SAVED, or an
     * error carrying the filename, and sets the matching status.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean success = false;

        if  ( playlist != null && filename != null && !filename.equals("")   )   {

            setStatus(PlaylistStatus.SAVING);

            // Replacing playlistStore here is why onDestroy, which checks for SAVING, does not
            // mark this loader cancelled while it writes.
            playlistStore = new Playlist.PlaylistLoader(playlist);

            if (playlistStore != null) {

                try {
                    playlistStore.save(this, filename);
                    success = true;
                } catch (IOException ex)   {
                    ex.printStackTrace();
                    success = false;
                }
            }

            if (success) {

                setStatus(PlaylistStatus.SAVED);

                Intent intentSaved = new Intent();
                intentSaved.setAction(BROADCAST_PLAYLIST_SAVED);
                intentSaved.addCategory(Intent.CATEGORY_DEFAULT);

                intentSaved.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intentSaved);

            } else {
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            // Reached when there is no playlist or no usable filename, in which case nothing is
            // written.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }




    /**
     * commit() writes the preferences synchronously, so getStatus called from another component
     * right after this sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {

        this.status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored; otherwise the stored name is turned
     * back into the enum constant.
     */
    static PlaylistStatus getStatus(ContextWrapper cw)  {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS"))
          result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));



        return result;
    }


    /**
     * The status extra is always sent, and the filename and playlist ID extras only when they are
     * non-null, so receivers must allow for both to be missing.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intentError = new Intent();
        intentError.setAction(BROADCAST_ERROR);
        intentError.addCategory(Intent.CATEGORY_DEFAULT);

        // report the current status to the receivers.
        intentError.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
            intentError.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intentError.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intentError);
    }



    //following are static helpers for other components to query this PlaylistManager ...

    public static String getActionPrefix(){
        return ACTION_PREFIX;
    }
    static Playlist getLoadedPlaylist()   {
        return loadedPlaylist;
    }
    static boolean isExpanding(ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = getStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    /**
     * Lets another component supply the playlist that a later EXPAND or SAVE request will use,
     * with no LOAD needed.
     */
    static  void setLoadedPlaylist(Playlist playlist)   {
        Audio442182_PlaylistManager.loadedPlaylist = playlist;
    }


    /**
     * Builds a LOAD intent with a maximum age of 0, so a saved playlist is used however old it is.
     */
    static Intent createLoadIntent(Context context, String filename) {

        // This local ACTION_LOAD builds the same string as the class constant and hides it inside
        // this method.
        final String ACTION_LOAD =  ACTION_PREFIX+"action.LOAD";
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442182_PlaylistManager.class);

        intent.putExtra(Audio442182_PlaylistManager.EXTRA_FILENAME, filename);
        intent.putExtra(Audio442182_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }




    private final static String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.";
    /**
     * Extras use a different prefix from actions, so senders should use these constants and not
     * rebuild the strings.
     */
    private static final String EXTRA_PREFIX = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.";
    private static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager";
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long MILLISECONDS_PER_DAY = 86400000L;

    private static final String ACTION_LOAD = ACTION_PREFIX+"action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX+"action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX+"action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX+"action.CANCEL";

    private static final String BROADCAST_PREFIX = ACTION_PREFIX+"broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX+"PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX+"PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =  BROADCAST_PREFIX+"ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX+"extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+"extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX+"extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+"extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+"extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+"extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+"extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+"extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+"extra.SAVE_AFTER_EXPANDING";


}
