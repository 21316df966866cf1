/*
 * Loads, expands and saves a playlist on the IntentService worker thread. It reports progress as a
 * status kept in shared preferences and reports outcomes as local broadcasts. onHandleIntent
 * dispatches on the action. LOAD goes through loadPlaylist and its age check. EXPAND builds a new
 * playlist from the held one plus four string-array resources, then may call savePlaylist. SAVE
 * writes the held playlist. The held playlist lives in a static field, so other components reach
 * it and the persisted status through the static methods. A CANCEL intent flags the running loader
 * or expander from the main thread before the worker reaches it.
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

public class Audio442212_PlaylistManager extends IntentService
{
    public Audio442212_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio442212_PlaylistManager");
    }

    /**
     * The loader and expander fields are volatile because the worker thread assigns them, while
     * onStartCommand and onDestroy on the main thread read them to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistStorage;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * setStatus mirrors this field into shared preferences, and broadcasts send its name as their
     * STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand and not reset anywhere in this class, so it
     * stays set for the rest of this instance's life.
     */
    private volatile boolean cancelled;

    // The most recently loaded or expanded playlist, or null if none has been loaded.
    private static Playlist loadedPlaylist;

    /**
     * All broadcasts from this service go through this in-process manager, so only receivers
     * registered with LocalBroadcastManager in the same app get them.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; used only when a LOAD intent has no max-age
     * extra.
     */
    private static final long DEFAULT_MAX_PLAYLIST_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Builds a LOAD intent with a max age of 0, which turns off loadPlaylist's age check because
     * that check needs maxAgeMillis > 0; such loads never end STALE.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent action = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.action.LOAD", null, context, Audio442212_PlaylistManager.class);
        action.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
        action.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return action;
    }

    /**
     * Returns null when the playlist is stale, missing, unreadable or cancelled, or when the
     * loader failed. After a cancel the status stays at whatever the caller set (LOADING); a
     * failure without an exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis)
    {
        Playlist newPlaylist = null;
        // A new loader is made for every load and kept in the field so a CANCEL or onDestroy can
        // mark it cancelled while open runs.
        playlistStorage = new Playlist.PlaylistLoader();
        if (playlistStorage != null)
        {
            try
            {
                // The current time is taken before open, so time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();

                playlistStorage.open(this, filename);
                if (!playlistStorage.isCancelled() && !playlistStorage.hasFailed())
                {
                    // A negative age (timestamp in the future) also counts as stale.
                    long age = now - playlistStorage.timestamp;
                    // Example with maxAgeMillis 86,400,000: a timestamp 90,000,000 ms old gives
                    // age > max, so the status becomes STALE and null is returned; an age of 1,000
                    // ms goes on to build.
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else
                    {
                        // AudioService hears of the new playlist here, before onHandleIntent
                        // stores it in loadedPlaylist and broadcasts.
                        newPlaylist = playlistStorage.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(newPlaylist);
                    }
                }
                else if (playlistStorage.hasFailed())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return newPlaylist;
    }

    /**
     * Reads the status name that setStatus last committed, from any context, without needing a
     * service instance; returns UNKNOWN if none was ever written.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
            contextWrapper.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            if (prefs.contains("STATUS"))  // If we have stored a status value
            {
                // Enum.valueOf needs the stored string to be an exact constant name, which holds
                // for values written by setStatus.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Gives the common start of this service's action and broadcast names.
     */
    public static String getActionPrefix()
    {
        return "com.jalvomex.nadadering.mobilelegends.Audio442212" + ".PlaylistManager.";
    }

    /**
     * Static, so the playlist outlives any single service instance and EXPAND and SAVE can work on
     * one set from elsewhere.
     */
    static void setLoadedPlaylist(Playlist pl) { loadedPlaylist = pl; }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Saves the playlist; called at the end of an expand, or as a separate action.
        boolean success = false;

        // A null playlist, or a null or empty filename, skips the write and falls through to
        // ERROR_SAVING with an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            // SAVING makes isSavingOrExpanding true during the write and keeps onDestroy from
            // cancelling the loader.
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the given playlist for writing and is stored in the field like a
            // load's loader.
            playlistStorage = new Playlist.PlaylistLoader(playlist);
            if (playlistStorage == null)
                return;
            try
            {
                playlistStorage.save(this, filename);
                // success becomes true only if save returns without an IOException; an exception
                // leaves it false and ends in ERROR_SAVING below.
                success = true;
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        if (!success)
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Sent with status already ERROR_SAVING, so the broadcast's STATUS extra names that
            // value.
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus in any component sees the new
     * value.
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs =
            getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null)
            {
                edit.putString("STATUS", newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Sends the current status name, so every caller sets the status first; the filename and id
     * extras are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
        {
            broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null)
        {
            broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getLoadedPlaylist()
    {
        return loadedPlaylist;
    }

    /**
     * These three checks read the persisted status, not the field, so they answer even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Obtained here because onCreate runs before any intent reaches onHandleIntent, and every
        // broadcast path uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread while the worker may still be busy; it flags a running or pending
     * loader unless a save is under way, and cancels a running or pending expander.
     */
    @Override
    public void onDestroy()
    {
        // If loading, attempt to cancel.
        if (status != PlaylistStatus.SAVING && playlistStorage != null && (playlistStorage.isRunning() || playlistStorage.isPending()))
            playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        // Runs on the worker thread and handles one intent at a time, in the order the intents
        // arrived.
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.action.LOAD".equals(action))
            {
                Playlist fromStorage = null;
                // LOADING is set before the filename is checked, so isLoadingOrExpanding reports
                // true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is missing; intents from
                // createLoadIntent carry 0.
                long maxAgeMillis = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DEFAULT_MAX_PLAYLIST_AGE_MILLISECS);

                if (filename != null && !"".equals(filename))
                {
                    fromStorage = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation outranks the load result: the flag from onStartCommand, a
                    // cancelled loader, or a cancelled expander left from an earlier EXPAND each
                    // produce CANCELLED_LOADING.
                    if (cancelled || (playlistStorage != null && playlistStorage.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else
                    {
                        if (fromStorage != null)
                        {
                            if (fromStorage != null)
                            {
                                Intent broadcast = new Intent();
                                broadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // loadedPlaylist is replaced before sending, so receivers calling
                                // getLoadedPlaylist see the new playlist.
                                loadedPlaylist = fromStorage;
                                broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", fromStorage.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }
                        }
                        else
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status sent here can be STALE, NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
                else
                {
                    // A missing or empty filename never reaches loadPlaylist.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.action.EXPAND".equals(action))
            {
                Playlist newPlaylist = null;
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist most recently stored by LOAD, EXPAND or
                // setLoadedPlaylist.
                Playlist playlist = loadedPlaylist;
                if (playlist != null)
                {
                    String playlistId = playlist.id;  // Not the expanded playlist

                    // Each missing resource-ID extra becomes 0, which is not a valid resource ID
                    // for getStringArray, so callers supply all four.
                    int filesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                    // Saving is requested only when the filename is not empty; a null filename
                    // still passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename) ? intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    // A cancel that arrived before the expansion started ends the work here, with
                    // only the original id in the error broadcast.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null)
                    {
                        Resources resources = getResources();
                        if (resources != null)
                        {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while addTracks runs.
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (playlistExpander != null)
                            {
                                String[] fileNames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // Create the expanded playlist with tracks.
                                playlistExpander.description = playlist.description;
                                playlistExpander.author = playlist.author;
                                playlistExpander.category = playlist.category;
                                playlistExpander.version = playlist.version;

                                // The four arrays go to addTracks in files, titles, descriptions,
                                // track-types order.
                                newPlaylist = playlistExpander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander wins over any playlist it built.
                    if (playlistExpander != null && playlistExpander.isCancelled())  // if cancelled
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (newPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the held one before the broadcast, so
                            // a following SAVE writes the expanded version.
                            loadedPlaylist = newPlaylist;
                            broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so the status then moves on
                        // to SAVED or ERROR_SAVING.
                        if (save)
                        {
                            savePlaylist(newPlaylist, filename);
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
                    // No playlist was held, so the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.action.SAVE".equals(action))
            {
                // With no held playlist or no filename, savePlaylist turns this into ERROR_SAVING
                // and an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist, intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME"));
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.action.CANCEL".equals(action))
            {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Runs on the main thread for every start request before the intent is queued, so a CANCEL
     * takes effect while the worker is still busy.
     */
    @Override
    public int onStartCommand (final Intent intent, int flags, int startId)
    {
        if (intent != null && "com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;
            if (playlistStorage != null)
                playlistStorage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // stopSelf stops the service, and onDestroy then repeats the cancel checks.
            stopSelf();
        }

        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
