/*
 * Shows one fixed audio playlist, plays its tracks through a bound AudioService and keeps each
 * row's cache and play state current through a bound AudioCacheService. The list is either built
 * from resource arrays or comes from Audio442500_PlaylistManager, which is started with LOAD,
 * EXPAND or SAVE intents, answers by local broadcast and passes the list through a static slot.
 * onStart binds both services and registers three local receivers, and onStop undoes all of it, so
 * callbacks arrive only in between. Saved shuffle and repeat modes are applied again to each list
 * that arrives. A long press offers phone sounds, sharing and track info.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvomex.nadadering.mobilelegends.CacheItem.CacheState;
import com.jalvomex.nadadering.mobilelegends.Playlist.AdvanceReason;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistExpander;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistSource;
import com.jalvomex.nadadering.mobilelegends.Playlist.RepeatMode;
import com.jalvomex.nadadering.mobilelegends.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshTrackList passes this three times
 * when it creates the adapter.
 */
public class Audio442500 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Registered in onStart for the five playback actions and unregistered in onStop. Every
     * broadcast, errors included, is dropped unless the service's playlist isSameAs this screen's,
     * so playback started from another list does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant: Enum.valueOf throws
                // IllegalArgumentException for an unknown name and NullPointerException when the
                // extra is missing.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Paused shows the play button and starts blinking the elapsed time; the blink
                    // keeps running until startStatusBlink stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                            break;
                        }
                        break;
                    // refreshPlayerControls reads duration and position again and posts
                    // progressUpdater again, because that runnable stops rescheduling itself once
                    // the service is not playing.
                    case Playing:
                        refreshPlayerControls();
                        updatePlayPauseButtons(true);
                        startStatusBlink();
                        break;
                    // While preparing, the title comes straight from the service and the bar and
                    // the time are reset to zero, so the previous track's position is not left on
                    // screen.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startStatusBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before it is reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        startStatusBlink();
                        // The title is blanked unless it already shows the no_track text.
                        // setTrackTitle also stores the "" in statusText, so a later Stopped
                        // broadcast finds a non-matching title and blanks it again.
                        if (statusText != null &&
                                statusText.equals(
                                        getString(R.string.no_track)) == false) {
                            String noTrack = "";
                            setTrackTitle(noTrack);
                        }
                        break;
                }
                // Any state change redraws the rows and reruns the cache task, which is where a
                // row's PLAYING, PAUSED or STREAMING mark comes from. trackList is read without a
                // null check, so this relies on onCreate having found R.id.recycler.
                RecyclerView.Adapter tracks = trackList.getAdapter();
                if (tracks != null) {
                    tracks.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The same value drives both the bar and the clock text, so the bar's maximum,
                    // which refreshPlayerControls sets from getDuration, must be in the same unit
                    // as these positions.
                    int pos = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track label. When the service is stopped
                // and the title shows anything other than that label, the new text is replaced by
                // "", e.g. stopped with title "Song" and new text "Next" leaves the title blank. A
                // null statusText skips this and keeps the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                // An error replaces only the title line; a broadcast without a message leaves the
                // title as it was.
                String error = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the answers of Audio442500_PlaylistManager. LOADED and EXPANDED adopt the list the
     * manager left in its static slot, NOT_LOADED falls back to rebuilding from resources, and an
     * expanding error only ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Because && binds tighter than ||, stop ends false when no service is bound or
                // the service holds a different non-null list, and true when the service holds no
                // list or the same one. Only when it is true is the service pointed at the new
                // list below, so audioService is non-null whenever that branch runs.
                boolean stop = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    stop = false;
                }
                // The saved preference modes overwrite whatever modes the loaded file carried, so
                // the user's last choice wins over the stored list.
                Playlist.RepeatMode rmode = getSavedRepeatMode();
                Playlist.ShuffleMode smode = getSavedShuffleMode();
                // The list arrives through the manager's static slot and not through the broadcast
                // intent; a null slot leaves the current list and the views untouched.
                Playlist cached = Audio442500_PlaylistManager.getCurrentPlaylist();
                if (cached != null) {
                    playlist = cached;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    // this.playlist already holds the new list at this point, which
                    // syncServicePlaylist relies on when it compares the service's list with
                    // this.playlist.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // Writes the list back with the preference modes applied; savePlaylistToFile
                    // also puts this.playlist into the manager's static slot before starting SAVE.
                    savePlaylistToFile();
                    if (stop) {
                        audioService.setPlaylist(playlist);
                        // startIndex is reset to 0 wherever this class hands the service a list.
                        audioService.startIndex = 0;
                    }
                    refreshPlayerControls();
                    // When the service is paused on this list, the elapsed-time blink is started
                    // again after the controls have been refreshed.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no list was loaded, the list is rebuilt from the
                // resource arrays; the manager's EXPANDED answer then lands in the next branch.
                expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED, except that the file is not written again
                // here, because expandPlaylist already asks the manager to save after expanding,
                // and the player controls are not refreshed.
                boolean stop = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    stop = false;
                }
                Playlist.RepeatMode rmode = getSavedRepeatMode();
                Playlist.ShuffleMode smode = getSavedShuffleMode();
                Playlist expanded = Audio442500_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = rmode;
                    playlist.shuffleMode = smode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (stop) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not a list arrived, so the spinner shown by expandPlaylist ends
                // on every EXPANDED answer.
                hideRefreshProgress();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name matches no
                    // PlaylistStatus constant. Only ERROR_EXPANDING has an effect here: it ends
                    // the refresh spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    // Brings the cache states of the tracks in line with the files on disk and the player state.
    final class PlaylistCacheTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; doInBackground dereferences it straight away, so a
         * task run without an owner throws NullPointerException.
         */
        Audio442500 owner;

        @Override
        final protected Object doInBackground(Object[] objectArr) {
            boolean changed = false;
            // currentTrack holds the latest file check for the track being looked at, not anything
            // about the playing track.
            boolean currentTrack = true;
            if (this.owner.playlist != null && this.owner.audioCacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean prefetch = CacheSettings.isAutoDownloadEnabled();
                // With the player bound, the loop also marks the playing row; without it, only
                // cached flags and DOWNLOADED states are reconciled.
                if (this.owner.audioService != null) {
                    boolean playlistPlaying = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
                    // For another list the empty item is used, but playingItem then only matters
                    // together with playlistPlaying, which is false, so no row of this list is
                    // treated as playing.
                    AudioItem playingTrack = playlistPlaying ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = this.owner.playlist.size();
                    // isCancelled is checked once per track, so the cancel in onStop ends the loop
                    // at the next row.
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem trackItem = this.owner.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            boolean playingItem = trackItem.isSameAs(playingTrack);
                            // Tracks the cache service does not know skip the file checks but
                            // still reach the play-state step further down.
                            if (this.owner.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    // A file counts only when caching is enabled, the item has a
                                    // non-empty file name and the file at getPath exists. With
                                    // caching turned off, each cached track of this list loses its
                                    // cached flag on the next run even though its file stays on
                                    // disk.
                                    currentTrack = cacheEnabled && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getPath(trackUri)).exists();
                                    if (currentTrack == false) {
                                        this.owner.audioCacheService.setCached(trackUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    currentTrack = cacheEnabled && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getPath(trackUri)).exists();
                                    if (currentTrack) {
                                        this.owner.audioCacheService.setCached(trackUri, true);
                                    } else {
                                        this.owner.audioCacheService.setState(trackUri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED track is queued again, but only
                                // when it is cacheable and not live; this step does not set
                                // changed.
                                if (prefetch && state == CacheState.QUEUED) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                        this.owner.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if (state == CacheState.PLAYING || state == CacheState.STREAMING) {
                                    if (playlistPlaying == false || playingItem == false) {
                                        this.owner.audioCacheService.setState(trackUri, CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED; in any other player state continue skips the changed flag
                            // and leaves the row's state as it is.
                            if (playlistPlaying && playingItem) {
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        this.owner.audioCacheService.setState(trackUri, CacheState.STREAMING);
                                    } else {
                                        this.owner.audioCacheService.setState(trackUri, CacheState.PLAYING);
                                    }
                                } else if (this.owner.audioService.isPaused()) {
                                    this.owner.audioCacheService.setState(trackUri, CacheState.PAUSED);
                                } else {
                                    continue;
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player only files are reconciled. The continue paths skip the
                    // changed flag, so it is set only when a flag or state was written; e.g. a
                    // cached track whose file is present, or one that is neither cached nor
                    // DOWNLOADED, leaves changed as it was.
                    int trackCount = this.owner.playlist.size();
                    for (int i = 0; i < trackCount && isCancelled() == false; i++) {
                        AudioItem trackItem = this.owner.playlist.getItem(i);
                        if (trackItem != null) {
                            String trackUri = trackItem.uri;
                            if (this.owner.audioCacheService.contains(trackUri)) {
                                CacheItem cacheItem = this.owner.audioCacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    currentTrack = cacheEnabled && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getPath(trackUri)).exists();
                                    if (currentTrack == false) {
                                        this.owner.audioCacheService.setCached(trackUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    currentTrack = cacheEnabled && this.owner.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(this.owner.audioCacheService.getPath(trackUri)).exists();
                                    if (currentTrack) {
                                        this.owner.audioCacheService.setCached(trackUri, true);
                                    } else {
                                        this.owner.audioCacheService.setState(trackUri, CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }
            // Also false when the playlist or the cache service is missing, so onPostExecute then
            // skips the redraw.
            return new Boolean(changed);
        }

        @Override
        final protected void onPostExecute(Object obj) {
            // Runs on the main thread; the rows are redrawn only when the task was not cancelled
            // and wrote at least one state.
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result.booleanValue() && this.owner.trackList != null) {
                RecyclerView.Adapter adapter = this.owner.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        final protected void onCancelled() {
        }
    }

    /**
     * The six trackInfo strings are the content of dialog 2: showTrackInfoDialog fills them,
     * onPrepareDialog shows them, and they pass through the saved-state bundle so the dialog
     * content survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private View trackInfoView;
    /**
     * -1 means not looked up yet; onCreate fills it from ColorUtils.getLabelResId, and both share
     * paths use it when their text comes out empty.
     */
    int fallbackTextRes = -1;
    /**
     * The running track-info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and set back to null by showTrackInfoDialog.
     */
    TrackInfoTask metadataTask;
    /**
     * The track whose info dialog 3 is fetching; it is saved as "GettingTrackInfo", and on restore
     * it makes onCreate ask for a playlist of any age.
     */
    AudioItem pendingTrack;
    /**
     * volatile makes a write from any thread visible to the next read; isDifferentFromLastHtml
     * compares against it and onSaveInstanceState stores it as "LastBad7Html".
     */
    volatile String lastBadHtml;
    private static boolean enabled = true;
    /**
     * Static, so every instance of the activity shares one checker; isParentReachable asks it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * shows the spinner once refreshItem has been found.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps its refresh item; it follows playlistExpandable and is saved
     * across recreation.
     */
    private boolean refreshNeeded;
    private MenuItem refreshItem;
    /**
     * True when Playlist.isExpandable reports so for the resource arrays; it decides between
     * loading through the manager and building the list directly, and whether onRestart and onStop
     * involve the manager.
     */
    private boolean playlistExpandable;
    /**
     * A request to start track 0 once both a list and a bound service exist; onServiceConnected
     * and refreshTrackList consume it and clear it.
     */
    private boolean autoPlayFirst;
    private boolean isRetaining;
    protected LinearLayoutManager trackListLayout;
    protected RecyclerView trackList;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService audioCacheService;
    private PlaylistManagerReceiver playlistReceiver;
    private Playlist playlist;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private PlaylistCacheTask playlistCacheTask;
    /**
     * Carry a pending sound request across the permission dialogs and the settings screen: the
     * menu group (1 ringtone, 2 notification, 3 alarm) and the track position. -1 means no
     * request, and each end of the flow sets both back to -1.
     */
    private int permissionRequestCode = -1;
    private int permissionItemIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM;
    boolean showingTrackInfo;
    int trackInfoScrollY;
    private CacheBinding cacheHolder;
    /**
     * One Toast is kept and only its text is replaced, so quick repeated toggles reuse the same
     * toast rather than creating a new one each time.
     */
    private Toast toast = null;
    /**
     * Starting values only; applyThemeColors overwrites both in onCreate and again when the
     * toolbar swatch is ready.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by the player connection. bindPending is set whenever bindService is
     * called and cleared only in onStop together with serviceBound, which keeps onStart from
     * binding twice.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareItemVisible = true;
    /**
     * These views are looked up lazily and nulled in onStop, trackTitleView also in playTrackAt,
     * so the next use looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The last text given to setTrackTitle, kept even when the view is missing; several branches
     * compare it with the no_track label, and it is saved as "StatusText".
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean blinkVisible = false;
    /**
     * A Handler built without arguments uses the looper of the thread that creates the activity,
     * the main thread, so runnables posted to it touch views on that thread.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * -1 means none. It is read from the "AutoPlayTrack" extra on a fresh create and consumed by
     * whichever of onServiceConnected and refreshTrackList first sees both a list and a bound
     * service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast throws ClassCastException if the binder is not a ServiceBinder. The service
            // comes through the reference the binder holds; if get() returns null, the checks
            // below skip the playlist steps.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerControls();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // A service with no list takes this one without autoplay. If it already holds the same
            // list, this screen adopts the service's instance, so index and state are shared, and
            // the adapter is pointed at it. A service holding a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist current = audioService.getPlaylist();
                if (current == null || current.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(current)) {
                    playlist = current;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(current);
                    }
                }
                // The AutoPlayTrack extra, or an autoplay-first request, is acted on once here and
                // then cleared, so rebinding does not restart playback. As in refreshTrackList,
                // it starts only when the service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Unlike refreshTrackList, this path plays track 0 without checking the player
                    // state.
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
            // The icons show the saved preferences, not the modes the service reports.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder castBinder = (ServiceBinder) binder;
            // useCache with the shared file name runs before mergeCache with this screen's own
            // file name. startCacheSync follows because the cache task writes nothing while
            // audioCacheService is null.
            audioCacheService = (AudioCacheService) castBinder.serviceReference.get();
            cacheBound = true;
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442500_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHolder = null;
        }
    };
    /**
     * Each run flips currentTimeView between visible and invisible; starting from blinkVisible
     * false, the first run hides the time and the second shows it again. startStatusBlink stops
     * the timer and leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // Reschedules itself every 1000 ms through the seek bar while the service plays, and
            // stops as soon as it does not or the bar or the service is gone. A position of -1
            // shows "0:00" as the time.
            if (audioService != null && seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Set by cacheConnection and checked in onStop before unbinding.
     */
    private boolean cacheBound;

    /**
     * Builds "title (album, artist, year)" from whichever of the three are non-empty, e.g. title
     * T, artist B and year Y give "T (B, Y)", and title T alone gives "T". A web URI is appended
     * after a space. Without a title only the URI is used, a null track gives an empty part, and
     * every path returns the result through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem track) {
        String nowPlayingText = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String line = title + " (";
                    if (hasAlbum) {
                        line = line + album;
                        if (hasArtist) {
                            line = line + ", " + artist;
                        }
                        if (hasYear) {
                            line = new StringBuilder().append(line).append(", ").append(year).toString();
                        }
                    } else if (hasArtist) {
                        line = line + artist;
                        if (hasYear) {
                            line = new StringBuilder().append(line).append(", ").append(year).toString();
                        }
                    } else if (hasYear) {
                        line = new StringBuilder().append(line).append(year).toString();
                    }
                    title = line + ")";
                }
                nowPlayingText = title;
                if (track.hasWebUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText = nowPlayingText + " ";
                    }
                    nowPlayingText = nowPlayingText + track.uri;
                }
            } else {
                String trackUri = track.uri;
                if (trackUri != null && trackUri.length() > 0) {
                    nowPlayingText = track.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    private void setTrackSoundWithPermission(int ringtoneType, int index) {
        // The caller passes the menu group (1, 2 or 3); it is stored first so the permission
        // callbacks can finish the request after the dialog or the system prompt.
        this.permissionRequestCode = ringtoneType;
        this.permissionItemIndex = index;
        // A result other than 0, PERMISSION_GRANTED, means write access to external storage is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When a rationale is due, the request waits for the positive button, which asks with
            // the stored group as request code so onRequestPermissionsResult can map it back; the
            // negative button or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionRationaleDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio442500.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        return;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                            }
                        });
                return;
            }
            // Without a rationale the system prompt appears at once; onRequestPermissionsResult
            // then completes or drops the request and clears the fields.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // Alarm group 3 maps to sound type 4, the value setTrackAsSound and getSoundTypeName use
        // for alarms; groups 1 and 2 keep their numbers. Both fields are cleared afterwards
        // because the request is finished.
        switch (ringtoneType) {
            case 1:
                setTrackAsSound(index, 1);
                break;
            case 2:
                setTrackAsSound(index, 2);
                break;
            case 3:
                setTrackAsSound(index, 4);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    /**
     * Asks the manager service to load the saved JSON list no older than maxAgeMillis;
     * PlaylistManagerReceiver handles its LOADED and NOT_LOADED broadcasts. onCreate and onRestart
     * pass a day, and onCreate passes 0 while track-info state is being restored.
     */
    private void loadPlaylistFromCache(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442500" +
                ".PlaylistManager.action.LOAD", null, this, Audio442500_PlaylistManager.class);
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends" +
                ".PlaylistManager.extra.FILENAME", "Audio442500_playlist.json");
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends" +
                ".PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    void showTrackInfoDialog(AudioItem item, TrackMetadata metadata) {
        // Clears the fetch fields at once, then does the dialog work in a runnable posted to
        // uiHandler, so it runs on the main thread: it closes progress dialog 3, fills the
        // trackInfo fields and shows dialog 2.
        this.metadataTask = null;
        this.pendingTrack = null;
        if (this.uiHandler != null) {
            final AudioItem audioItem = item;
            final TrackMetadata trackMetadata = metadata;
            this.uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // With no metadata only the item title is shown. Otherwise the song title
                    // follows after a blank line, and the status text lists the online state (a
                    // non-zero status means online), current and unique listeners, peak, maximum
                    // and bitrate, one per line.
                    if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (trackMetadata.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackMetadata.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = new StringBuilder().append(getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator).append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(trackMetadata.currentListeners), Integer.valueOf(trackMetadata.uniqueListeners)})).append(lineSeparator).append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(trackMetadata.peakListeners)})).append(lineSeparator).append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(trackMetadata.maxListeners)})).append(lineSeparator).append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(trackMetadata.bitrate)})).toString();
                    }
                    // Artist, album and year are set empty, so onPrepareDialog hides those three
                    // rows; the scroll position starts again at the top.
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoArtist = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it active. SEQUENTIAL resets the drawable and
     * tints it inactive. Any other constant does the same reset and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int tintColor = 0;
            switch (shuffleMode) {
                case SHUFFLE:
                    tintColor = this.activeColor;
                    break;
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        if (this.playlist != null) {
            // The screen's list and the service's list may be separate objects, so each gets the
            // mode. The service's list is shuffled only when hasSameOrder says its order differs
            // from the freshly shuffled local list, or when there is no local list.
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle;
                if (this.playlist != null) {
                    reshuffle = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    reshuffle = true;
                }
                if (reshuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                // Stored as the constant's name under PLAYLIST_MODE; commit writes synchronously
                // before returning, and getSavedShuffleMode reads the name back with valueOf.
                prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                prefsEditor.commit();
            }
        }
        // The menu paths pass null, so only the toolbar button shows a toast.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor = 0;
            // ALL_TRACKS and ONE_TRACK tint the icon active, ONE_TRACK with the repeat-one
            // drawable, and OFF tints it inactive. Any other constant resets the drawable and
            // returns early.
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tintColor = this.activeColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = this.activeColor;
                    break;
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = this.inactiveColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // The service keeps its own repeat mode, set through setRepeatMode, while the screen's
        // list keeps a field, so both are updated; REPEAT_MODE stores the constant's name.
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            SharedPreferences.Editor prefsEditor = appPrefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showPermissionRationaleDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves both buttons and tells them apart by which; closing the dialog
        // by back or an outside touch reaches cancelListener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(17039370, clickListener).setNegativeButton(17039360, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when playing was requested and the service's list is this
        // one; otherwise the play button shows. Once both views are found, exactly one of the two
        // is visible.
        boolean wasPlaying = false;
        if (isPlaying && isPlayingThisPlaylist()) {
            wasPlaying = true;
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (wasPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (wasPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; e.g. with lastBadHtml null,
     * "x" gives true and null gives false.
     */
    private boolean isDifferentFromLastHtml(String html) {
        boolean result = false;
        if (!(html == null || html.equals(this.lastBadHtml))) {
            result = true;
        }
        return result;
    }

    private void requestWriteSettingsAndSetSound(int ringtoneType, int index) {
        // Stores the request and, on the positive button, opens the system write-settings screen
        // for this package with request code 50; onActivityResult then checks the grant again and
        // continues with the storage step.
        this.permissionRequestCode = ringtoneType;
        this.permissionItemIndex = index;
        showPermissionRationaleDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                requestIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                startActivityForResult(requestIntent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionItemIndex = -1;
                    }
                });
    }

    private void showToast(String text) {
        // Null or empty text shows nothing.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    private void applyThemeColors(int toolbarSwatchColor) {
        // -1 means no colour was given: the toolbar theme's text colour is used instead, and with
        // no toolbar theme activeColor keeps its previous value. inactiveColor starts equal to
        // activeColor and is replaced by the theme's secondary text colour when a toolbar theme
        // exists.
        if (toolbarSwatchColor == -1) {
            int toolbarColorThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarColorThemeId != 0) {
                toolbarSwatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarColorThemeId));
                this.activeColor = toolbarSwatchColor;
            }
        } else {
            this.activeColor = toolbarSwatchColor;
        }
        this.inactiveColor = this.activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                    this.activeColor);
        }
        // The player buttons, the title and both times take the active colour; shuffle and repeat
        // start inactive until updateShuffleIcon and updateRepeatIcon choose per mode.
        ImageView button = findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.next);
        if (button != null) {
            button.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(this.activeColor);
        }
    }

    private void setTrackAsSound(int index, int setSoundType) {
        // The checks run in order: external storage mounted, a list, a valid index, a non-live
        // item, and telephony, which is needed for ringtones (type 1) only. Each failure ends with
        // its own long toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(index)) {
                    item = this.playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(setSoundType)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasTelephony() || setSoundType != 1) {
                        // The service receives the item, the list's folder and the sound type; its
                        // RINGTONE_SET and ERROR broadcasts reach SetRingtoneReceiver.
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends." +
                                "SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends." +
                                "SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        setRingtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends." +
                                "SetRingtoneService.RINGTONE_TYPE", setSoundType);
                        startService(setRingtoneIntent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    return;
                }
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getSoundTypeName(setSoundType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void playTrackAt(int index) {
        // Moves the screen's current index first. The item comes from the adapter, so without an
        // adapter or a bound service nothing is played.
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.trackList.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            // The service is given this list without autoplay, and the PLAY intent then carries
            // the chosen index.
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoPlay(false);
            Intent playback = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playback.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
            startService(playback);
            // Nulling the cached title view makes refreshPlayerControls take the title from the
            // service, since it checks for a null view.
            this.trackTitleView = null;
            if (this.serviceBound) {
                refreshPlayerControls();
                return;
            }
            // Not bound yet: the PLAY intent is also used to bind, and onServiceConnected then
            // refreshes the controls.
            this.bindPending = true;
            bindService(playback, this.playerConnection, 1);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    private static String getAnalyticsEventName() {
        // Lowercases the type name, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private String getSoundTypeName(int setSoundType) {
        int nameId;
        // Only 1, 2 and 4 are valid, and the callers in this class pass nothing else; any other
        // value throws IllegalArgumentException.
        switch (setSoundType) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setSoundType);
        }
        return getString(nameId);
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view cannot be found, so later comparisons and the
        // saved state follow the requested text.
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    private void expandPlaylist() {
        // The expander's path, automatic source, saved modes and owner class name form the list
        // placed in the manager's static slot before EXPAND starts; the intent itself carries only
        // the four resource array ids, the file name and the save flag.
        Intent expandIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager." +
                "action.EXPAND", null, getApplicationContext(), Audio442500_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442500/playlist_867437_245788_442500";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442500_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends" +
                ".PlaylistManager.extra.FILES_RES_ID", R.array.Audio442500_track_files);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends" +
                ".PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442500_track_titles);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends" +
                ".PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442500_track_descriptions);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends" +
                ".PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442500_track_types);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends" +
                ".PlaylistManager.extra.FILENAME", "Audio442500_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to write the expanded list to the same JSON file
        // that loadPlaylistFromCache and savePlaylistToFile name.
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends" +
                ".PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The spinner stays until an EXPANDED or ERROR_EXPANDING answer calls hideRefreshProgress,
        // or until onStop does.
        showRefreshProgress();
    }

    /**
     * Starts a PlaylistCacheTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // An AsyncTask runs only once, so each call builds a new one. The previous task is not
        // cancelled here; the field keeps only the newest, which onStop cancels.
        playlistCacheTask = new PlaylistCacheTask();
        playlistCacheTask.owner = this;
        playlistCacheTask.execute();
    }

    private void refreshTrackList() {
        if (this.trackList != null) {
            // The first call creates the adapter bound to the current list and the row layout;
            // later calls only swap the list inside the existing adapter.
            RecyclerView.Adapter playlistAdapter = this.trackList.getAdapter();
            if (playlistAdapter == null) {
                playlistAdapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio442500);
                this.trackList.setAdapter(playlistAdapter);
            } else {
                PlaylistAdapter customAdapter = (PlaylistAdapter) playlistAdapter;
                if (customAdapter != null) {
                    customAdapter.setPlaylist(this.playlist);
                }
            }
            // Reruns the cache task so row states match the new list.
            startCacheSync();
            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                // listIndex comes from savePlaybackState in the activity's own preferences, not in
                // the shared file that holds the modes, and defaults to the top row.
                int visibleIndex = appPrefs.getInt("listIndex", 0);
                if (this.trackListLayout != null) {
                    this.trackListLayout.scrollToPosition(visibleIndex);
                }
            }
            if (this.playlist != null && this.audioService != null) {
                // Autoplay fires only when the service is stopped or paused on another list; e.g.
                // when it is paused on this same list nothing plays, but the request is still
                // cleared so it cannot fire later.
                if (this.autoPlayTrack >= 0) {
                    boolean samePlayList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && samePlayList == false)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                    this.autoPlayFirst = false;
                } else if (this.autoPlayFirst) {
                    boolean samePlayList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && samePlayList == false)) {
                        playTrackAt(0);
                    }
                    this.autoPlayFirst = false;
                }
            }
        }
    }

    // Hands a reloaded playlist to the service, keeping the position of the track it is playing.
    private void syncServicePlaylist(Playlist updated) {
        // Without a service or a new list nothing happens; a service that holds no list simply
        // receives the new one.
        if (this.audioService != null && updated != null) {
            Playlist current = this.audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // The callers store the new list in this.playlist first, so this compares the
                // service's list with it. A service list that neither matches nor isSameAs the new
                // one stays in the service untouched.
                if (current.matches(this.playlist) == false) {
                    if (current.isSameAs(updated) == false) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise that item is searched in the new list, first as an item and
                    // then by URI. E.g. index 3 now holding another track leads to a search, and a
                    // position not valid in the new list leaves its index alone.
                    int position = current.getCurrentIndex();
                    AudioItem currentTrack;
                    if (position == -1 || AudioItem.areSame(current.getItem(position),
                            this.audioService.getCurrentItem()) == false) {
                        currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            position = updated.indexOf(currentTrack);
                            if (position == -1) {
                                position = updated.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    if (updated.isValidIndex(position)) {
                        updated.setCurrentIndex(position);
                    }
                }
                // The new list takes over the service's player state before the service receives
                // it.
                updated.playerState = this.audioService.getState();
            }
            this.audioService.setPlaylist(updated);
            this.audioService.startIndex = 0;
        }
    }

    private SharedPreferences getAppPreferences() {
        // Shuffle and repeat live in this named file; scroll position and player state go to
        // getPreferences, a separate file private to this activity.
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    private RepeatMode getSavedRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            // valueOf never returns null, so the fallbacks below apply only when the preferences
            // object is null; an unknown stored name throws IllegalArgumentException, and a
            // missing key gives OFF.
            repeatMode = RepeatMode.valueOf(appPrefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            return RepeatMode.OFF;
        }
        return repeatMode;
    }

    private ShuffleMode getSavedShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences appPrefs = getAppPreferences();
        if (appPrefs != null) {
            // As for repeat: a missing key gives SEQUENTIAL, and the playlist and service
            // fallbacks run only without a preferences object.
            shuffleMode = ShuffleMode.valueOf(appPrefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            return ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        if (this.trackListLayout != null) {
            // The first fully visible row is stored, or 0 when the layout returns -1, as it does
            // for an empty list.
            int firstVisibleItem = this.trackListLayout.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) {
                firstVisibleItem = 0;
            }
            SharedPreferences appPrefs = getPreferences(Context.MODE_PRIVATE);
            if (appPrefs != null) {
                SharedPreferences.Editor prefsEditor = appPrefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", firstVisibleItem);
                    // playerState and currentTrack are written only when a list exists;
                    // refreshTrackList reads back only listIndex.
                    if (this.playlist != null) {
                        prefsEditor.putString("playerState",
                                this.playlist.playerState.name());
                        prefsEditor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The answer comes from Playlist.isSameAs rather than reference equality; with no service
        // or no list it is false.
        boolean playing = false;
        if (this.audioService == null || this.playlist == null) {
            return false;
        }
        Playlist playerPlaylist = this.audioService.getPlaylist();
        if (this.playlist.isSameAs(playerPlaylist)) {
            playing = true;
        }
        return playing;
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime write-settings grant, so the check passes.
        if (Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    /**
     * Only PHONE_TYPE_NONE counts as having no telephony. A missing TelephonyManager is treated
     * as having it.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    private void showRefreshProgress() {
        // Without a refresh item the request is stored, and onCreateOptionsMenu shows the spinner
        // once the item exists.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
            return;
        }
        this.progressPending = true;
    }

    private void hideRefreshProgress() {
        // Also clears the stored request, so a later menu creation does not show the spinner for a
        // refresh that has ended.
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressPending = false;
    }

    private void refreshPlayerControls() {
        // Looked up again on every call because onStop nulls it.
        this.seekBar = findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            // Without a service, or while another list plays, the controls go idle: bar disabled
            // at zero, play button shown, both times zero, no_track title, blink stopped, rows
            // redrawn.
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                startStatusBlink();
                RecyclerView.Adapter adapter = this.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    int progress;
                    // The bar's maximum is the duration, so positions from the service and from
                    // POSITION_CHANGED map directly onto it.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The service title is taken only when the title view was reset, no title was
                    // set yet, or the title is the no_track label, so an error text already on
                    // screen is kept.
                    if (this.trackTitleView == null ||
                            this.statusText == null ||
                            this.statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    progress = this.audioService.getCurrentPosition();
                    String countUp;
                    // -1 from the service means no position and shows as 0 and "0:00"; a duration
                    // of -1 is handled the same way.
                    if (progress != -1) {
                        this.seekBar.setProgress(progress);
                        countUp = TimeFormatter.format(progress);
                    } else {
                        this.seekBar.setProgress(0);
                        countUp = "0:00";
                    }
                    setCurrentTimeText(countUp);
                    progress = this.audioService.getDuration();
                    if (progress != -1) {
                        countUp = TimeFormatter.format(progress);
                    } else {
                        countUp = "0:00";
                    }
                    setTotalTimeText(countUp);
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second position updates, which stop by themselves when
                        // the service is no longer playing.
                        this.seekBar.postDelayed(this.progressUpdater, 1000);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // The listener is replaced on every refresh. A drag seeks the service only while
                // this list plays, but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The shown button follows isPlaying, which updatePlayPauseButtons combines with
                // the check that this list is the one playing.
                updatePlayPauseButtons(this.audioService.isPlaying());
            }
        }
    }

    private void savePlaylistToFile() {
        // The manager receives the list through its static slot, set just before SAVE starts; the
        // intent names only the file.
        Intent saveIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager" +
                ".action.SAVE", null, this, Audio442500_PlaylistManager.class);
        saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends" +
                ".PlaylistManager.extra.FILENAME", "Audio442500_playlist.json");
        Audio442500_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(saveIntent);
    }

    void startStatusBlink() {
        // Despite its name this stops the blink and leaves the time visible; it does nothing until
        // currentTimeView has been looked up.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index >= 0) {
            playTrackAt(index);
            String eventName = getAnalyticsEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // An invalid position gets no entries at all. Track info is added only for an existing
        // item, and the ringtone entry only when the device has telephony.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442500_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is passed as given to the shared parentChecker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 comes back from the write-settings screen. If the grant now exists and a request
        // is stored, it continues with the storage step; otherwise the stored request is dropped.
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (!(this.permissionRequestCode == -1 || this.permissionItemIndex == -1)) {
                        setTrackSoundWithPermission(this.permissionRequestCode, this.permissionItemIndex);
                    }
                } else {
                    this.permissionRequestCode = -1;
                    this.permissionItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent playback;
            int id = view.getId();
            if (id == R.id.play) {
                // The service is given this list, so play switches playback to it at the list's
                // current index, or 0 without a list; with no bound service the button does
                // nothing.
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startIndex = 0;
                    playback = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    playback.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    playback.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(playback);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    // Pause and stop go to the service whatever list it is playing.
                    playback = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(playback);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    playback = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(playback);
                }
            } else if (id == R.id.prev) {
                // When this list is not the one playing, prev and next only move the local current
                // index and redraw the rows, so the next play starts from the new track.
                if (isPlayingThisPlaylist()) {
                    playback = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    startService(playback);
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.previous();
                    RecyclerView.Adapter playlistAdapter = this.trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    playback = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    startService(playback);
                } else if (this.playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    this.playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter playlistAdapter = this.trackList.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so the button toggles between the
                // two modes.
                if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Starting from the saved mode, OFF goes to ONE_TRACK, ONE_TRACK to ALL_TRACKS and
                // ALL_TRACKS back to OFF.
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id carries the track position and the group id carries the action;
        // onCreateContextMenu adds groups 1, 2, 3, 4 and 6 this way.
        int position = item.getItemId();
        // An id of -1 goes to the base class unhandled.
        if (position != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                case 1:
                    // Groups 1 to 3 first need the write-settings grant; without it the settings
                    // screen is requested and the storage step follows from onActivityResult.
                    if (this.ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackSoundWithPermission(1, position);
                            return true;
                        }
                        requestWriteSettingsAndSetSound(1, position);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackSoundWithPermission(2, position);
                            return true;
                        }
                        requestWriteSettingsAndSetSound(2, position);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setTrackSoundWithPermission(3, position);
                            return true;
                        }
                        requestWriteSettingsAndSetSound(3, position);
                        return true;
                    }
                    break;
                case 4:
                    // Share uses the same line as buildNowPlayingText, falling back to the app
                    // label when the text is empty. No list or no item gives a toast, and the
                    // method still returns true.
                    if (this.shareMenuEnabled) {
                        intent = null;
                        String text;
                        if (this.playlist != null) {
                            AudioItem selectedItem = this.playlist.getItem(position);
                            if (selectedItem != null) {
                                text = buildNowPlayingText(selectedItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, this.fallbackTextRes));
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    AudioItem audioItem;
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Only records the track and shows progress dialog 3; onPrepareDialog
                            // starts the fetch for pendingTrack.
                            this.pendingTrack = audioItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && audioItem.type.isLive() == false) {
                            // Distinct request codes from IdGenerator keep this PendingIntent and
                            // the load PendingIntent from being matched to earlier ones built from
                            // the same intents, which would keep the earlier extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentList = this.playlist;
                            String itemTitle = audioItem.title;
                            // The PLAY intent carries the track index, player type, playlist id,
                            // the manager's action prefix, the title when non-empty, and a
                            // PendingIntent for the manager's load of the saved JSON list.
                            Intent i = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                            i.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                            i.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                            if (currentList != null) {
                                i.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentList.id);
                            }
                            i.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio442500_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && itemTitle.isEmpty() == false) {
                                i.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Audio442500_PlaylistManager.createLoadIntent(this, "Audio442500_playlist.json");
                            i.putExtra("com.jalvomex.nadadering.mobilelegends" +
                                    ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, i, 0);
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // Without a bound cache service the download goes out as a DOWNLOAD
                            // intent with the uri and the autoplay PendingIntent; otherwise
                            // download is called on the service directly.
                            if (this.audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(downloadIntent);
                            } else {
                                this.audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    // Returns true even when the item is missing, not cacheable or live, and
                    // nothing was started.
                    return true;
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Queues a download without autoplay, again by intent when the cache
                            // service is not bound.
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                this.audioCacheService.queueDownload(audioItem.uri);
                            }
                            return true;
                        }
                    }
                    break;
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                case 14:
                case 15:
                    // Both groups play the chosen track the same way as a tap on its row.
                    playTrackAt(position);
                    String eventName = getAnalyticsEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                    return true;
                case 16:
                    // Pause and stop act only on the row that is the current track of the list the
                    // service plays; for other rows the group falls through to the final return
                    // with no action.
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null
                            && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoPlay(false);
                        intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                case 18:
                    if (!(this.audioService == null || this.playlist == null)) {
                        // Resets a track's saved position: the current track also seeks to 0, and
                        // the value stored in the cache service is set to 0. The rows are redrawn
                        // when the track is current or the cache service is bound.
                        boolean trackIsPlaying = false;
                        if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                            trackIsPlaying = true;
                        }
                        if (trackIsPlaying) {
                            this.audioService.startIndex = 0;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setIntValue(this.playlist.getUri(position), 0);
                                trackIsPlaying = true;
                            }
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setIntValue(this.playlist.getUri(position), 0);
                            trackIsPlaying = true;
                        } else {
                            trackIsPlaying = false;
                        }
                        if (trackIsPlaying) {
                            RecyclerView.Adapter trackAdapter = this.trackList.getAdapter();
                            if (trackAdapter != null) {
                                trackAdapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            // Deletes the cached file for the item, by DELETE intent when the
                            // cache service is not bound.
                            if (this.audioCacheService == null) {
                                intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                this.audioCacheService.deleteFromCache(audioItem.uri);
                            }
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every known group ends here as handled, including groups whose flag was off or whose
            // track was missing.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442500_activity_title);
        // The player controls are inflated into the stub; if inflation returns null the stub is
        // hidden.
        ViewStub musicControlsStub = findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(-1);
            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        // trackList is used without a null check here and in several methods, so audio_main must
        // contain R.id.recycler.
        this.trackList = findViewById(R.id.recycler);
        this.trackList.setHasFixedSize(true);
        this.trackListLayout = new LinearLayoutManager(this);
        this.trackList.setLayoutManager(this.trackListLayout);
        if (this.fallbackTextRes == -1) {
            this.fallbackTextRes = ColorUtils.getLabelResId(this);
        }
        boolean hasSomethingToScroll;
        // Dialog and fetch state, the six trackInfo strings, the title and the refresh flags come
        // back from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // hasSomethingToScroll becomes true when the info dialog was showing or an info fetch
            // was pending.
            hasSomethingToScroll = this.showingTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                hasSomethingToScroll = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            hasSomethingToScroll = false;
        }
        Intent i = getIntent();
        // A recreated screen does not read the launch request again, so it is not replayed.
        if (i != null && savedInstanceState == null) {
            this.autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = i.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // If the manager is already loading or expanding, this screen waits for its broadcast
        // instead of starting another request; the expandable flags are recomputed only on a fresh
        // create, because a restore brought them back.
        if (Audio442500_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio442500_track_types, R.array.Audio442500_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio442500_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        } else {
            // Recomputed on each create outside a running manager request; an expandable list is
            // then loaded from the saved JSON file and the refresh item is kept.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio442500_track_types, R.array.Audio442500_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 0 is passed instead when a track-info dialog is being
                // restored.
                loadPlaylistFromCache(!this.showingTrackInfo && hasSomethingToScroll == false ? DateUtils.DAY_IN_MILLIS : 0);
            } else {
                // A plain list is built straight from the four resource arrays with the saved
                // modes and shown at once, without the manager.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.path = "Audio442500/playlist_867437_245788_442500";
                PlaylistExpander loaded = expander.fromResources(this, R.array.Audio442500_track_files, R.array.Audio442500_track_titles, R.array.Audio442500_track_descriptions, R.array.Audio442500_track_types);
                loaded.source = PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshTrackList();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display d = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (d != null) {
            // The default display's rotation is recorded at creation.
            this.displayRotation = d.getRotation();
        }
        // -1 makes applyThemeColors take colours from the toolbar theme until onToolbarSwatchReady
        // passes the real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids 2 and 3 are managed dialogs: each is created once, then prepared again by
        // onPrepareDialog every time showDialog is called.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(17039370, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, which onSaveInstanceState
                        // stores.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                // An indeterminate progress dialog stands while the info fetch runs.
                ProgressDialog dlgProgress = new ProgressDialog(this);
                dlgProgress.setMessage(getString(R.string.getting_track_info));
                dlgProgress.setIndeterminate(true);
                dlgProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running fetch and removes the dialog, so the next
                        // showDialog(3) builds a fresh one; with no task running nothing is
                        // cleared.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return dlgProgress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item appears as an action with its icon when shareItemVisible is set;
        // otherwise it is removed.
        if (this.shareItemVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item stays only for expandable lists, and a spinner request made before the
        // menu existed is shown now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                showRefreshProgress();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Stops any info fetch and drops the service and track references; binding and receivers
        // were already undone in onStop.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls only when this list is playing and not stopped; otherwise a toast says
                // there is no current track.
                if (isPlayingThisPlaylist() && !this.audioService.isStopped()) {
                    this.trackListLayout.scrollToPosition(this.playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                String msg = "";
                // Without a prepared service the text is built from the list's current item. With
                // one, it comes from the service's now-playing text, unless empty or the no_track
                // label, plus a web URI. An empty result falls back to the app label.
                if (this.audioService == null || this.audioService.isPrepared() == false) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        msg = buildNowPlayingText(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        msg = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + currentItem.uri;
                    }
                }
                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to, ColorUtils.getLabel(this, this.fallbackTextRes));
                }
                Intent sharingIntent = new Intent("android.intent.action.SEND");
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra("android.intent.extra.TEXT", msg);
                startActivity(sharingIntent);
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                String eventName = getAnalyticsEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                // The repeat items need a list; without one they count as unhandled and go to the
                // base class.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items change the mode but stay unhandled, so the base class receives
                // them as well.
                handled = false;
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current index are saved each time the screen leaves
        // the foreground.
        savePlaybackState();
        this.isRetaining = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Fills the info layout from the trackInfo fields; an empty title shows the
            // track_has_no_title label.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView text = this.trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String trackTitle;
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        trackTitle = getString(R.string.track_has_no_title);
                    } else {
                        trackTitle = this.trackInfoTitle;
                    }
                    text.setText(trackTitle);
                }
                View infoLabel = this.trackInfoView.findViewById(R.id.artist_heading);
                View infoLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView infoText = this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional field shows its heading, line and text only when non-empty; album,
                // year, the trackInfoShoutcast text and the description below follow the same
                // pattern.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoArtist);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                infoLabel = this.trackInfoView.findViewById(R.id.album_heading);
                infoLine = this.trackInfoView.findViewById(R.id.album_line);
                infoText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoAlbum);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                infoLabel = this.trackInfoView.findViewById(R.id.year_heading);
                infoLine = this.trackInfoView.findViewById(R.id.year_line);
                infoText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoYear);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                infoLabel = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                infoLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                infoText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                    }
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    if (infoText != null) {
                        infoText.setText(this.trackInfoShoutcast);
                        infoText.setVisibility(View.VISIBLE);
                    }
                }
                infoLabel = this.trackInfoView.findViewById(R.id.description_heading);
                infoLine = this.trackInfoView.findViewById(R.id.description_line);
                infoText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.GONE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.GONE);
                    }
                    if (infoText != null) {
                        infoText.setVisibility(View.GONE);
                        return;
                    }
                    return;
                } else {
                    if (infoLabel != null) {
                        infoLabel.setVisibility(View.VISIBLE);
                    }
                    if (infoLine != null) {
                        infoLine.setVisibility(View.VISIBLE);
                    }
                    // The description comes last, so the saved scroll offset is applied here; post
                    // runs it later on the main thread, after the new text is in place.
                    if (infoText != null) {
                        infoText.setText(this.trackInfoDescription);
                        infoText.setVisibility(View.VISIBLE);
                        final ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            scroll.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                            return;
                        }
                        return;
                    }
                    return;
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrack each time it is shown.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                // Live items get their metadata fetched unless their uri equals lastBadHtml, in
                // which case empty metadata is shown at once.
                if (item.type.isLive()) {
                    if (isDifferentFromLastHtml(item.uri)) {
                        this.pendingTrack = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio442500$16(this, item));
                        this.metadataTask = fetchTask;
                        fetchTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfoDialog(item, TrackMetadata.empty());
                    return;
                }
                this.pendingTrack = item;
                TrackInfoCallback playable = new Audio442500$17(this, item);
                // Asset items are read through an asset file descriptor; openFd throws an
                // IOException for a missing or compressed asset, which clears the fetch fields and
                // posts the failure runnable.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(playable);
                    this.metadataTask = assetTask;
                    try {
                        String assetPath;
                        String assetFile = item.uri;
                        // The asset path gets the playlist folder as a prefix when one is set,
                        // e.g. folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A playlist not
                        // loaded yet gives no folder.
                        if (this.playlist == null || this.playlist.folder == null || "".equals(this.playlist.folder)) {
                            assetPath = assetFile;
                        } else {
                            assetPath = this.playlist.folder + "/" + assetFile;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrack = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio442500$18(this, item));
                        }
                        return;
                    }
                }
                // Any other non-live item is fetched as a stream from its uri.
                StreamInfoTask streamTask = new StreamInfoTask(playable);
                this.metadataTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
            // A prepare with no pending track, such as after a restore that lost it, closes the
            // progress dialog and shows the error toast.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio442500$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu items that match the saved modes; a repeat mode other than ONE_TRACK
        // or ALL_TRACKS checks OFF.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu shuffleMenu = shuffle.getSubMenu();
            if (shuffleMenu != null) {
                int selectedId;
                if (getSavedShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    selectedId = R.id.shuffle_mode_off;
                } else {
                    selectedId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu repeatMenu = repeat.getSubMenu();
            if (repeatMenu != null) {
                int selectedId;
                switch (getSavedRepeatMode()) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        selectedId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(selectedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the menu groups stored by setTrackSoundWithPermission; a grant
        // (result 0) continues with sound type 1, 2 or 4 for the stored track. A denial does
        // nothing, and the stored request is cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.permissionItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.permissionItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setTrackAsSound(this.permissionItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded: an EXPANDED status rebuilds from resources, a SAVED
        // status reloads the file if it is under a day old, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus playlistStatus = Audio442500_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylistFromCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // mark.
        this.isRetaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The keys match those read in onCreate. The scroll offset is read from the live dialog
        // view only while it shows; otherwise no offset is written and onCreate falls back to 0.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            ScrollView scroll = this.trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                this.trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // Both services are bound once per start; bindPending keeps a second onStart from binding
        // again before onStop clears it.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent bindIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, this.playerConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, 1);
        }
        // Each receiver is created and registered only when null, and onStop unregisters and nulls
        // it, so each start has exactly one of each.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter plFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.PLAYLIST_LOADED");
            plFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            plFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.PLAYLIST_SAVED");
            plFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            plFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442500.PlaylistManager.broadcast.ERROR");
            plFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, plFilter);
            }
        }
        // Until the player connection arrives the controls may show idle; onServiceConnected
        // refreshes them again.
        refreshPlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The list is saved unless the manager is already saving or expanding.
        if (this.playlistExpandable && !Audio442500_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // Cancelling the cache task ends its loop at the next row and skips its redraw.
        if (this.playlistCacheTask != null) {
            this.playlistCacheTask.cancel(true);
            this.playlistCacheTask = null;
        }
        // Unbinds only what was bound; bindPending is cleared together with serviceBound so the
        // next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so they are looked up again after a restart.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshProgress();
        // startStatusBlink stops the blink and leaves the time shown; onServiceConnected starts
        // it again after the next onStart binds.
        startStatusBlink();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleTextColor) {
        // A swatch of -1 leaves the controls' background as it is; the title text colour becomes
        // the active colour through applyThemeColors.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // audio_main must hold the views looked up in onCreate, at least R.id.recycler, which is
        // used without a null check.
        setContentView(R.layout.audio_main);
    }
}
