/*
 * Loads, expands and saves a playlist on IntentService's worker thread, and reports each result as
 * a local broadcast. It also writes its progress as a status in SharedPreferences, so other
 * components can query it through the static getStatus helpers without binding to the service.
 * onHandleIntent dispatches on the action: LOAD goes through loadPlaylist, EXPAND rebuilds the
 * static currentPlaylist with tracks from four string-array resources and can then save it, and
 * SAVE writes currentPlaylist to a file. CANCEL is intercepted in onStartCommand on the main
 * thread, which flags the running loader or expander while the worker is still busy; that
 * cross-thread access is why those fields are volatile.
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

public class Audio442192_PlaylistManager extends IntentService
{

    /**
     * The action and broadcast strings all start with the value returned by getActionPrefix, so
     * receivers can match them by that prefix.
     */
    private static final String ACTION_LOAD = 
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.action.LOAD";
    
    private static final String ACTION_SAVE = 
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.action.SAVE";
    
    private static final String ACTION_EXPAND = 
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_CANCEL = 
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.action.CANCEL";
    
    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED =
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String ACTION_PLAYLIST_NOT_LOADED =
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String ACTION_PLAYLIST_EXPANDED =
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String ACTION_PLAYLIST_SAVED =
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String ACTION_PLAYLIST_ERROR =
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.ERROR";

    /**
     * The extra keys use a shorter prefix without Audio442192, so they do not match
     * getActionPrefix.
     */
    private static final String EXTRA_FILENAME = 
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    
    private static final String EXTRA_SAVE_AFTER_EXPANDING = 
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String EXTRA_MAX_AGE_MILLISECS = 
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = 
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String EXTRA_STATUS = 
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    
    private static final String EXTRA_FILES_RES_ID = 
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String EXTRA_TITLES_RES_ID = 
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String EXTRA_DESCRIPTIONS_RES_ID = 
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String EXTRA_TRACK_TYPES_RES_ID = 
        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    

    /**
     * 1000*60*60*24 = 86,400,000, which fits in an int before widening to long; it is used only
     * when a LOAD intent carries no max-age extra.
     */
    static final long DEFAULT_MAX_AGE_MILLISECS = 1000*60*60*24; // one day
    
    

    /**
     * Static, so it outlives any one service instance; EXPAND and SAVE read it, and it is replaced
     * after a successful load or expansion or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    

    /**
     * Mirrors the last value passed to setStatus; volatile because onDestroy reads it on the main
     * thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    

    /**
     * The status is stored in this preferences file under the key "STATUS".
     */
    private static final String PREFS_NAME =
        "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager";

    /**
     * Volatile because onStartCommand and onDestroy mark these objects cancelled from the main
     * thread while the worker thread uses them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by onStartCommand on a CANCEL and never cleared in this class; LOAD and EXPAND
     * check it.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, which IntentService runs before any call to onHandleIntent.
     */
    private LocalBroadcastManager broadcaster;
    

    public Audio442192_PlaylistManager()
    {
        // IntentService uses this string to name its worker thread.
        super("Audio442192_PlaylistManager");
    }
    

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442192_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the freshness check in loadPlaylist, so a file that opens is
        // accepted whatever its age.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null on cancellation, failure, a stale or missing file, or an I/O error, and records
     * which of these happened through setStatus. For example, with a max age of 86,400,000 and a
     * file written two days ago, the age is 172,800,000, which is too old, so the result is STALE
     * and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        Playlist playlist = null;
        PlaylistStatus statusResult;

        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before open, so the file's age is measured from when the load began.
                long beginTimeMillisecs = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled open sets no status here; onHandleIntent sees loader.isCancelled()
                // and records CANCELLED_LOADING.
                if (!loader.isCancelled())
                {
                    if (!loader.hasFailed())
                    {
                        long timeSinceLastModified = 
                            beginTimeMillisecs - loader.timestamp;
                        // A max age of 0 or less accepts any file. Otherwise the age must fall in
                        // 0..maxAge, so a timestamp in the future (a negative age) also counts as
                        // stale.
                        if (maxAgeMillisecs <= 0L || 
                            ((timeSinceLastModified >= 0L) && 
                            (timeSinceLastModified <= maxAgeMillisecs)))
                        {
                            playlist = loader.build(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService is notified before onHandleIntent sends the loaded
                            // broadcast.
                            AudioService.onPlaylistLoaded(playlist);
                        }
                        else
                        {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                
                return playlist; // playlist is null unless successful load
            }
            catch (FileNotFoundException e)
            {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to be told apart as NOT_FOUND.
                statusResult = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e)
            {
                e.printStackTrace();
                statusResult = PlaylistStatus.ERROR_LOADING;
            }

            setStatus(statusResult);
        }
        
        return playlist;
     
    }
    
    /**
     * Reads the persisted status, so it works from any context even when the service is not
     * running. It returns UNKNOWN if nothing was ever stored; valueOf throws
     * IllegalArgumentException if the stored text is not an enum name.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
        PlaylistStatus statusResult = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = 
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS"))
        {
            String statusName = 
                prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            statusResult = PlaylistStatus.valueOf(statusName);
        }
        return statusResult;
    }
    
    public static String getActionPrefix()
    {
        return "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }
    
    /**
     * A null playlist or a null or empty filename reports ERROR_SAVING at once. Otherwise the
     * playlist is wrapped in a loader and written, followed by SAVED and a PLAYLIST_SAVED
     * broadcast; an IOException falls through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else
        {
            // While the status is SAVING, onDestroy leaves the loader alone, so the write in
            // progress is not marked cancelled.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            
            if (loader == null)
            {
                return;
            }
            
            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                
                Intent intent = new Intent();
                intent.setAction(ACTION_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(intent);
                
                // Returning here skips the error reporting below, which only the catch path should
                // reach.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * commit writes synchronously, so when this returns, getStatus called from another component
     * already sees the new value.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;

        SharedPreferences prefs = 
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The broadcast carries the current status name, so setStatus must be called first to tell
     * receivers the cause.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
        {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null)
        {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * These three checks read the persisted status, not the instance field, so any component can
     * call them without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service is destroyed mid-work, any running or pending load is flagged cancelled,
     * unless a save is in progress; a live expander is always cancelled.
     */
    @Override
    public void onDestroy ()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isRunning() || loader.isPending()))
            {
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
     * Runs on the worker thread, one queued intent at a time, so LOAD, EXPAND and SAVE never
     * overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            
            if (ACTION_LOAD.equals(action))
            {
                // Persisted before any work, so isLoadingOrExpanding reports true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Intents built by createLoadIntent always supply 0 here, so the one-day default
                // applies only to intents built elsewhere.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    
                    // Checked again after loadPlaylist, because a CANCEL can arrive on the main
                    // thread while the load is running.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if ((loader != null && loader.isCancelled()) || 
                        (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    
                    // On success the playlist becomes currentPlaylist before the broadcast, so
                    // receivers that read getCurrentPlaylist see the new one.
                    if (playlist != null)
                    {
                        // We loaded the playlist, so broadcast it
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }
                    }
                    else
                    {
                        // No good, so broadcast  playlist not loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist recorded, such as STALE or
                        // NOT_FOUND, so receivers can tell why nothing was loaded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                }
                else
                {
                    // No good, so broadcast error
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }

            else if (ACTION_EXPAND.equals(action))
            {
                // Persisted first, so isLoadingOrExpanding and isSavingOrExpanding report true
                // during the expansion.
                setStatus(PlaylistStatus.EXPANDING);
                
                // The original is kept for AudioService.onPlaylistExpanded, because playlist is
                // replaced by the expanded copy.
                Playlist original = currentPlaylist;
                Playlist playlist = original;
                if (playlist != null)
                {
                    String playlistId = playlist.id;
                    // A missing extra leaves 0, which getStringArray cannot resolve, and it throws
                    // Resources.NotFoundException.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns off saving; a null filename passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterwards =
                        !"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources res = null;
    
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        res = getResources();
                        if (res != null)
                        {
                            // The expander is built with the same id and name and copies the other
                            // metadata, so the expanded playlist keeps its identity; the four
                            // arrays are passed to addTracks side by side.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null)
                            {
                                String[] files = 
                                    res.getStringArray(filesResId);
                                String[] titles = 
                                    res.getStringArray(titlesResId);
                                String[] descriptions = 
                                    res.getStringArray(descriptionsResId);
                                String[] trackTypes = 
                                    res.getStringArray(trackTypesResId);
                                expander.description = playlist.description;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expander.version = playlist.version;
                                playlist = expander.addTracks(
                                    files, titles, descriptions, trackTypes).build();
                            }
                            else
                            {
                                playlist = null;
                            }
                        }
                        else
                        {
                            playlist = null;
                        }
                    }
                    // Cancellation is checked after the build, because a CANCEL may have flagged
                    // the expander while the tracks were being added.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist != null)
                    {
                        // The order is: status EXPANDED, notify AudioService, replace
                        // currentPlaylist, broadcast the id, then an optional save that moves the
                        // status on to SAVING and then SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null)
                        {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            currentPlaylist = playlist;
                            broadcaster.sendBroadcast(broadcastIntent);
                            if (saveAfterwards)
                            {
                                savePlaylist(playlist, filename);
                            }
                        }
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

            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again itself; setting it here first also covers the
                // null and empty cases before they turn into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            
            else if (ACTION_CANCEL.equals(action))
            {
                // Handled in onStartCommand.
            }
            
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while a LOAD
     * or EXPAND is still running. It is still passed to super and queued, and onHandleIntent then
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action))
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
                // Stops the service once the running work has been flagged to cancel.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
