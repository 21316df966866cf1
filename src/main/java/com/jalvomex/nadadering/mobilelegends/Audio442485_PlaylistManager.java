/*
 * Loads, expands and saves playlists on the IntentService's worker thread. Load accepts a playlist
 * file only if it is no older than a max age, expand rebuilds the current playlist from four
 * string-array resources and may then save it, and save writes the current playlist to a file.
 * Each outcome is stored as a status string in shared preferences, which the static helpers read
 * from any context, and is also sent as a local broadcast carrying the filename, playlist id or
 * status. Expand and save work on the static currentPlaylist, so a load or setCurrentPlaylist call
 * must come first. Cancel intents are acted on in onStartCommand, so they can flag the loader and
 * expander of the work already running.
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

public class Audio442485_PlaylistManager extends IntentService
{
    public static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.action.EXPAND";
    public static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String PREF_STATUS = "STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * The default max age for load intents that carry no max-age extra: 86,400,000 ms is 86,400 s,
     * which is 24 hours.
     */
    public static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
    protected static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager";
    /**
     * Static, so it is shared by every instance of the service; it is replaced only by a
     * successful load or expand, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because onStartCommand sets it on the main thread and onHandleIntent reads it on
     * the worker thread. It is never reset in this class, so once it is set, later load and expand
     * intents handled by the same instance report cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the persisted status; broadcastError reads this field, so callers set the status
     * before they broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Held in fields so that onStartCommand and onDestroy, which run on the main thread, can
     * cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio442485_PlaylistManager()
    {
        super("Audio442485_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename)
    {
        Intent load = new Intent(ACTION_LOAD, null, context, Audio442485_PlaylistManager.class);
        load.putExtra(EXTRA_FILENAME, filename);
        // A max age of zero makes loadPlaylist accept the file at any age.
        load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return load;
    }

    /**
     * Returns the playlist only if it loaded and is young enough. Otherwise it returns null with
     * status STALE, NOT_FOUND or ERROR_LOADING (also when the loader failed), or with status
     * still LOADING when the loader was cancelled.
     */
    private Playlist loadPlaylist(String filename, long max_age)
    {
        // Stored in the field before open so that a cancel arriving during open can reach this
        // loader.
        loader = new Playlist.PlaylistLoader();

        if (loader != null)
        {
            try
            {
                // The age is loader.timestamp measured against this moment. For example, a
                // timestamp 1,000 ms earlier with max_age 86,400,000 gives age 1,000, which is
                // accepted. A timestamp in the future gives a negative age, which is rejected
                // unless max_age is zero or less.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long age = now - loader.timestamp;

                    // A max age of zero or less accepts a playlist of any age
                    if ((max_age <= 0L) || ((age >= 0L) && (age <= max_age)))
                    {
                        Playlist playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                        return playlist;
                    }
                    else
                    {
                        // A stale playlist is not built, and control falls through to the final
                        // return null.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else
                {
                    if (!loader.isCancelled())
                    {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
            }
            catch (FileNotFoundException e)
            {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return null;
    }

    /**
     * Lets other components ask for the last persisted status without a reference to the service.
     * Returns UNKNOWN when no status has ever been written.
     */
    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains(PREF_STATUS))
        {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    public static String getPrefsName()
    {
        return "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.";
    }

    /**
     * Lets callers seed the playlist that later expand and save intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, skips saving and goes straight to ERROR_SAVING
     * with an error broadcast. An IOException during the save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        if ((playlist != null) && (filename != null) && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Kept in the loader field. While the status is SAVING, onDestroy leaves this loader
            // running.
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader == null)
            {
                return;
            }

            try
            {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction(BROADCAST_SAVED);
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(broadcast);
                // The return keeps a successful save from reaching the error path below.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        // Uses commit rather than apply, so the status is written before this call returns and
        // readStatus callers see it at once.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistID)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The status comes from the field, which callers have just set. A cancelled load, for
        // example, sends CANCELLED_LOADING.
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (filename != null)
        {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistID != null)
        {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context)
    {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created before any intent is handled, because every broadcast in this class goes through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A load is cancelled when the service is destroyed, but a save is left alone so the file
        // write can finish.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isPending() || loader.isRunning()))
        {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action))
            {
                // LOADING is persisted before the filename is checked, so a bad filename briefly
                // shows as LOADING and then as ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                long max_age = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLISECS);

                if ((filename != null) && !"".equals(filename))
                {
                    Playlist loaded = loadPlaylist(filename, max_age);

                    // Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
                    // even when loadPlaylist did return a playlist.
                    if ((cancelled || ((loader != null) && loader.isCancelled())) || ((expander != null) && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    else if (loaded == null)
                    {
                        // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                        return;
                    }
                    else if (loaded != null)
                    {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only here, on a successful load.
                        currentPlaylist = loaded;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, loaded.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                }
                else
                {
                    // Reached when the intent carries a null or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                String playlist_id = null;
                Playlist current = currentPlaylist;
                // Each resource id stays 0 when its extra is missing or when there is no current
                // playlist.
                int files_res_id = 0;
                int titles_res_id = 0;
                int descriptions_res_id = 0;
                int track_types_res_id = 0;
                boolean save_after_expanding = false;
                Playlist expanded = null;
                String filename = null;

                if (current != null)
                {
                    playlist_id = current.id;
                    files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saving is requested only when the flag is true and the filename is not
                    // empty. A null filename still passes this test, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
                    {
                        save_after_expanding = true;
                    }

                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        return;
                    }
                    else if (current != null)
                    {
                        Resources resources = getResources();

                        if (resources != null)
                        {
                            // Stored in the field before the tracks are added, so a cancel during
                            // the build can reach it.
                            expander = new Playlist.PlaylistExpander(current.id, current.name);

                            if (expander != null)
                            {
                                String[] files = resources.getStringArray(files_res_id);
                                String[] titles = resources.getStringArray(titles_res_id);
                                String[] descriptions = resources.getStringArray(descriptions_res_id);
                                String[] track_types = resources.getStringArray(track_types_res_id);
                                // Copies the current playlist's metadata so that the expanded
                                // playlist keeps it.
                                expander.description = current.description;
                                expander.author = current.author;
                                expander.category = current.category;
                                expander.version = current.version;
                                expanded = expander.addTracks(files, titles, descriptions, track_types).build();
                            }
                        }
                    }

                    // A cancel that arrives during the build is reported as CANCELLED_EXPANDING,
                    // even if build returned a playlist.
                    if ((expander != null) && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }
                    else if (expanded != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is called before currentPlaylist is replaced and before the
                        // EXPANDED broadcast.
                        AudioService.onPlaylistExpanded(current);

                        if (expanded != null)
                        {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (save_after_expanding)
                        {
                            // The save runs after the EXPANDED broadcast, so listeners hear
                            // EXPANDED first and then SAVED or an error.
                            savePlaylist(expanded, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlist_id);
                        return;
                    }
                }
                else
                {
                    // Without a current playlist there is nothing to expand, so the error
                    // broadcast carries no playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // The filename may be null or empty; savePlaylist then reports ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action))
            {
                // onStartCommand runs before the intent is queued, so this flag is set while an
                // earlier intent may still be running on the worker thread.
                cancelled = true;

                if (loader != null)
                {
                    // Marking the loader state CANCELLED is what isCancelled checks in
                    // loadPlaylist and onHandleIntent observe.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null)
                {
                    expander.cancel();
                }

                // Stops the service after the current work, which leads to onDestroy cancelling
                // anything still pending or running.
                stopSelf();
            }
        }

        // The cancel intent is still passed to super and queued, and onHandleIntent then does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
