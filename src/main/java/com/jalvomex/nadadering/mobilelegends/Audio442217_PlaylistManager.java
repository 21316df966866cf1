/*
 * Runs playlist work as a queued background service: each LOAD, EXPAND or SAVE intent is handled
 * in turn on the worker thread, while a CANCEL intent is caught in onStartCommand on the main
 * thread and flags the running loader or expander. Every step goes through setStatus, which keeps
 * the status in a field and in private shared preferences, so the static helpers can query it from
 * any context. The loaded or expanded playlist is kept in a static field shared with other
 * callers. Each outcome is announced by a local broadcast carrying the file name, playlist id or
 * status name.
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

public class Audio442217_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Process-wide playlist shared by every service instance; it is replaced only after a
     * successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; the
     * static helpers read the copy kept in preferences instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loading or the saving loader, whichever ran last; onStartCommand and onDestroy
     * reach it from the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL intent; once true it stays true for this instance, so any LOAD or
     * EXPAND it handles afterwards reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Opens the file through a new loader and builds a playlist only if the load neither failed
     * nor was cancelled and its timestamp is within maxAge. Each null return records a status
     * giving the reason, except a plain cancellation, which the caller detects from the loader.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            // Taken before open, so age is measured from the start of the load. Example: maxAge of
            // one day (86,400,000 ms) and a timestamp 25 hours old gives age 90,000,000, so STALE;
            // a timestamp in the future gives a negative age, also STALE.
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.open(this, fileName);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            long age = currentTimeMillis - this.loader.timestamp;
            // A non-positive maximum age disables the staleness check
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified before the caller stores or broadcasts the playlist.
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    /**
     * Each status change is mirrored into private preferences under STATUS as the enum name;
     * commit returns only after the write, so the stored value is current before any broadcast
     * that follows.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Null or empty input fails at once with ERROR_SAVING and an error broadcast carrying whatever
     * file name was given. Otherwise the playlist is wrapped in a fresh loader that replaces
     * this.loader, so onDestroy sees it while the status is SAVING and leaves it running.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException th) {
                th.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Each error broadcast carries the current status name, which is how receivers tell loading,
     * expanding, saving and cancel failures apart; file name and playlist id are added only when
     * non-null. Extra keys use a PlaylistManager.extra. prefix without the Audio442217 segment
     * that actions carry, so receivers must match them exactly.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", this.status.name());
        if (fileName != null) {
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Shared start of the action and broadcast strings here, e.g. this prefix plus action.LOAD or
     * broadcast.ERROR.
     */
    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.";
    }

    /**
     * These helpers read the persisted status rather than the field, so they need no service
     * instance and return the last stored status even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent aimed at this service; its max age of 0 switches the staleness check
     * off.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.LOAD", null, context, Audio442217_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Falls back to UNKNOWN when preferences are missing or hold no STATUS; otherwise the stored
     * name goes through valueOf, so it must match a PlaylistStatus constant, as names written by
     * setStatus do.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio442217_PlaylistManager() {
        super("Audio442217_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast path uses it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A load still running or pending is marked cancelled, but not while the status is SAVING,
        // so a save that is writing runs to completion; the expander is cancelled whenever it is
        // running or pending.
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || !(this.loader.isRunning() || this.loader.isPending()))) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (!(this.expander == null || !(this.expander.isRunning() || this.expander.isPending()))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time; a null intent, or an action no branch
        // matches, does nothing.
        if (intent != null) {
            Intent loadBroadcast;
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // A missing or empty file name fails before any loader is created.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                // The one-day default applies only when the intent has no max-age extra.
                Playlist loaded = loadPlaylist(fileName, intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
                // Cancellation is checked first, so even a playlist that did load is dropped and
                // reported as CANCELLED_LOADING if CANCEL arrived meanwhile.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        loadBroadcast = new Intent();
                        loadBroadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadBroadcast.addCategory("android.intent.category.DEFAULT");
                        // The shared playlist is replaced before the broadcast, so receivers
                        // calling getCurrentPlaylist get the new one.
                        currentPlaylist = loaded;
                        loadBroadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
                        loadBroadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(loadBroadcast);
                    }
                } else {
                    // Reached when loadPlaylist returned null without cancellation; the status
                    // extra carries the reason it recorded, such as STALE or NOT_FOUND.
                    loadBroadcast = new Intent();
                    loadBroadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadBroadcast.addCategory("android.intent.category.DEFAULT");
                    loadBroadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", this.status.name());
                    loadBroadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", fileName);
                    this.broadcastManager.sendBroadcast(loadBroadcast);
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared playlist, so a LOAD must have succeeded or
                // setCurrentPlaylist been called first; without one it fails with ERROR_EXPANDING
                // and no ids.
                Playlist original = currentPlaylist;
                if (original == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String playlistId = original.id;
                // Each resource id defaults to 0 when its extra is absent, so callers must supply
                // all four arrays for addTracks.
                int filesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String fileName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // "".equals(null) is false, so a missing file name does not count as empty here;
                // with SAVE_AFTER_EXPANDING set it reaches savePlaylist, which reports
                // ERROR_SAVING.
                boolean noFileName = "".equals(fileName);
                boolean saveAfterExpanding = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, original.id);
                    return;
                } else if (original != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Id, name, author, category, description and version come from the
                        // current playlist. Only the tracks come from resources.
                        this.expander = new Playlist.PlaylistExpander(original.id, original.name);
                        if (this.expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);
                            this.expander.author = original.author;
                            this.expander.category = original.category;
                            this.expander.description = original.description;
                            this.expander.version = original.version;
                            playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // Checked after build, so a cancel from onStartCommand during expansion wins over
                // a built playlist and ends as CANCELLED_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is handed the playlist as it was before expansion; the
                        // expanded one becomes shared just after.
                        AudioService.onPlaylistExpanded(original);
                        if (playlist != null) {
                            Intent expandBroadcast = new Intent();
                            expandBroadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandBroadcast.addCategory("android.intent.category.DEFAULT");
                            currentPlaylist = playlist;
                            expandBroadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(expandBroadcast);
                        }
                        // Saving runs within the same intent after the EXPANDED broadcast, so
                        // receivers get EXPANDED before any SAVED or error broadcast.
                        if (!noFileName && saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.SAVE".equals(action)) {
                // Saves the shared playlist; with none loaded or no file name, savePlaylist turns
                // this into ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME"));
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent is delivered, while onHandleIntent would
        // reach CANCEL only after the current job ends; the fields touched here are volatile so
        // the worker thread sees the change.
        if (intent != null && "com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
