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
 * Runs LOAD, EXPAND and SAVE one at a time on the IntentService worker thread. Each step writes
 * its status to shared preferences, so other components can read it through readStatus.
 */
public class Audio442217_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it outlives the service instance. It changes only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile boolean cancelled;

    private Playlist loadPlaylist(String str, long maxAge) {
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return null;
        }
        try {
            long currentTimeMillis = System.currentTimeMillis();
            this.loader.open(this, str);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }
            // Age is counted from just before load started. With maxAge 86400000 and a timestamp
            // 90000000 ms old, the playlist is STALE. A timestamp in the future (negative age) is
            // also stale.
            long age = currentTimeMillis - this.loader.timestamp;
            // A non-positive maximum age disables the staleness check
            if (maxAge > 0 && (age < 0 || age > maxAge)) {
                setStatus(PlaylistStatus.STALE);
                return null;
            }
            Playlist playlist = this.loader.build(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException e2) {
            setStatus(PlaylistStatus.NOT_FOUND);
            return null;
        } catch (IOException e2) {
            e2.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            return null;
        }
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        // The file name and the "STATUS" key must match readStatus. commit() writes synchronously,
        // so a reader sees the new value once this returns.
        SharedPreferences sharedPreferences = getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("STATUS", playlistStatus.name());
                edit.commit();
            }
        }
    }

    private void savePlaylist(Playlist playlist, String str) {
        // Nothing is saved without a playlist and a non-empty file name. Callers get ERROR_SAVING
        // and an error broadcast instead.
        if (playlist == null || str == null || "".equals(str)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(str, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader. onDestroy leaves this one running because status is SAVING.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader != null) {
            try {
                this.loader.save(this, str);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory("android.intent.category.DEFAULT");
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", str);
                this.broadcastManager.sendBroadcast(intent);
            } catch (IOException th) {
                th.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(str, null);
            }
        }
    }

    private void broadcastError(String str, String str2) {
        Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        // Sends whatever status was set last, so callers set the error status before calling this.
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", this.status.name());
        if (str != null) {
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", str);
        }
        if (str2 != null) {
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", str2);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.";
    }

    /**
     * Reads the last committed value. If the process ends mid-operation, that value stays at
     * LOADING, EXPANDING or SAVING.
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

    static Intent createLoadIntent(Context context, String str) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.LOAD", null, context, Audio442217_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", str);
        // A max age of 0 turns off the staleness check. Without this extra, LOAD uses a one-day
        // default.
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager", Context.MODE_PRIVATE);
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        // valueOf throws on a name that is not a PlaylistStatus constant. Renaming a constant
        // breaks reading values stored under the old name.
        return (sharedPreferences == null || !sharedPreferences.contains("STATUS")) ? playlistStatus : PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", playlistStatus.name()));
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio442217_PlaylistManager() {
        super("Audio442217_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance((Context) this);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while saving. Otherwise it is marked cancelled only if it is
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
        if (intent != null) {
            Intent intent2;
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String stringExtra = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                if (stringExtra == null || "".equals(stringExtra)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(stringExtra, null);
                    return;
                }
                // The one-day default applies only when the intent has no max-age extra.
                Playlist loaded = loadPlaylist(stringExtra, intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS));
                // Cancellation is checked after loading finishes and wins over the result. A
                // playlist loaded in the meantime is dropped and currentPlaylist keeps its old
                // value.
                if (this.cancelled || ((this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(stringExtra, null);
                } else if (loaded != null) {
                    if (loaded != null) {
                        intent2 = new Intent();
                        intent2.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        intent2.addCategory("android.intent.category.DEFAULT");
                        // Assigned before the broadcast, so receivers calling getCurrentPlaylist
                        // see the new playlist.
                        currentPlaylist = loaded;
                        intent2.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", stringExtra);
                        intent2.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
                        this.broadcastManager.sendBroadcast(intent2);
                    }
                } else {
                    intent2 = new Intent();
                    intent2.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    intent2.addCategory("android.intent.category.DEFAULT");
                    intent2.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", this.status.name());
                    intent2.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", stringExtra);
                    this.broadcastManager.sendBroadcast(intent2);
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.EXPAND".equals(action)) {
                Playlist playlist;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist2 = currentPlaylist;
                if (playlist2 == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, (String) null);
                    return;
                }
                String str = playlist2.id;
                // Each id must name a string-array resource. A missing extra reads as 0. The
                // arrays go to addTracks in the order files, titles, descriptions, track types.
                int intExtra = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
                int intExtra2 = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
                int intExtra3 = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int intExtra4 = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String stringExtra2 = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // Only an empty name counts here. A null name with SAVE_AFTER_EXPANDING still
                // reaches savePlaylist, which reports ERROR_SAVING.
                boolean equals = "".equals(stringExtra2);
                boolean booleanExtra = intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError((String) null, playlist2.id);
                    return;
                } else if (playlist2 != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Id, name, author, category, description and version come from the
                        // current playlist. Only the tracks come from resources.
                        this.expander = new Playlist.PlaylistExpander(playlist2.id, playlist2.name);
                        if (this.expander != null) {
                            String[] stringArray = resources.getStringArray(intExtra);
                            String[] stringArray2 = resources.getStringArray(intExtra2);
                            String[] stringArray3 = resources.getStringArray(intExtra3);
                            String[] stringArray4 = resources.getStringArray(intExtra4);
                            this.expander.author = playlist2.author;
                            this.expander.category = playlist2.category;
                            this.expander.description = playlist2.description;
                            this.expander.version = playlist2.version;
                            playlist = this.expander.addTracks(stringArray, stringArray2, stringArray3, stringArray4).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
                // The expander's own cancel flag, set by CANCEL while building, turns the result
                // into CANCELLED_EXPANDING.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist2);
                        if (playlist != null) {
                            Intent intent3 = new Intent();
                            intent3.setAction("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            intent3.addCategory("android.intent.category.DEFAULT");
                            // Assigned before the broadcast, so receivers see the expanded
                            // playlist.
                            currentPlaylist = playlist;
                            intent3.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.broadcastManager.sendBroadcast(intent3);
                        }
                        // Saving happens only on request with a non-empty name. Its SAVING, SAVED
                        // or error status then replaces EXPANDED.
                        if (!equals && booleanExtra) {
                            savePlaylist(playlist, stringExtra2);
                            return;
                        }
                        return;
                    }
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError((String) null, str);
                    return;
                }
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError((String) null, str);
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If nothing has been loaded or expanded, currentPlaylist is null and this ends in
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME"));
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442217.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int i, int i2) {
        // CANCEL is handled here on the main thread because onHandleIntent would only see it after
        // the current job. The flag is never reset, so intents still queued for this instance also
        // report cancellation.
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
        // The CANCEL intent is still queued, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, i, i2);
    }
}
