/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. LOAD reads a file through a PlaylistLoader,
 * rejects it if too old, and stores the result in the static currentPlaylist. EXPAND rebuilds that
 * playlist with tracks taken from four string-array resources. SAVE writes it back out. Every step
 * records a PlaylistStatus both in a field and in SharedPreferences, so the static helpers can
 * query progress from other components. A CANCEL intent is seen in onStartCommand on the main
 * thread, which sets volatile flags that the worker checks after each long step.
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

public class Audio442233_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives each service instance. It is replaced only after a successful load or
     * expansion, or through setCurrentPlaylist, and EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcaster;
    /**
     * The loader, expander, status and cancelled fields are volatile because onStartCommand and
     * onDestroy touch them on the main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand assigns this, always to true, so after a CANCEL every later intent
     * handled by this instance sees it set.
     */
    private volatile boolean cancelled;
    
    public Audio442233_PlaylistManager() {
        super("Audio442233_PlaylistManager");
    }
    
    /**
     * Passing a maximum age of 0 makes loadPlaylist skip its age check, so a saved file of any age
     * is accepted.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.action.LOAD", null, context, Audio442233_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Matches the action and broadcast names, but not the extra keys, which use a different
     * prefix.
     */
    public static String getActionPrefix() {
        return "com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.";
    }
    
    /**
     * Returns null on cancel, loader failure, a stale file, a missing file or an IOException. Only
     * a successful load sets FRESH and notifies AudioService. A failure sets ERROR_LOADING; after a
     * cancel the status stays as the caller left it.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist result = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The age is measured from before the file is opened. For example, with a one-day
                // limit of 86,400,000 ms and a file stamped 25 hours earlier, the difference is
                // 90,000,000 ms and the load ends as STALE. A timestamp later than the start gives
                // a negative difference and is also STALE.
                final long loadStartedMillis = System.currentTimeMillis();
                this.loader.open(this, filename);
                if (this.loader.isCancelled() || this.loader.hasFailed()) {
                    if (this.loader.hasFailed()) {
                        this.setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }
                // A maximum age of zero or less accepts a saved playlist of any age
                if (maxAgeMillis > 0L && (loadStartedMillis - this.loader.timestamp < 0L || loadStartedMillis - this.loader.timestamp > maxAgeMillis)) {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                result = this.loader.build(this);
                this.setStatus(PlaylistStatus.FRESH);
                // AudioService hears of the new playlist here, before onHandleIntent checks for a
                // cancel and sends its broadcast.
                AudioService.onPlaylistLoaded(result);
                return result;
            }
            catch (FileNotFoundException e) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }
    
    /**
     * Reads the status persisted by setStatus, so it works from any component without a service
     * instance. It is UNKNOWN when nothing was saved yet. valueOf throws IllegalArgumentException
     * for a stored string that is not a constant name.
     */
    static PlaylistStatus readStatus(final ContextWrapper ctx) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences pref = ctx.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return Audio442233_PlaylistManager.currentPlaylist;
    }
    
    static void setCurrentPlaylist(final Playlist currentPlaylist) {
        Audio442233_PlaylistManager.currentPlaylist = currentPlaylist;
    }
    
    /**
     * Counts EXPANDING as loading too, so this is true for either phase.
     */
    static boolean isLoading(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(final ContextWrapper ctx) {
        final PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    /**
     * A null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING plus an error broadcast. Only a completed save sends PLAYLIST_SAVED.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Replaces the field with a saving loader. Because status is SAVING at this point,
                // onDestroy leaves it uncancelled.
                this.loader = new Playlist.PlaylistLoader(playlist);
                if (this.loader != null) {
                    try {
                        this.loader.save(this, filename);
                        this.setStatus(PlaylistStatus.SAVED);
                        final Intent intent = new Intent();
                        intent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
                        this.broadcaster.sendBroadcast(intent);
                        // Returning here skips the error reporting at the end of the method.
                        return;
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    return;
                }
            }
        }
        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }
    
    /**
     * The field is updated before the preference, and callers set the status before calling
     * broadcastError, which copies this.status into its intent. commit writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences preferences = this.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("STATUS", status.name());
                edit.commit();
            }
        }
    }
    
    /**
     * The STATUS extra lets receivers of the single ERROR action tell load, expand, save and
     * cancel failures apart. Filename and playlist id are added only when non-null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null) {
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.broadcaster.sendBroadcast(intent);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set here so that every broadcast sent from onHandleIntent has a broadcaster, since the
        // worker only starts after onCreate.
        this.broadcaster = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running save is left to finish. A pending or running load is marked CANCELLED
        // directly, and so is an active expansion.
        if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // An empty or missing filename fails at once, without creating a loader.
                if (filename == null || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                // The cancel check comes after the load, so a CANCEL received during loading turns
                // any result into CANCELLED_LOADING. An expander cancelled earlier on this
                // instance also counts.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                    this.broadcastError(filename, null);
                    return;
                }
                // The STATUS extra is STALE, NOT_FOUND or ERROR_LOADING.
                if (playlist == null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS", this.status.name());
                    broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
                    this.broadcaster.sendBroadcast(broadcast);
                    return;
                }
                if (playlist != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // The new playlist is stored before the broadcast, so receivers calling
                    // getCurrentPlaylist already see it.
                    Audio442233_PlaylistManager.currentPlaylist = playlist;
                    broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
                    broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    this.broadcaster.sendBroadcast(broadcast);
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the stored playlist, so a LOAD must have succeeded, or
                // setCurrentPlaylist must have been called, beforehand.
                final Playlist playlistUnexpanded = Audio442233_PlaylistManager.currentPlaylist;
                Playlist playlistExpanded = null;
                if (playlistUnexpanded == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                final String playlistId = playlistUnexpanded.id;
                // Callers must supply all four resource ids. The default 0 is not a valid id, and
                // getStringArray throws Resources.NotFoundException for it.
                final int filesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                // An empty filename disables saving. A null filename with the flag set still
                // enables it, and savePlaylist then ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                // A cancelled expansion ends here, reported once
                if (this.cancelled) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistUnexpanded.id);
                    return;
                }
                else if (playlistUnexpanded != null) {
                    final Resources resources = this.getResources();
                    if (resources != null) {
                        this.expander = new Playlist.PlaylistExpander(playlistUnexpanded.id, playlistUnexpanded.name);
                        if (this.expander != null) {
                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypeCodes = resources.getStringArray(trackTypesResId);
                            // The expanded playlist keeps the id, name, description, author,
                            // category and version of the unexpanded one.
                            this.expander.description = playlistUnexpanded.description;
                            this.expander.author = playlistUnexpanded.author;
                            this.expander.category = playlistUnexpanded.category;
                            this.expander.version = playlistUnexpanded.version;
                            playlistExpanded = this.expander.addTracks(files, titles, descriptions, trackTypeCodes).build();
                        }
                    }
                }
                // Checked after build, so a cancel that arrives during expansion discards the
                // result.
                if (this.expander != null && this.expander.isCancelled()) {
                    this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                if (playlistExpanded == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                this.setStatus(PlaylistStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlistUnexpanded);
                if (playlistExpanded != null) {
                    final Intent broadcast = new Intent();
                    broadcast.setAction("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory("android.intent.category.DEFAULT");
                    // Replaced before the broadcast and before any save, so the save below and
                    // later SAVE intents use the expanded playlist.
                    Audio442233_PlaylistManager.currentPlaylist = playlistExpanded;
                    broadcast.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.PLAYLIST_ID", playlistExpanded.id);
                    this.broadcaster.sendBroadcast(broadcast);
                }
                // Runs after EXPANDED is set and broadcast, so the status then moves on to SAVING
                // and ends as SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    this.savePlaylist(playlistExpanded, filename);
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // Saves whatever is stored at the moment. With no stored playlist the result is
                // ERROR_SAVING.
                final Playlist playlist = Audio442233_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME");
                this.savePlaylist(playlist, filename);
            }
            else {
                "com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.action.CANCEL".equals(action);
            }
        }
    }
    
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && "com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
