/*
 * An IntentService that loads a playlist file, builds an expanded playlist from string-array
 * resources, or writes a playlist to a file, handling one intent at a time on its worker thread.
 * Each step records a PlaylistStatus through setStatus. setStatus keeps the status in a field and
 * in SharedPreferences, so the static readStatus helpers can query it without the service
 * instance. Every outcome is then reported as a local broadcast. Expand and save read the playlist
 * held in a static field, so they need a playlist that was loaded, expanded or set through
 * setCurrentPlaylist beforehand. Cancellation arrives through onStartCommand on the main thread,
 * and the worker sees it through volatile fields.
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

/**
 * Handles processing of the loading, expanding or saving of a playlist and communicates status and feedback to clients via broadcast intents.
 * Intents are processed sequentially on the worker thread of the IntentService.
 */
public class Audio442327_PlaylistManager extends IntentService {
    /** Broadcast intents */
    public static final String ACTION_PLAYLIST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent by broadcastError for every failure or cancellation; its EXTRA_STATUS names the status
     * recorded just before.
     */
    public static final String ACTION_PLAYLIST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.broadcast.ERROR";

    /** Intent actions */
    public static final String ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.action.EXPAND";
    /**
     * Acted on in onStartCommand as soon as it arrives, not in queue order, so it can reach work
     * already running on the worker thread.
     */
    public static final String ACTION_CANCEL = "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.action.CANCEL";
    
    /** Intent extra parameters */
    public static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    /**
     * A long; a value of 0 or less turns off the age check in loadPlaylist, and when the extra is
     * absent one day is used.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Carries a PlaylistStatus name, which PlaylistStatus.valueOf turns back into the constant.
     */
    public static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Honoured only together with an EXTRA_FILENAME other than the empty string, which then names
     * the save target.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * These four ids name string arrays read by the expander, and each must be supplied, because
     * an absent id defaults to 0 and Resources.getStringArray throws Resources.NotFoundException
     * for it.
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";

    /**
     * Static, so it outlives each service instance; a successful load or expand sets it, and
     * expand and save read it on the worker thread.
     */
    private static Playlist currentPlaylist = null;  // reference to the currently loaded playlist
    /**
     * Last status set on this instance; the worker thread writes it, and onDestroy and the
     * broadcasts read it, while setStatus mirrors it into SharedPreferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds either the loader of the current load or a loader wrapping the playlist being saved;
     * onStartCommand and onDestroy mark it cancelled from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Written from the main thread by a CANCEL intent and polled by the worker after a load and
     * before an expansion.
     */
    private volatile boolean cancelled;  // set to cancel
    /**
     * Assigned in onCreate, which the service lifecycle runs before any intent arrives; every
     * broadcast goes through it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit intent for this service that loads filename with no age limit; passing it
     * to startService queues the load.
     */
    static Intent buildLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio442327_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 never times out
        return intent;
    }

    /**
     * Null until a load or expand succeeds or setCurrentPlaylist is called.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Matches the start of the ACTION_ constants but not the EXTRA_ ones, which use a shorter
     * prefix.
     */
    public static String getPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager.";
    }

    /**
     * Reads the value last committed by setStatus from the same preferences file and key, so any
     * component with a context can call it whether or not the service runs; it returns UNKNOWN
     * when nothing has been stored.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(
                "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return returnValue;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    /**
     * These predicates test the persisted status, which reflects the last setStatus call made by
     * any instance of the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    public Audio442327_PlaylistManager() {
        super("Audio442327_PlaylistManager");
    }


    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If loading or expanding is still going on, ask it to stop
        if (status != PlaylistStatus.SAVING) {
            // A save keeps its own loader in playlistFile, so while SAVING that loader is left
            // unmarked.
            if ((playlistFile != null) && ((playlistFile.isRunning()) || (playlistFile.isPending()))) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status, provided it is running or still pending.
        if (playlistExpander != null) {
            if ((playlistExpander.isRunning()) || (playlistExpander.isPending())) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * Process intents: load, expand or save a playlist
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        PlaylistStatus localStatus;
        if (intent != null) {
            // Process the passed intent
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist file; if it is older than the given maximum age it is not used
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, one day applies.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                Playlist playlist = null;
                // A null or empty name fails at once with ERROR_LOADING, and broadcastError leaves
                // out the filename extra when it is null.
                if ((filename == null) || ("".equals(filename))) {
                    localStatus = PlaylistStatus.ERROR_LOADING;
                    setStatus(localStatus);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMilliSecs);  // Caution: this can return a null playlist object
                    // Cancellation takes priority over the result: the flag, a cancelled loader or
                    // a cancelled expander each turn the outcome into CANCELLED_LOADING even if a
                    // playlist was built, and that playlist is not made current.
                    if ((cancelled) || ((playlistFile != null) && (playlistFile.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Send LOADED and set given playlist as current Playlist
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(ACTION_PLAYLIST_LOADED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before sending, so receivers that call getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            sendIntent.putExtra(EXTRA_FILENAME, filename);
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(sendIntent);
                        }
                    } else {  // playlist could not be loaded
                        Intent sendIntent = new Intent();
                        sendIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Holds whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                        sendIntent.putExtra(EXTRA_STATUS, status.name());
                        sendIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(sendIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Reads the static playlist once, so the whole expansion works on the same object
                // even if currentPlaylist changes meanwhile.
                Playlist targetPlaylist = currentPlaylist;
                if (targetPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String targetPlaylistId = targetPlaylist.id;
                    int fileResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag and a filename other than the empty string; a null
                    // filename passes this test, and savePlaylist then fails it with ERROR_SAVING.
                    boolean saveIt = (!"".equals(saveFileName)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // A cancel that arrived before the resources are read ends the intent here
                    // with CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylist.id);
                        return;
                    } else if (targetPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            // Kept in the field so that onStartCommand and onDestroy can cancel it
                            // while addTracks or build run.
                            playlistExpander = new Playlist.PlaylistExpander(targetPlaylist.id, targetPlaylist.name);
                            if (playlistExpander != null) {
                                final String[] playlistFile = res.getStringArray(fileResourceId);
                                final String[] playlistTitles = res.getStringArray(titlesResourceId);
                                final String[] playlistDescriptions = res.getStringArray(descriptionsResourceId);
                                final String[] playlistTrackTypes = res.getStringArray(trackTypesResourceId);
                                Playlist.PlaylistExpander expander = playlistExpander;
                                // Copies the source playlist's descriptive fields onto the
                                // expander; the constructor already took its id and name.
                                expander.description = targetPlaylist.description;
                                expander.author = targetPlaylist.author;
                                expander.category = targetPlaylist.category;
                                expander.version = targetPlaylist.version;
                                playlist = expander.addTracks(playlistFile, playlistTitles, playlistDescriptions,
                                        playlistTrackTypes).build();
                            } else {
                                playlist = null;
                            }
                        }
                    }
                    // A cancel during addTracks or build is checked first, so it reports
                    // CANCELLED_EXPANDING even when build returned a playlist.
                    if ((playlistExpander != null) && (playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                    } else if (playlist != null) {  // expanded playlist successfully acquired
                        // EXPANDED is committed before the broadcast and before any save;
                        // savePlaylist then moves the status on to SAVING and then SAVED or
                        // ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Receives targetPlaylist, the playlist as it was before expansion.
                        AudioService.onPlaylistExpanded(targetPlaylist);

                        if (playlist != null) {
                            // Send status of EXPANDED and set given playlist as current Playlist
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(sendIntent);
                        }
                        if (saveIt) {
                            // Writes the newly built playlist, which is already current, to
                            // saveFileName.
                            savePlaylist(playlist, saveFileName);
                        }
                    } else {  // playlist could not be expanded
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, targetPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; when there is none, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Nothing to do; cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, even while the worker is busy with an
        // earlier intent, so cancellation reaches running work instead of waiting in the queue.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
                playlistExpander.cancel();
            }
            stopSelf();  // Stop the service; the running work has been asked to cancel
        }
        // super still queues the CANCEL intent, and onHandleIntent then does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads a playlist from a file
     */
    private Playlist loadPlaylist(String source, long maxAgeMilliSecs) {
        PlaylistStatus localStatus;
        Playlist loadedPlaylist = null;
        // Stored in the field before opening, so a CANCEL that arrives during open can mark it.
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before open, so the age is measured from the moment loading started.
                long now = System.currentTimeMillis();
                playlistFile.open(this, source);
                // A cancelled load returns null and leaves status at LOADING; a failed load sets
                // ERROR_LOADING.
                if (!playlistFile.isCancelled()) {  // not cancelled
                    if (!playlistFile.hasFailed()) {  // and not failed
                        long age = now - playlistFile.timestamp;
                        // Example: with a maximum of 86,400,000 ms and a file stamped 90,000,000
                        // ms before now, the age exceeds the maximum, so the status is STALE and
                        // null is returned; a timestamp in the future gives a negative age, which
                        // is also STALE unless the maximum is 0 or less.
                        if ((maxAgeMilliSecs <= 0L) || ((age >= 0L) && (age <= maxAgeMilliSecs))) {
                            loadedPlaylist = playlistFile.build(this);
                            setStatus(PlaylistStatus.FRESH);
                            // Called only for a playlist that is fresh and was built successfully.
                            AudioService.onPlaylistLoaded(loadedPlaylist);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
            } catch (FileNotFoundException fileNotFoundException) {
                // This catch must come before the IOException one, since FileNotFoundException is
                // its subclass and would otherwise never reach this branch.
                localStatus = PlaylistStatus.NOT_FOUND;
                setStatus(localStatus);
            } catch (IOException e) {
                e.printStackTrace();
                localStatus = PlaylistStatus.ERROR_LOADING;
                setStatus(localStatus);
            }
        }
        return loadedPlaylist;
    }

    /**
     * Saves a playlist to a file
     */
    private void savePlaylist(Playlist playlist, String m3uFileName) {
        // Any missing input fails before a loader is created.
        if ((playlist == null) || (m3uFileName == null) || ("".equals(m3uFileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(m3uFileName, null);
        } else {
            // Send status of SAVING
            setStatus(PlaylistStatus.SAVING);
            // Replaces playlistFile with a loader around the playlist to write; the SAVING status
            // set just above keeps onDestroy from marking it cancelled.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, m3uFileName);
                // Send status of SAVED
                setStatus(PlaylistStatus.SAVED);
                Intent sendIntent = new Intent();
                sendIntent.setAction(ACTION_PLAYLIST_SAVED);
                sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
                sendIntent.putExtra(EXTRA_FILENAME, m3uFileName);
                broadcaster.sendBroadcast(sendIntent);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(m3uFileName, null);
            }
        }
    }

    /**
     * Sets the global status variable and stores a String copy of it,
     * using SharedPreferences to store it for later use when a ContextWrapper is available (eg a Service or Activity)
     * @param status the PlaylistStatus to set
     */
    private void setStatus(PlaylistStatus status) {
        // Set first, because broadcastError reads this field and must report the status just
        // chosen.
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.jalvomex.nadadering.mobilelegends.Audio442327.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so readStatus in another component sees the value
                // once this returns; the blocking write happens on the worker thread.
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(ACTION_PLAYLIST_ERROR);
        sendIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Taken from the field, so each caller sets the failure status before calling.
        sendIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            sendIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            sendIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(sendIntent);
    }


}
