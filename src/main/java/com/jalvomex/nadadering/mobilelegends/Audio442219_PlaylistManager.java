/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome to in-app receivers through LocalBroadcastManager. Each step records a
 * PlaylistStatus both in the status field and in private SharedPreferences, so the static helpers
 * can query progress from any component without a reference to the service. The loaded or expanded
 * playlist is kept in a static field that getCurrentPlaylist and setCurrentPlaylist expose. EXPAND
 * and SAVE work on whatever that field holds, so a LOAD or a setCurrentPlaylist call must come
 * first. CANCEL is handled on the main thread in onStartCommand, which flags the shared loader and
 * expander so the worker sees the cancel between its steps.
 */
package com.jalvomex.nadadering.mobilelegends;

import static com.jalvomex.nadadering.mobilelegends.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio442219_PlaylistManager extends IntentService {
    /**
     * Shared with onStartCommand and onDestroy, which run on the main thread, so they can flag the
     * worker's current loader as cancelled; volatile makes the new reference visible across
     * threads. savePlaylist also stores its loader here.
     */
    private volatile Playlist.PlaylistLoader   playlistLoader;
    /**
     * Holds the expander of the latest EXPAND so a cancel arriving on the main thread can reach
     * it.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a CANCEL and not cleared anywhere in this class, so every later LOAD or EXPAND
     * handled by the same service instance ends as cancelled.
     */
    private volatile boolean                   cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the last status set here, read by onDestroy and put into the STATUS extra
     * of broadcasts; getStatus reads the persisted copy instead.
     */
    private volatile PlaylistStatus            status            = UNKNOWN;
    /**
     * Static, so it outlives a single service instance and is shared with callers of the static
     * accessors.
     */
    private static   Playlist        currentPlaylist;

    public Audio442219_PlaylistManager() {
        super("Audio442219_PlaylistManager");
    }

    /**
     * Builds a LOAD intent whose max age is 0, which turns off the freshness check in loadPlaylist
     * so the file is used however old it is; without this extra, onHandleIntent would default to
     * one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.action.LOAD", null, context, Audio442219_PlaylistManager.class);

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Loads the playlist from the given file; returns null if it is older than maxAgeMillis.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist            playlist = null;
        PlaylistStatus      statusNotFresh;
        Playlist.PlaylistLoader topLevelPlaylistLoader;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return null;
        }
        try {
            // Time is taken before opening, so time spent inside open does not count toward the
            // file's age.
            long currentTimeMillis = System.currentTimeMillis();

            // open leaves its result in the loader: cancel and failure are flags checked below,
            // and timestamp is read only after both are clear.
            playlistLoader.open(this, filename);
            // A cancel returns null without changing the status; the caller then checks for
            // cancellation. A failure sets ERROR_LOADING.
            if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                if (playlistLoader.hasFailed()) {
                    setStatus(ERROR_LOADING);
                }
                return null;
            }
            long ageMillis = currentTimeMillis - playlistLoader.timestamp;

            // Example: with maxAgeMillis 86,400,000 (one day) and a file saved 90,000,000 ms ago,
            // the age exceeds the limit and the result is STALE; a timestamp later than now gives
            // a negative age and is also STALE. A max age of 0 or less skips this check.
            if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                setStatus(STALE);
                return null;
            }
            topLevelPlaylistLoader = playlistLoader;
            // FRESH is set only after build returns, and AudioService is told about the playlist
            // before onHandleIntent broadcasts it.
            playlist               = topLevelPlaylistLoader.build(this);
            setStatus(FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            statusNotFresh = NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            statusNotFresh = ERROR_LOADING;
        }
        // Both exception paths end here with playlist still null, so onHandleIntent sends
        // PLAYLIST_NOT_LOADED carrying this status.
        setStatus(statusNotFresh);
        return playlist;
    }

    /**
     * Reads the status persisted by setStatus, so any component with a context can check progress
     * even when this service is not running. With no stored value it returns UNKNOWN; a stored
     * string that is not a PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = UNKNOWN;
        String         preferencesNamespace;
        SharedPreferences sharedPreferences;

        preferencesNamespace = "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager";
        sharedPreferences    = contextWrapper.getSharedPreferences(preferencesNamespace, Context.MODE_PRIVATE);
        if (sharedPreferences == null || !sharedPreferences.contains("STATUS")) {
            status = UNKNOWN;
        } else {
            String statusText = sharedPreferences.getString("STATUS", UNKNOWN.name());

            status = PlaylistStatus.valueOf(statusText);
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Every action and broadcast string in this class begins with this prefix; the extra keys do
     * not.
     */
    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Writes the playlist to filename through a PlaylistLoader wrapping it, then broadcasts
     * PLAYLIST_SAVED with the filename. A null playlist, or a null or empty filename, ends as
     * ERROR_SAVING with an error broadcast and nothing written.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null ||
            filename == null ||
            filename.equals("")) {
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
            return;
        } else {
            setStatus(SAVING);
        }

        // Stored in the shared field while status is SAVING; onDestroy checks that status and so
        // leaves this loader unflagged during a save.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        Intent intent;
        try {
            playlistLoader.save(this, filename);
            setStatus(SAVED);
            intent = new Intent();
            intent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
            broadcaster.sendBroadcast(intent);
        } catch (IOException e) {
            // A write failure moves the status from SAVING to ERROR_SAVING, and no PLAYLIST_SAVED
            // broadcast is sent.
            e.printStackTrace();
            setStatus(ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory status and persists its name under STATUS. commit writes synchronously
     * on the worker thread, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        String         preferencesNamespace;
        SharedPreferences          sharedPreferences;
        SharedPreferences.Editor editor;

        status               = newStatus;
        preferencesNamespace = "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager";
        sharedPreferences    = getSharedPreferences(preferencesNamespace, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted status, so they report the last step recorded rather than
     * asking the worker thread.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == LOADING ||
            status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);

        return status == SAVING ||
            status == EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast in this class goes through this manager, which delivers only inside the
        // app's process; onCreate runs before any intent is handled, so it is always set by then.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is flagged cancelled only when status is not SAVING, so a save running at
        // shutdown is not interrupted through the flag; a pending or running expander is cancelled
        // regardless.
        if (status != SAVING &&
            playlistLoader != null &&
            (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistExpander != null &&
            (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     *
     * @param intent The value passed to {@link
     *               Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String             action = intent.getAction();
        Intent                   broadcastIntent;
        String                   filename, playlistId;
        boolean                  saveAfterExpanding;
        long                     refreshIfOlderThanMilliseconds;
        int                      filesResId, titleResId, descriptionsResId, trackTypesResId;
        Resources                resources;
        Playlist                 newExpandedPlaylist;

        if ("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.action.LOAD".equals(action)) {
            setStatus(LOADING);
            filename                       = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
            // Defaults to one day when the extra is absent; createLoadIntent always supplies 0.
            refreshIfOlderThanMilliseconds = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", TimeUnit.DAYS.toMillis(1));
            if (filename == null ||
                filename.equals("")) {
                setStatus(ERROR_LOADING);
                broadcastError(filename, null);
                return;
            } else {
                Playlist topLevelPlaylist = loadPlaylist(filename, refreshIfOlderThanMilliseconds);

                // Cancellation is checked before the null result, because a cancelled load also
                // returns null and must be reported as CANCELLED_LOADING, not as
                // PLAYLIST_NOT_LOADED.
                if (cancelled ||
                    (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                } else if (topLevelPlaylist == null) {
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                    // NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was loaded.
                    broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
                    broadcaster.sendBroadcast(broadcastIntent);
                    return;
                } else {
                    if (topLevelPlaylist != null) {
                        // Broadcast playlist intent, so listeners will know it's been done
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = topLevelPlaylist;
                        broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
                        broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", topLevelPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                    return;
                }
            }
        } else if ("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.action.EXPAND".equals(action)) {
            // Builds a new playlist from currentPlaylist plus the tracks read from four
            // string-array resources named in the intent extras.
            Playlist     oldTopLevelPlaylist, newTopLevelPlaylist = null;

            setStatus(EXPANDING);
            oldTopLevelPlaylist       = currentPlaylist;
            if (oldTopLevelPlaylist == null) {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            playlistId                = oldTopLevelPlaylist.id;
            // All four resource ids must be supplied: a missing extra defaults to 0, and
            // getStringArray throws Resources.NotFoundException for an id with no resource.
            filesResId                = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID"       , 0);
            titleResId                = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID"      , 0);
            descriptionsResId         = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
            trackTypesResId           = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID" , 0);
            filename                  = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
            // An empty filename turns saving off; a null filename still lets it through, and
            // savePlaylist then ends with ERROR_SAVING.
            saveAfterExpanding        = (!"".equals(filename)) &&
                                        intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
            newExpandedPlaylist       = null;
            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, oldTopLevelPlaylist.id);
                return;
            } else if ((resources = getResources()) != null) {
                // The expander keeps the old id and name, and the descriptive fields are copied
                // below, so receivers matching on PLAYLIST_ID see the same id after expansion.
                playlistExpander = new Playlist.PlaylistExpander(oldTopLevelPlaylist.id, oldTopLevelPlaylist.name);
                if (playlistExpander != null) {
                    String[] fileNames         = resources.getStringArray(filesResId);
                    String[] titles            = resources.getStringArray(titleResId);
                    String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                    String[] trackTypes        = resources.getStringArray(trackTypesResId);

                    playlistExpander.description = oldTopLevelPlaylist.description;
                    playlistExpander.author      = oldTopLevelPlaylist.author;
                    playlistExpander.category    = oldTopLevelPlaylist.category;
                    playlistExpander.version     = oldTopLevelPlaylist.version;
                    newExpandedPlaylist = playlistExpander.addTracks(fileNames, titles, descriptionsArray, trackTypes).build();
                }
            }
            // Checked after build, so a cancel that arrives while tracks are being added is
            // reported as CANCELLED_EXPANDING instead of as a result.
            if (playlistExpander != null &&
                playlistExpander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (newExpandedPlaylist != null) {
                setStatus(EXPANDED);
                AudioService.onPlaylistExpanded(oldTopLevelPlaylist);
                newTopLevelPlaylist = newExpandedPlaylist;
                if (newTopLevelPlaylist != null) {
                    // Broadcast playlist intent, so listeners will know it's been done
                    broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = newTopLevelPlaylist;
                    broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", newTopLevelPlaylist.id);
                    broadcaster.sendBroadcast(broadcastIntent);
                }
                // Saving runs only after the EXPANDED broadcast, so a failed save does not undo
                // the expansion; savePlaylist moves the status on to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(newTopLevelPlaylist, filename);
                }
            } else {
                setStatus(ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
            return;
        } else if ("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.action.SAVE".equals(action)) {
            setStatus(SAVING);
            // Saves whatever currentPlaylist holds; savePlaylist itself rejects a null playlist or
            // filename.
            savePlaylist(currentPlaylist, intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME"));
        } else if ("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * The STATUS extra is read from the field at call time, so each caller sets the status first;
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent;

        // Broadcast error intent, so listeners will know something's not good
        broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME"   , filename    );
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while the worker is still busy with an earlier request; the worker sees it
        // through the volatile fields.
        if (intent != null &&
            "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            // After flagging, stopSelf asks the system to stop the service, which leads to
            // onDestroy.
            stopSelf();
        }
        // The CANCEL intent is still queued here, so onHandleIntent later receives it and does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
