/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread
 * and reports each outcome to in-process receivers through LocalBroadcastManager. Every step
 * records a PlaylistStatus both in the volatile field and in private SharedPreferences, so the
 * static helpers getStatus, isLoading, isSaving and isExpanding can answer from any context
 * without a service instance. LOAD stores its result in the static loadedPlaylist; EXPAND reads
 * and replaces it, and SAVE writes it out, so both depend on an earlier LOAD or setLoadedPlaylist
 * call. CANCEL is acted on in onStartCommand on the main thread, where it flags the running loader
 * and expander; the worker checks those flags after each step.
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
 * An {@link IntentService} subclass for handling playlist asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Audio442494_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file holding the single "STATUS" key that setStatus writes and getStatus
     * reads.
     */
    private static final String PLAYLIST_MANAGER_PREFS = "com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager";
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status;
    /**
     * Once a CANCEL sets this, it stays true for the life of this service instance, so every later
     * request this instance handles is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the playlist outlives the service instance, which the IntentService stops once its
     * queue drains; outside code reads and replaces it through getLoadedPlaylist and
     * setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    /**
     * Request actions are built from this prefix, and getActionPrefix hands it to outside code.
     */
    private static String ACTION_PREFIX = "com.jalvomex.nadadering.mobilelegends.Audio442494.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    /**
     * Outcome actions, each sent through broadcastManager with CATEGORY_DEFAULT.
     */
    private static final String ACTION_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";

    /**
     * Creates an intent for action LOAD with the given file name. A maximum
     * age of 0 means the stored playlist is loaded regardless of its age.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context inContext, final String inFilename) {
        // Explicit intent aimed at this service, with no data URI.
        final Intent intent = new Intent(ACTION_LOAD, null, inContext, Audio442494_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, inFilename);
        // Without this extra, onHandleIntent falls back to a one-day limit.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Status starts as UNKNOWN in memory only; nothing is written to preferences until the first
     * setStatus.
     */
    public Audio442494_PlaylistManager() {
        super("Audio442494_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Opens the file, then checks its age against maxAgeMillis; only a fresh file is built, marked
     * FRESH and handed to AudioService.onPlaylistLoaded. Example: with a one-day limit (86,400,000
     * ms) and a file saved 25 hours earlier, loaderAge is 90,000,000, so the status becomes STALE
     * and null is returned. A timestamp in the future (negative age) is also STALE, and a
     * maxAgeMillis of 0 skips the check. A missing file gives NOT_FOUND; any other IOException
     * gives ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        // Kept in the field so CANCEL or onDestroy can mark it cancelled while the file is being
        // read.
        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so the time spent reading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);

                // A cancelled read returns null without changing the status, which stays as the
                // caller set it; a failed one records ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long loaderAge = now - loader.timestamp;

                    if (maxAgeMillis > 0 && (loaderAge < 0 || loaderAge > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.build(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. Enum.valueOf throws
     * IllegalArgumentException if the stored name matches no constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper inWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = inWrapper.getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist inPlaylist) {
        loadedPlaylist = inPlaylist;
    }

    static boolean isExpanding(final ContextWrapper inWrapper) {
        return getStatus(inWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(final ContextWrapper inWrapper) {
        PlaylistStatus result = getStatus(inWrapper);

        return (result == PlaylistStatus.LOADING || result == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as saving because an EXPAND request can end in savePlaylist.
     */
    static boolean isSaving(final ContextWrapper inWrapper) {
        PlaylistStatus result = getStatus(inWrapper);

        return (result == PlaylistStatus.SAVING || result == PlaylistStatus.EXPANDING);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in onCreate, which runs before any onHandleIntent, so every broadcast path below can
        // rely on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING, so a write in progress runs to the end;
        // otherwise it is cancelled by setting its state directly.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before any check so isLoading reports true while the file is
                // read; each branch below then records another status.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Check cache, by default, for playlists older than a day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked before the result, so a playlist read before a
                    // cancel arrived is dropped and reported through ACTION_ERROR as
                    // CANCELLED_LOADING. An expander cancelled during an earlier EXPAND in this
                    // same instance also counts.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getLoadedPlaylist
                            // see the new playlist.
                            setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast that this playlist was not loaded (e.g. too old)
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the reason loadPlaylist recorded, such as STALE or NOT_FOUND.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached for a null or empty file name, before any file is opened.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND works on whatever LOAD or setLoadedPlaylist last stored.
                final Playlist playlistInput = getLoadedPlaylist();
                Playlist result = null;

                if (playlistInput != null) {
                    boolean save = false;
                    // A missing id extra reads as 0, which is not a valid resource id, so
                    // getStringArray below throws Resources.NotFoundException for it.
                    final int resIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int resIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int resIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int resIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save needs both the flag and a file name that is not empty. A null file
                    // name passes this test; savePlaylist then rejects it with ERROR_SAVING.
                    save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A pending cancel skips the expansion entirely and returns with the loaded
                    // playlist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistInput.id);
                        return;
                    } else {
                        if (playlistInput != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                // Kept in the field so CANCEL can stop it; the input's
                                // description, version, author and category are copied so the
                                // expanded playlist keeps them.
                                expander = new Playlist.PlaylistExpander(playlistInput.id, playlistInput.name);

                                if (expander != null) {
                                    final String [] files = resources.getStringArray(resIdFiles);
                                    final String [] titles = resources.getStringArray(resIdTitles);
                                    final String [] descriptions = resources.getStringArray(resIdDescriptions);
                                    final String [] trackTypes = resources.getStringArray(resIdTrackTypes);
                                    expander.description = playlistInput.description;
                                    expander.version = playlistInput.version;
                                    expander.author = playlistInput.author;
                                    expander.category = playlistInput.category;
                                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistInput.id);
                    } else {
                        if (result != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is passed the input playlist, not the expanded result.
                            AudioService.onPlaylistExpanded(playlistInput);

                            if (result != null) {
                                final Intent broadcast = new Intent();
                                broadcast.setAction(ACTION_EXPANDED);
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded result replaces the loaded playlist before
                                // receivers hear of it.
                                setLoadedPlaylist(result);
                                broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
                                broadcastManager.sendBroadcast(broadcast);
                            }

                            if (save) {
                                // Runs after the EXPANDED broadcast, so ACTION_SAVED or
                                // ACTION_ERROR follows it and the final status is SAVED or
                                // ERROR_SAVING.
                                savePlaylist(result, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistInput.id);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist loadedPlaylist = getLoadedPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // With nothing loaded or no file name, savePlaylist records ERROR_SAVING and
                // broadcasts the error.
                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Rejects a null playlist or a null or empty file name, then wraps the playlist in a loader,
     * writes it, and broadcasts ACTION_SAVED or, if an IOException is thrown, ACTION_ERROR with
     * ERROR_SAVING.
     */
    private void savePlaylist(final Playlist inPlaylist, final String inFilename) {
        if (inPlaylist == null || inFilename == null || "".equals(inFilename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(inFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Stored in the shared field. onDestroy skips it because status is now SAVING, but a
        // CANCEL in onStartCommand still marks it cancelled.
        loader = new Playlist.PlaylistLoader(inPlaylist);

        if (loader == null) {
            return;
        }

        try {
            loader.save(this, inFilename);

            setStatus(PlaylistStatus.SAVED);
            final Intent broadcast = new Intent();
            broadcast.setAction(ACTION_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, inFilename);
            broadcastManager.sendBroadcast(broadcast);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(inFilename, null);
        }
    }

    /**
     * Writes the in-memory field and the preferences. commit writes synchronously, so getStatus
     * sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus inStatus) {
        status = inStatus;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("STATUS", inStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status, so callers set it first. The file name and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(final String inFilename, final String inPlaylistId) {
        final Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());

        if (inFilename != null) {
            broadcast.putExtra(EXTRA_FILENAME, inFilename);
        }

        if (inPlaylistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, inPlaylistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Asks the system to stop the service, which leads to onDestroy; the request being
                // handled keeps running on the worker thread and sees the flags set above.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
