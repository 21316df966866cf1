/*
 * Background service that loads a playlist from a file, expands the currently loaded playlist with
 * tracks taken from string-array resources, and saves it back to a file, handling queued intents
 * one at a time on the IntentService worker thread. LOAD and EXPAND store their result in the
 * static loadedPlaylist, which EXPAND and SAVE read, so EXPAND or SAVE only has something to work
 * on after a successful LOAD or a setLoadedPlaylist call. Each step records its progress through
 * setStatus, which keeps the value in a volatile field and commits it to private shared
 * preferences, where readStatus and the is... helpers let other components poll it. Outcomes go
 * out as local broadcasts whose extras carry the filename, playlist id or status name. A CANCEL
 * intent is acted on in onStartCommand on the main thread, flagging the service and cancelling the
 * active loader or expander so the worker's later cancel checks report CANCELLED_LOADING or
 * CANCELLED_EXPANDING.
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

public class Audio442330_PlaylistManager extends IntentService {
    /**
     * Action strings for start intents; each begins with getActionPrefix(), as do the BROADCAST_
     * names below.
     */
    public static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.action.SAVE";
    public static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.action.CANCEL";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use a shorter prefix than the actions and broadcasts, without the Audio442330
     * part, so getActionPrefix() does not match them.
     */
    public static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Name of the private preferences file, and below it the key under which setStatus stores the
     * status enum's name.
     */
    private static final String PREF_PLAYLIST_MANAGER = "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    
    /**
     * Shared by every instance of the service and by callers of setLoadedPlaylist and
     * getLoadedPlaylist; LOAD and EXPAND replace it on success, EXPAND and SAVE read it.
     */
    private static Playlist loadedPlaylist;
    
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written on the main thread in onStartCommand and onDestroy and on the worker thread in
     * onHandleIntent, hence volatile; playlistFile holds the loader of the latest load or save,
     * playlistBuilder the expander of the latest expansion.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistBuilder;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio442330_PlaylistManager() {
        super("Audio442330_PlaylistManager");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this local manager, so only receivers registered with
        // LocalBroadcastManager in this process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While status is SAVING the loader, which is then the one doing the save, is left alone;
        // otherwise a running or pending loader is marked cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; // cancel it
                }
            }
        }
        // An expander still pending or running is cancelled whatever the status.
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // LOAD reads the file named in EXTRA_FILENAME, then reports PLAYLIST_LOADED,
            // PLAYLIST_NOT_LOADED or ERROR depending on cancellation and on what loadPlaylist
            // returned.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day. A value of 0
                // or less turns the age check in loadPlaylist off.
                final long freshAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A missing or empty filename fails at once with ERROR_LOADING; the ERROR
                // broadcast omits the filename extra when it is null and carries the empty string
                // otherwise.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, freshAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation is checked after loading finishes and wins over any result, so a
                // CANCEL that set the flag or cancelled the loader turns even a loaded playlist
                // into CANCELLED_LOADING; a cancelled expander left from an earlier EXPAND counts
                // too.
                if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) ||
                        ((playlistBuilder != null) && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) { // only send out broadcast if loaded playlist is fresh...
                    if (playlist != null) { // if it was loaded
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(Audio442330_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The loaded playlist becomes the shared one before the broadcast goes
                        // out, so receivers calling getLoadedPlaylist see it.
                        loadedPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(Audio442330_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                } else {
                    // EXTRA_STATUS tells receivers why nothing was loaded: NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(Audio442330_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                
                final Playlist playlist = loadedPlaylist;
                // Without a prior LOAD or setLoadedPlaylist there is nothing to expand; the ERROR
                // broadcast then carries neither filename nor playlist id.
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;
                Playlist expandedPlaylist = null;
                // Each id defaults to 0 when absent; Resources.getStringArray throws
                // Resources.NotFoundException for an id that names no array resource, so callers
                // must supply all four.
                final int fileArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionArrayResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with EXTRA_FILENAME absent, filename is null and !"".equals(null) is
                // true, so a true SAVE_AFTER_EXPANDING flag still asks for a save, which
                // savePlaylist then rejects with ERROR_SAVING; an empty filename turns the save
                // off.
                final boolean saveAfterExpand = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Only the service-level flag is checked here, before any resource work starts.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else {
                    final Resources resources = getResources();
                    
                    // Expand the playlist
                    if (resources != null) {
                        // Stored in the field before the arrays are read, so a CANCEL arriving
                        // meanwhile can reach it through onStartCommand.
                        playlistBuilder = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistBuilder != null) {
                            final String[] fileList = resources.getStringArray(fileArrayResId);
                            final String[] titleList = resources.getStringArray(titleArrayResId);
                            final String[] descriptionList = resources.getStringArray(descriptionArrayResId);
                            final String[] trackTypeList = resources.getStringArray(trackTypeArrayResId);
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.repeatMode = playlist.repeatMode;
                            playlistBuilder.shuffleMode = playlist.shuffleMode;
                            playlistBuilder.author = playlist.author;
                            expandedPlaylist = playlistBuilder.addTracks(fileList, titleList, descriptionList, trackTypeList).build();
                        }
                    }
                }
                // if cancelled... quit
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // A cancel during addTracks or build wins even if build returned a playlist.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                
                // Notify listeners of successful expansion
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(playlist);
                    if (expandedPlaylist != null) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(Audio442330_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist replaces the shared one, so a following SAVE
                        // writes the expanded version.
                        loadedPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                    }
                    // The save runs synchronously on this worker thread and moves status on from
                    // EXPANDED to SAVED or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever loadedPlaylist holds now; a null playlist or a null or
                // empty filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent is delivered and before it is queued, so a CANCEL
     * takes effect while an earlier intent is still in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // Setting the flag and also cancelling the current loader and expander lets both
                // the worker's flag checks and the objects' own isCancelled checks see the cancel.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        // A CANCEL intent is still passed on here, so it is queued like any other and reaches
        // onHandleIntent, where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Helper method to determine if the playlist manager is currently expanding the playlist.
     * @return True if the playlist is in the process of expanding.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads the persisted value rather than the field, so it works from any component holding
        // a ContextWrapper, whether or not the service is running.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to determine if the playlist manager is currently loading or
     * expanding the playlist.
     * @return True if the playlist is in the process of loading or expanding.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Helper method to determine if the playlist manager is currently saving or
     * expanding the playlist.
     * @return True if the playlist is in the process of saving or expanding.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * Convenience method to generate the {@code Intent} to load a playlist.
     * @param context the context for creating the intent
     * @param filename the filename of the playlist to load
     * @return an {@code Intent} for loading the specified playlist
     */
    static Intent createLoadIntent(Context context, String filename) {
        // A max age of 0 turns off the freshness check in loadPlaylist, so a playlist from this
        // intent loads however old its file is; without the extra, onHandleIntent would default to
        // one day.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio442330_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Get the prefix for all actions and broadcasts of this component.
     * @return String prefix for all actions.
     */
    public static String getActionPrefix() {
        // Matches the start of each ACTION_ and BROADCAST_ constant; ACTION_SAVE, for example, is
        // this prefix plus "action.SAVE".
        return "com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.";
    }
    
    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first so broadcastError and the NOT_LOADED broadcast, which read
        // status, carry the new value; commit writes synchronously, so readStatus elsewhere sees
        // it once this returns.
        status = newStatus;
        final SharedPreferences preferences = getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }
    
    /**
     * Set the {@code loadedPlaylist} variable.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * Get the {@code loadedPlaylist} variable.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    /**
     * Retrieves the manager status stored in the shared preferences.
     * @return the value of the status in the shared preferences
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // Falls back to UNKNOWN when the key was never written; a stored name that matches no
        // PlaylistStatus constant makes valueOf throw IllegalArgumentException.
        PlaylistStatus returnStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = context.getSharedPreferences(Audio442330_PlaylistManager.PREF_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(Audio442330_PlaylistManager.PREF_STATUS)) { 
                returnStatus = PlaylistStatus.valueOf(preferences.getString(Audio442330_PlaylistManager.PREF_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnStatus;
    }
    
    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, skips to the ERROR_SAVING path at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // Set again here because EXPAND reaches this method with status EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // The new loader goes into playlistFile, where onDestroy leaves it alone while status
            // is SAVING and a CANCEL can still mark it.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) { return; }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save from falling through to the error
                // broadcast; an IOException from save does fall through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Callers must call setStatus first, because EXTRA_STATUS takes the current status field; a
     * null filename or id leaves that extra out.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }
    
    /**
     * Tries to load the playlist stored in the given file.
     * @return the playlist, or null if it could not be loaded or is older than {@code freshAgeMillis}
     */
    private Playlist loadPlaylist(String filename, long freshAgeMillis) {
        // Each load replaces playlistFile, so a later CANCEL or onDestroy targets this loader.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before open, so time spent reading the file does not count
                // towards the age.
                final long now = System.currentTimeMillis();
                playlistFile.open(this, filename);
                // A cancel sets no status here; the caller's cancel check reports it. A failure
                // reaches the NOT_LOADED broadcast as ERROR_LOADING.
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    if (!playlistFile.isCancelled()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Example: with the default one-day limit of 86400000 ms, a file stamped two days
                // before now gives ageMillis 172800000, over the limit, so STALE; a timestamp
                // later than now gives a negative age, also STALE; a limit of 0 skips the check.
                final long ageMillis = now - playlistFile.timestamp;
                if ((freshAgeMillis > 0) && ((ageMillis < 0) || (ageMillis > freshAgeMillis))) {
                    setStatus(PlaylistStatus.STALE); // filename OK, but data is stale
                    return null;
                }
                final Playlist playlist = playlistFile.build(this);
                // FRESH is set before AudioService is told of the playlist; onHandleIntent
                // publishes it as loadedPlaylist only if no cancel is seen afterwards.
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
                return playlist;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }
    
}
