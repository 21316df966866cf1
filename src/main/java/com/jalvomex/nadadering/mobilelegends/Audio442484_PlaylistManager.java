/*
 * A background service that takes LOAD, EXPAND, SAVE and CANCEL intents and works on one shared
 * playlist. Every intent except CANCEL runs one at a time on the IntentService worker thread. LOAD
 * reads a playlist file through a Playlist.PlaylistLoader, EXPAND adds tracks from four
 * string-array resources through a Playlist.PlaylistExpander, and SAVE writes the playlist back.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, and the
 * static isLoading, isExpanding and isSaving helpers read it from there. A loaded or expanded
 * playlist becomes the static current playlist, so EXPAND and SAVE need an earlier LOAD or a
 * setCurrentPlaylist call; results go out as local broadcasts.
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

public class Audio442484_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read on the main thread in onDestroy; volatile makes each
     * write visible across the two threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by handleActionCancel on the main thread and polled by onHandleIntent on the worker
     * thread; within one service instance it is only ever set to true.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save so that a cancel from the main thread can reach
     * it; savePlaylist replaces it with a loader that wraps the playlist to save.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist; it is replaced only on a successful load or expansion, or through
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio442484_PlaylistManager() {
        super("Audio442484_PlaylistManager");
    }

    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.";
    }

    static Intent createLoadIntent(Context context, String filename) {
        // A max age of zero turns off the staleness check, so the playlist is loaded whatever its age
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.action.LOAD", null, context, Audio442484_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) 0);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when the key has never been written. The stored string must be a
     * PlaylistStatus constant name, because valueOf rejects any other; setStatus keeps this rule
     * by writing status.name().
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        // The status is kept in the shared preferences so that other components can read it
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = context.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager", Context.MODE_PRIVATE);
        if ((sharedPreferences != null ) && (sharedPreferences.contains("STATUS"))) {
            status = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * EXPANDING counts as loading here, and isSaving also counts it as saving, so during an
     * expansion both helpers return true.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained in onCreate because the service context is only usable once onCreate runs.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress its loader is left alone, so the write is not marked
        // cancelled; a pending or running load is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        // An expansion is cancelled whatever the status is.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // When the extra is absent the default is one day.
                // createLoadIntent passes 0, which turns the age check off.
                final long maxAge = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty filename ends the load at once with ERROR_LOADING; for a null
                // filename broadcastError adds no FILENAME extra.
                if ((filename != null) && (!"".equals(filename))) {
                    playlist = loadPlaylist(filename, maxAge);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Was the loading cancelled?
                if (cancelled || ( loader != null && loader.isCancelled() ) || ( expander != null && expander.isCancelled() ) ) {
                    // The cancel check runs before the null check, so a cancelled load reports
                    // CANCELLED_LOADING through the ERROR broadcast even though loadPlaylist
                    // returned null; a cancelled loader leaves the status at LOADING until this
                    // point.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Was playlist loaded successfully ?
                if (playlist == null) {
                    // No, broadcast error
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist set (STALE, NOT_FOUND or
                    // ERROR_LOADING), which lets receivers tell why nothing was loaded.
                    broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
                    broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    return;
                }
                else {
                    // Yes, broadcast OK
                    broadcastLoadedPlaylist(filename, playlist);
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on the playlist left by an earlier LOAD, EXPAND or
                // setCurrentPlaylist.
                final Playlist playlistToExpand = Audio442484_PlaylistManager.currentPlaylist;
                if (playlistToExpand == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistIdToExpand = playlistToExpand.id;
                Playlist expandedPlaylist = null;
                // The four resource ids default to 0, and each must name a string array, because
                // Resources.getStringArray throws Resources.NotFoundException for an id that does
                // not exist; the four arrays are passed to addTracks together.
                int filesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // An empty filename turns the save off; a null filename still reads the flag, and
                // savePlaylist then rejects it with ERROR_SAVING.
                final boolean saveAfterExpanding = ("".equals(filename)) ? false : intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                }
                else if (playlistToExpand != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (this.expander != null) {
                            final String[] fileNames = resources.getStringArray(filesResId);
                            final String[] fileTitles = resources.getStringArray(titlesResId);
                            final String[] fileDescriptions = resources.getStringArray(descriptionResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            this.expander.description = playlistToExpand.description;
                            this.expander.author = playlistToExpand.author;
                            this.expander.version = playlistToExpand.version;
                            this.expander.category = playlistToExpand.category;

                            expandedPlaylist = this.expander.addTracks(fileNames, fileTitles, fileDescriptions, trackTypes).build();
                        }
                    }
                }

                // Checked after build, so a cancel that arrives during the expansion wins even
                // when build returned a playlist.
                if (this.expander != null && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdToExpand);
                }
                else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // The order matters: AudioService gets the playlist as it was before
                        // expansion, then broadcastExpandedPlaylist replaces currentPlaylist with
                        // the expanded one, and only that expanded playlist is saved.
                        AudioService.onPlaylistExpanded(playlistToExpand);
                        broadcastExpandedPlaylist(expandedPlaylist);
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistIdToExpand);
                    }
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlistToSave = Audio442484_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // A null current playlist, or a null or empty filename, makes savePlaylist report
                // ERROR_SAVING.
                savePlaylist(playlistToSave, filename);
                // Ends with a SAVED or ERROR broadcast
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.action.CANCEL".equals(action)) {
                handleActionCancel(intent);
                this.stopSelf(); // Will result in onDestroy
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Sets the flag first, so onHandleIntent sees the cancel even when no loader or expander
     * exists yet.
     */
    private void handleActionCancel(Intent intent) {
        // Set flag and cancel running work
        cancelled = true;
        if (loader != null) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
            expander.cancel();
        }
    }

    /**
     * Returns the built playlist, or null when the file is missing, unreadable or stale, or when
     * the load was cancelled; on every outcome except cancellation the status is set here.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            PlaylistStatus errorStatus = PlaylistStatus.FRESH; // Not an error yet
            try {
                // The time is taken before opening, so the time spent reading the file does not
                // add to the playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loadedAgeMilliSecs = now - loader.timestamp;
                    // Reject the playlist when it is older than the allowed age
                    if (maxAgeMilliSecs > 0 && ((loadedAgeMilliSecs < 0) || (loadedAgeMilliSecs > maxAgeMilliSecs))) {
                        result = null;
                        errorStatus = PlaylistStatus.STALE;
                    }
                    else {
                        result = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
                else if (!loader.isCancelled()) {
                    // A cancelled loader that has not failed leaves errorStatus at FRESH, so
                    // nothing is written here and onHandleIntent reports the cancel.
                    errorStatus = PlaylistStatus.ERROR_LOADING;
                }
            }
            catch (FileNotFoundException e) {
                result = null;
                errorStatus = PlaylistStatus.NOT_FOUND;
            }
            catch (IOException e) {
                result = null;
                errorStatus = PlaylistStatus.ERROR_LOADING;
                e.printStackTrace();
            }
            finally {
                // FRESH serves as the marker for no error: on success FRESH was already set, and
                // after a cancel the status is left for the caller to set.
                if (errorStatus != PlaylistStatus.FRESH) {
                    setStatus(errorStatus);
                }
            }
        }
        return result;
    }

    /**
     * Every path that does not reach the return after a successful save falls through to
     * ERROR_SAVING: a null playlist, a null or empty filename, or an IOException from the write.
     */
    private void savePlaylist(final Playlist playlistToSave, final String filename) {
        if (playlistToSave != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing the loader field lets handleActionCancel and onDestroy see the save
            // loader, and onDestroy skips it while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlistToSave);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastSavedPlaylist(filename);
                    return;
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Each status change writes both the field and the shared preferences; commit writes
     * synchronously, so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        // Persist the status so that other components can read it
        final SharedPreferences sharedPreferences = getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so callers must set the error status first; the filename
     * and playlistId extras are added only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastLoadedPlaylist(final String filename, final Playlist playlist) {
        if (playlist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is set before the broadcast goes out, so a receiver that calls
            // getCurrentPlaylist gets the newly loaded playlist.
            Audio442484_PlaylistManager.currentPlaylist = playlist;
            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastExpandedPlaylist(final Playlist expandedPlaylist) {
        if (expandedPlaylist != null) {
            final Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // As in broadcastLoadedPlaylist, the expanded playlist becomes current before
            // receivers are told.
            currentPlaylist = expandedPlaylist;
            broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    private void broadcastSavedPlaylist(final String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442484.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the playlist last loaded, expanded or set through setCurrentPlaylist, or null if
     * there is none.
     */
    static Playlist getCurrentPlaylist() {
        return Audio442484_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio442484_PlaylistManager.currentPlaylist = playlist;
    }
}
