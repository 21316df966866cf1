/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Each step's status is written to shared preferences, so other components can query it through
 * the static helpers, and results go out as local broadcasts whose actions start with
 * ACTION_PREFIX. A load reads a file through a PlaylistLoader and, if it is recent enough, makes
 * it the static current playlist. An expand builds a new playlist from the current one plus four
 * string-array resources and can then save it, while a save writes the current playlist.
 * Cancellation arrives through onStartCommand on the main thread, which sets the volatile flag and
 * cancels whichever loader or expander the worker thread has stored in the shared fields.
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
 * This IntentService will load a playlist from a file, save it to a file, or "expand" a playlist
 * with the tracks listed in string array resources.
 * 
 * Summary of external actions supported by this service:
 * 
 * <ul>
 * <li>{@link #ACTION_LOAD} - a playlist is loaded from the named file.</li>
 * <li>{@link #ACTION_EXPAND} - the current playlist is expanded, and optionally saved.</li>
 * <li>{@link #ACTION_SAVE} - the current playlist is saved to the named file.</li>
 * <li>{@link #ACTION_CANCEL} - cancel the currently executing action.</li>
 * 
 * </ul>
 * 
 * Results are reported with local broadcasts.
 */
public class Audio442222_PlaylistManager extends IntentService
{
    /**
     * The incoming actions and, through getActionPrefix, every outgoing broadcast action start
     * with this prefix, so a receiver must filter on the prefix joined to a BROADCAST_ name.
     */
    private static final String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.";
    private static final String PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager";
    private static final String EXTRA_PREFIX = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.";

    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * These are bare suffixes; every send prepends getActionPrefix() before using one as an
     * action.
     */
    static final String BROADCAST_ERROR = "broadcast.ERROR";
    static final String BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";

    /**
     * The filename and playlist-id extras are read from incoming intents and also written into
     * outgoing broadcasts; STATUS_EXTRA carries a PlaylistStatus constant name.
     */
    static final String PLAYLIST_FILENAME_EXTRA = EXTRA_PREFIX + "FILENAME";
    static final String PLAYLIST_MAX_AGE_EXTRA = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    static final String STATUS_EXTRA = EXTRA_PREFIX + "STATUS";
    static final String PLAYLIST_ID_EXTRA = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String FILES_RES_ID_EXTRA = EXTRA_PREFIX + "FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA = EXTRA_PREFIX + "TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    static final String SAVE_AFTER_EXPANDING_EXTRA = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String STATUS_PREF = "STATUS";
    /**
     * buildLoadIntent sends this value, and loadPlaylist treats any max age of zero or less as no
     * age limit.
     */
    private static final long ZERO_MILLISECS = 0L;
    /**
     * One day, which is 24 × 60 × 60 × 1000 ms; it applies only when a load intent has no max-age
     * extra.
     */
    private static final long DEFAULT_PLAYLIST_EXPIRY_MILLISECS = 86400000L;

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * nothing in this class clears it, so it stays set for this service instance.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory copy of the last setStatus value; broadcasts read this field, while the static
     * query helpers read the persisted preference instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives any one service instance; it is the input for ACTION_EXPAND and
     * ACTION_SAVE and is replaced after a successful load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Creates the service, naming its worker thread.
     */
    public Audio442222_PlaylistManager()
    {
        super("Audio442222_PlaylistManager");
    }

    static Intent buildLoadIntent(final Context context, final String filename)
    {
        // An explicit component intent, so it is delivered to this service and handled as
        // ACTION_LOAD.
        Intent i = new Intent(ACTION_LOAD, null, context, Audio442222_PlaylistManager.class);
        i.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        i.putExtra(PLAYLIST_MAX_AGE_EXTRA, ZERO_MILLISECS);
        return i;
    }

    /**
     * Returns null when the read is cancelled, fails, finds no file, hits an IOException or finds
     * a playlist older than maxAgeInMillis. A failed read, or a missing, unreadable or stale file,
     * also sets the matching status.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis)
    {
        Playlist playlist = null;
        // Kept in a field rather than a local so that onStartCommand and onDestroy can cancel it
        // while open is reading.
        loader = new Playlist.PlaylistLoader();
        if (loader != null)
        {
            try
            {
                // Taken before the file is read, so time spent reading does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();

                // Read the playlist file
                loader.open(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed())
                {
                    long savedTime = loader.timestamp;
                    long age = now - savedTime;
                    // With maxAge 86400000 and a file saved 3600000 ms ago, age is 3600000, which
                    // is within range, so the playlist is fresh; a timestamp in the future gives a
                    // negative age and counts as stale unless maxAge is zero or less.
                    boolean newer = maxAgeInMillis <= 0 || (age >= 0 && age <= maxAgeInMillis);

                    if (newer)
                    {
                        playlist = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent sends
                        // the loaded broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed())
                {
                    // A loader that was cancelled but did not fail sets no status here;
                    // onHandleIntent detects the cancellation and reports it.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            }
            catch (FileNotFoundException fnf)
            {
                // Caught before IOException because FileNotFoundException is a subclass of it and
                // would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any context even when this service is not
     * running; a missing preference yields UNKNOWN, and valueOf throws IllegalArgumentException
     * for a stored string that names no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper wrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PREF))
        {
            String statusPref = prefs.getString(STATUS_PREF, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusPref);
        }
        return status;
    }

    public static String getActionPrefix()
    {
        return ACTION_PREFIX;
    }

    /**
     * Lets callers supply the playlist that later expand and save requests operate on.
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename)
    {
        // A null playlist, or a null or empty filename, skips the write and reports ERROR_SAVING
        // through an error broadcast.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field while status is SAVING, which makes onDestroy leave this
            // write uncancelled.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null)
            {
                try
                {
                    loader.save(this, filename);
                    // SAVED is recorded before the broadcast, so a receiver that calls getStatus
                    // already sees it.
                    setStatus(PlaylistStatus.SAVED);

                    // Construct intent
                    Intent localIntent = new Intent();
                    localIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

                    // Broadcast
                    broadcaster.sendBroadcast(localIntent);
                }

                catch (IOException ioe)
                {
                    ioe.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    // The error broadcast carries the filename but no playlist id.
                    broadcastError(filename, null);
                }
            }
        }
        else
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preference together; commit writes synchronously, so a status
     * query made right after this call sees the new value.
     */
    private void setStatus(final PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(STATUS_PREF, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the status field at send time, so callers set the status first;
     * a null filename or id is left out of the intent.
     */
    private void broadcastError(final String filename, final String id)
    {
        // Construct intent
        Intent localIntent = new Intent();
        localIntent.setAction(getActionPrefix() + BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(STATUS_EXTRA, status.name());
        if (filename != null)
        {
            localIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
        }
        if (id != null)
        {
            localIntent.putExtra(PLAYLIST_ID_EXTRA, id);
        }

        // Broadcast
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * The playlist most recently set, loaded or expanded.
     * 
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * This and the two helpers below read the persisted status, so they reflect the last step
     * written even from another component.
     */
    static boolean isExpanding(final ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper wrapper)
    {
        PlaylistStatus status = getStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // onCreate runs before any intent is handled, so broadcaster is set before onHandleIntent
        // uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is allowed to finish; a pending or running load is stopped by marking
        // its state CANCELLED.
        if (status != PlaylistStatus.SAVING)
        {
            if (loader != null && (loader.isPending() || loader.isRunning()))
            {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning()))
        {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                // An intent without this extra gets the one-day default, while buildLoadIntent
                // passes zero for no limit.
                final long maxAgeInMillis = intent.getLongExtra(PLAYLIST_MAX_AGE_EXTRA,
                    DEFAULT_PLAYLIST_EXPIRY_MILLISECS);
                if (filename != null && !"".equals(filename))
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Cancellation is checked after loadPlaylist returns and takes priority, so a
                    // playlist that was read anyway is discarded and CANCELLED_LOADING is sent as
                    // an error.
                    if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            // Construct intent
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, so receivers can fetch the new
                            // playlist with getCurrentPlaylist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);
                            localIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);

                            // Broadcast
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                    else
                    {
                        // Construct intent
                        Intent localIntent = new Intent();
                        localIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_NOT_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // This is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
                        localIntent.putExtra(STATUS_EXTRA, status.name());
                        localIntent.putExtra(PLAYLIST_FILENAME_EXTRA, filename);

                        // Broadcast
                        broadcaster.sendBroadcast(localIntent);
                    }
                }
                else
                {
                    // A missing or empty filename fails at once, without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action))
            {
                // Set first, so isExpanding and isLoadingOrExpanding report true for the whole
                // expansion.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistToExpand = getCurrentPlaylist();
                if (playlistToExpand != null)
                {
                    String id = playlistToExpand.id;

                    // Each resource id defaults to 0 when its extra is absent, and
                    // Resources.getStringArray throws NotFoundException for an id it cannot
                    // resolve.
                    int filesResourceId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResourceId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResourceId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResourceId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);

                    // A null filename passes this check because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean savePlaylist = !"".equals(filename)
                        && intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before expansion starts returns early, without reading
                    // resources or building anything.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else
                    {
                        if (playlistToExpand != null)
                        {
                            Resources resources = getResources();
                            if (resources != null)
                            {
                                // The expander is stored in the field so a cancel can reach it;
                                // the original playlist's id, name and metadata are copied, and
                                // build() produces the new playlist from the added tracks.
                                expander = new Playlist.PlaylistExpander(playlistToExpand.id,
                                    playlistToExpand.name);
                                if (expander != null)
                                {
                                    String[] filesArray = resources.getStringArray(filesResourceId);
                                    String[] titlesArray = resources.getStringArray(titlesResourceId);
                                    String[] descriptionsArray = resources.getStringArray(descriptionsResourceId);
                                    String[] trackTypesArray = resources.getStringArray(trackTypesResourceId);

                                    expander.description = playlistToExpand.description;
                                    expander.author = playlistToExpand.author;
                                    expander.category = playlistToExpand.category;
                                    expander.version = playlistToExpand.version;

                                    expandedPlaylist = expander.addTracks(
                                        filesArray,
                                        titlesArray,
                                        descriptionsArray,
                                        trackTypesArray).build();
                                }
                            }
                        }
                    }

                    // Cancellation during expansion takes priority over a built result, which is
                    // then dropped.
                    if (expander != null && expander.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (expandedPlaylist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is passed the playlist that was expanded from, not the
                        // newly built one.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        if (expandedPlaylist != null)
                        {
                            // Construct intent
                            Intent localIntent = new Intent();
                            localIntent.setAction(getActionPrefix() + BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);

                            // Broadcast
                            broadcaster.sendBroadcast(localIntent);
                        }

                        if (savePlaylist)
                        {
                            // The save runs after the EXPANDED broadcast and moves the status on
                            // to SAVING, then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else
                {
                    // With no current playlist, the error broadcast carries neither a filename nor
                    // an id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again; a null current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(PLAYLIST_FILENAME_EXTRA);
                Playlist playlist = getCurrentPlaylist();
                savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // Nothing to do here - this action is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        // This runs on the main thread as soon as the intent arrives, so a cancel takes effect
        // without waiting behind queued work; super still queues the intent, and onHandleIntent
        // ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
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

            // Asks the service to stop, which leads to onDestroy once the current work ends.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
