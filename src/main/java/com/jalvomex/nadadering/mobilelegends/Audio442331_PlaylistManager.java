/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome to local broadcast receivers. onHandleIntent
 * dispatches on the action: LOAD goes through loadPlaylist, SAVE and the optional save after
 * EXPAND go through savePlaylist, and EXPAND builds a larger playlist from four string-array
 * resources. setStatus records every step both in a volatile field and in private
 * SharedPreferences, so the static helpers can report activity from any ContextWrapper. The loaded
 * or expanded playlist is kept in a static field that SAVE and EXPAND read, so one must be set, by
 * a LOAD here or through setCurrentPlaylist, before they can succeed. CANCEL is acted on in
 * onStartCommand on the main thread, which marks the active loader or expander cancelled while the
 * worker is still busy.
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

public class Audio442331_PlaylistManager extends IntentService
{
    /**
     * Prefixes every action and broadcast name, and also names the SharedPreferences file that
     * holds the status.
     */
    private static final String ACTION_BASE = "com.jalvomex.nadadering.mobilelegends.Audio442331.PlaylistManager";

    /**
     * Receivers can recognise any action or broadcast of this service by this prefix, e.g.
     * ACTION_BASE + ".broadcast.ERROR" starts with it.
     */
    public static String getActionPrefix() {
        return ACTION_BASE + '.';
    }
    
    /**
     * Key under which setStatus stores the enum constant's name.
     */
    private static final String PREF_STATUS = "STATUS";
    private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Maximum playlist age in milliseconds; 0 turns the staleness check off, and an absent extra
     * means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";    
    /**
     * Sent with EXTRA_STATUS when a load ends without a playlist, so receivers can tell STALE,
     * NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";    
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";    
    /**
     * Carries the failure status name, plus the file name or playlist id when the caller passes
     * one.
     */
    private static final String BROADCAST_ERROR = ACTION_BASE + ".broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
    private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";  
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread; cancelled is only ever set to true, so it stays set for the
     * life of this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader = null;
    private volatile Playlist.PlaylistExpander expander = null;
    private volatile boolean cancelled = false;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives the service instance, which IntentService stops once its queue is
     * empty; SAVE and EXPAND both read it.
     */
    private static Playlist currentPlaylist = null;
    
    /**
     * 86,400,000 ms, the default maximum age for a LOAD intent without the extra.
     */
    private static final long ONE_DAY_MILLISECS = 24 * 60 * 60 * 1000; 

    public Audio442331_PlaylistManager()
    {
        super("Audio442331_PlaylistManager");
    }

    // Creates an intent that loads a playlist from the given file, whatever its age
    static Intent createLoadIntent(Context ctx, String fileName)
    {
        Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio442331_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0L disables the age test, because loadPlaylist applies it only when maxAgeMillis > 0.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null with status STALE, NOT_FOUND or ERROR_LOADING, the last also when the loader
     * reports failure without throwing, or with status unchanged when it reports cancelled.
     * Assigning the field lets onStartCommand and onDestroy cancel the read.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis)
    {
        loader = new Playlist.PlaylistLoader();

        if(loader != null)
        {
            try
            {
                // Taken before open, so the age is measured from the start of loading rather than
                // after the read.
                long timeNow = System.currentTimeMillis();
                
                loader.open(this, fileName);
                
                if(!loader.isCancelled() && !loader.hasFailed())
                {
                    // For example, a file timestamp 2 days old gives an age of 172,800,000, above
                    // the 86,400,000 default, so the playlist is STALE; a timestamp in the future
                    // gives a negative age and is STALE too.
                    long age = timeNow - loader.timestamp; 
                    
                    if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
                    {  
                        setStatus(PlaylistStatus.STALE);
                        return null; 
                    }
                    else
                    {
                        // The playlist is built only after the age test passes, so stale files are
                        // never built.
                        Playlist playlist = loader.build(this);
                    
                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);

                        return playlist;
                    }
                }
                else if(!loader.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch(FileNotFoundException ex)
            {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // first or missing files would report ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException ex)
            {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }                    
        }
        
        return null;        
    }

    /**
     * Writes the playlist through a loader that wraps it, then broadcasts PLAYLIST_SAVED with the
     * file name; a null playlist, a null or empty file name, or an IOException instead ends as
     * ERROR_SAVING with an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName)
    {
        if(playlist != null && fileName != null && !"".equals(fileName))
        {
            setStatus(PlaylistStatus.SAVING);

            // Assigning the field while the status is SAVING makes onDestroy leave this write
            // running.
            loader = new Playlist.PlaylistLoader(playlist);
    
            if(loader != null)
            {
                try
                {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);

                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(intent);

                    // Returning here skips the ERROR_SAVING path below.
                    return;
                }
                catch(IOException ex)
                {
                    ex.printStackTrace();
                }
            }
            else
            {
                return;
            }
        }
        
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // Static helper utils that allow callers using the service to determine its activity
    
    static PlaylistStatus getStatus(ContextWrapper ctx)
    {
        // UNKNOWN is reported until setStatus has stored a value.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        SharedPreferences prefs = ctx.getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        
        if(prefs != null && prefs.contains(PREF_STATUS))
        {
            // Enum.valueOf throws IllegalArgumentException if the stored name is not a
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, status.name()));
        }
        
        return status;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        
        return (status == PlaylistStatus.EXPANDING);
    }
    
    /**
     * LOADING does not count as busy; only writing or expanding does.
     */
    static boolean isBusy(ContextWrapper ctx)
    {
        PlaylistStatus status = getStatus(ctx);
        
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    } 

    /**
     * commit() writes synchronously, so a getStatus call from another component right afterwards
     * sees the new value; the field keeps a copy for broadcastError and onDestroy.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        
        SharedPreferences prefs = getSharedPreferences(ACTION_BASE, Context.MODE_PRIVATE);
        
        if(prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            
            if(editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the status field, so each caller sets the failure status first.
     */
    private void broadcastError(String fileName, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        
        if(fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcastManager.sendBroadcast(intent);        
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcastManager is set by the time
        // onHandleIntent or savePlaylist broadcasts.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // The loader also writes saved playlists, so it is left running while saving
        
        if(status != PlaylistStatus.SAVING)
        {
            if(loader != null)
            {
                // Only a loader that is still pending or running is marked; a finished one is left
                // as it is.
                if(loader.isPending() == true || loader.isRunning() == true)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
            
        if(expander != null)
        {
            if(expander.isPending() == true || expander.isRunning() == true)
                expander.cancel();
        }
        
        super.onDestroy();
    }


    /**
     * Runs on the IntentService worker thread, handling queued intents one at a time in arrival
     * order.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_LOAD.equals(action))
            {  
                // Set before the file name is checked, so isLoading reports true for the whole
                // read.
                setStatus(PlaylistStatus.LOADING);
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                
                if(fileName == null || "".equals(fileName))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                // Checked after the load, so a cancel that arrives during the read overrides
                // whatever status loadPlaylist set, e.g. FRESH becomes CANCELLED_LOADING and the
                // playlist is not stored.
                if(cancelled || ((loader != null && loader.isCancelled() == true) || (expander != null && expander.isCancelled() == true))) 
                {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                
                if(playlist != null)
                {
                    if(playlist != null)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so receivers calling
                        // getCurrentPlaylist get the new playlist.
                        setCurrentPlaylist(playlist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }                    
                }
                else
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status holds the reason loadPlaylist returned null: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            else if(ACTION_EXPAND.equals(action))
            {  
                setStatus(PlaylistStatus.EXPANDING);
                Playlist basePlaylist = getCurrentPlaylist();

                // Expansion builds on the current playlist, so without one it fails at once.
                if(basePlaylist == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String playlistId = basePlaylist.id;
                                
                // Callers must supply all four array resource ids; an absent extra reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // An empty file name forces false; a null one keeps the extra's value, and
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                
                final Playlist initialPlaylist = basePlaylist;
                final Playlist expandedPlaylist;
                
                // A CANCEL received before this point ends the expansion before any resource is
                // read.
                if(cancelled)
                {
                    expandedPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;
                }
                else if(basePlaylist == null)
                {
                    expandedPlaylist = null;
                }
                else
                {
                    final Resources res = getResources();
                    
                    if(res != null)
                    {
                        // Assigned to the field before any work, so onStartCommand and onDestroy
                        // can cancel it during addTracks.
                        expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);

                        if(expander != null)
                        {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);  
                            String[] desc = res.getStringArray(descriptionResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId); 
                            
                            // Copies the base playlist's metadata, so the expanded playlist keeps
                            // its author, category, description and version.
                            expander.author = basePlaylist.author; 
                            expander.category = basePlaylist.category; 
                            expander.description = basePlaylist.description;
                            expander.version = basePlaylist.version;

                            Playlist.PlaylistExpander expansion =
                                expander.addTracks(files, titles, desc, trackTypes);
                            expandedPlaylist = expansion.build();
                        }
                        else
                        {
                            expandedPlaylist = null;                            
                        }
                    }
                    else
                    {
                        expandedPlaylist = null;
                    }
                }
                
                // A cancel during addTracks or build ends as CANCELLED_EXPANDING even when a
                // playlist was built.
                if(expander != null && expander.isCancelled() == true) 
                {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                if(expandedPlaylist == null)                
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                setStatus(PlaylistStatus.EXPANDED);

                AudioService.onPlaylistExpanded(initialPlaylist);
                
                if(expandedPlaylist != null)
                {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaces the current playlist before the broadcast, so a later SAVE writes
                    // the expanded one.
                    setCurrentPlaylist(expandedPlaylist);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }                    

                // The save runs within the same intent, so its SAVED or ERROR_SAVING status
                // replaces EXPANDED.
                if(saveAfterExpanding)
                {
                    savePlaylist(expandedPlaylist, fileName);
                }
            }
            else if(ACTION_SAVE.equals(action))
            {  
                setStatus(PlaylistStatus.SAVING);
                
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Writes whatever the static field holds; with no current playlist the result is
                // ERROR_SAVING.
                final Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, fileName);                
            }
            else if(ACTION_CANCEL.equals(action))
            {  
                // Cancelling is handled in onStartCommand
            }
        }        
    }

    /**
     * Runs on the main thread even while onHandleIntent is busy, so CANCEL takes effect at once
     * instead of waiting in the queue; super.onStartCommand still queues the intent, which is why
     * onHandleIntent has an empty CANCEL branch.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent != null)
        {
            final String action = intent.getAction();

            if(ACTION_CANCEL.equals(action))
            {
                cancelled = true; // makes pending loads and expansions end as cancelled
                
                if(loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if(expander != null)
                    expander.cancel();
                
                stopSelf();
            }
        }
        
        return super.onStartCommand(intent, flags, startId);
    }
 }
