package com.jalvomex.nadadering.mobilelegends;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v7.app.AlertDialog;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the bottom-bar controls, and as the row-tap and row-context-menu
 * listener for the PlaylistAdapter. All three roles share the playlist and audioService fields
 * below.
 */
public class Audio442247 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable passes it
     * this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The trackInfo* strings hold the text of the track-info dialog. showTrackInfo fills them,
     * onPrepareDialog copies them into the dialog's views, and onSaveInstanceState and onCreate
     * carry them across activity recreation so a reopened dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog's scroll view. It is captured in
     * onSaveInstanceState while the dialog is showing, restored in onCreate with a default of 0,
     * and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched. Context-menu group 6 sets it before showing
     * DIALOG_PROGRESS, and onPrepareDialog reads it to start the fetch. It is cleared by
     * showTrackInfo, by cancelling the progress dialog, by an asset open failure and in onDestroy,
     * and it is saved under "GettingTrackInfo".
     */
    AudioItem pendingItem;

    /**
     * The running info fetch task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True from showTrackInfo until the dialog's OK button or cancel clears it;
     * onSaveInstanceState stores it so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Volatile because it is read and written from more than one thread. When a live item's uri
     * equals this value, onPrepareDialog skips the metadata fetch and shows the title-only info
     * instead.
     */
    volatile String lastBadHtml;

    private boolean playlistExpandable;       // Can the playlist be expanded?
    private boolean autoPlayPending;          // Will autoplay when the playlist is ready?
    private boolean configChanging;           // Is onPause() because of a config change?
    /**
     * -1 marks the label resource as not yet resolved; onCreate resolves it once and the share
     * actions use it for their fallback text.
     */
    int labelResId = -1;
    /**
     * Set only by onToolbarSwatchReady when a real background color (not -1) arrives, and then
     * painted onto the music controls bar.
     */
    private int toolbarColor;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; null until onCreateOptionsMenu finds it, and set back to null there
     * when the refresh entry is removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh was started before the menu existed, so onCreateOptionsMenu must put the
     * item into its progress state once it is created.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it for expandable
     * playlists, and it is saved and restored with the instance state.
     */
    private boolean needRefresh;

    private Playlist playlist;                // Our current playlist, shared by the Adapter, activity and service
    private AudioService audioService;        // Reference to the service that plays the playlist
    private AudioServiceReceiver audioReceiver; // Receiver for intents from the service
    private SetRingtoneReceiver ringtoneReceiver; // Receiver for intents from SetRingtoneService
    private PlaylistManagerReceiver playlistReceiver; // Receiver for intents from the playlist manager
    private LocalBroadcastManager localBroadcast; // Local broadcast manager
    private AudioCacheService cacheService;   // Reference to the service that manages the track cache
    private boolean cacheBound;               // Are we bound to the cache service?
    private CacheBinding cacheBinding;
    private CacheSyncTask cacheSyncTask;      // Task to sync the playlist UI with the cache
    private SeekBar seekBar;                  // Optional seek bar for the playback position
    private TextView timeCurrentView;         // Optional separate text current time display
    private TextView timeTotalView;           // Optional separate text total time display
    private TextView trackTitleView;          // Optional separate text display for track title
    private View trackInfoView;               // Custom view for track info dialog
    private ImageButton playButton;           // Optional bottom bar button to start playback
    private ImageButton pauseButton;          // Optional bottom bar button to pause playback
    private String statusText;                // We need this in case we recreate the visible UI
    /**
     * -1 means no sound request is pending. Values 1, 2 and 3 stand for ringtone, notification and
     * alarm, and the same number is used as the permission request code.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist position waiting to be set as a sound; -1 when nothing is pending. Every path that
     * ends a request (grant, denial, cancel) resets both pending fields.
     */
    private int pendingItemId = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so the STREAM initial value matters only
     * until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;               // Reused for every status message
    /**
     * Both colors are replaced in applyThemeColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls again with the toolbar's controls color.
     */
    private int activeColor = 0xdfffffff;     // Color of active controls
    private int inactiveColor = 0xdfffffff;   // Color of inactive controls
    private boolean serviceBound = false;     // True while the activity is bound to the audio service
    private boolean bindRequested = false;    // If true, service is starting and bind isn't happening yet
    private boolean ringtoneEnabled = true;   // Options to enable/disable ringtone/notification/alarm/sharing
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;     // Does the current time text blink on and off?
    /**
     * Created while the activity object is constructed, so it is tied to that thread's looper;
     * runnables posted from showTrackInfo therefore run on the UI thread even when a fetch task
     * calls from elsewhere.
     */
    private final Handler handler = new Handler();  // For posting dialog updates to the UI thread
    /**
     * Captured once in onCreate from the default display; -1 means it was not read.
     */
    private int displayRotation = -1;
    /**
     * Filled from the launch intent's "AutoPlayTrack" extra only on a fresh start (no saved
     * state), so a rotation cannot trigger autoplay again. Reset to -1 once it has been acted
     * upon.
     */
    private int autoPlayTrack = -1;           // The track to play (if any) when the playlist is ready

    // This code is executed when we connect or disconnect from the service
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through serviceReference; get() can yield null, which
            // is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation so the seek bar, times and buttons reflect
            // the service as soon as the connection exists.
            updateControls();

            // Restarts the paused-time blink after reconnecting, because onStop stops it when the
            // activity leaves the screen.
            if (audioService != null && isServicePlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused)
                    startBlinking();
            }

            if (playlist != null) {
                if (audioService != null) {

                    Playlist p = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is handed this activity's list
                    // without autoplay, so binding alone never starts playback.
                    if (p == null || p.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                    } else {
                        // Adopt the service's copy if it holds the same playlist
                        if (playlist.isSameAs(p)) {
                            playlist = p;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);

                            // Update the adapter's playlist
                            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(p);
                            }
                        }
                    }

                    // Same rule as updatePlaylistView. Example: service stopped, so the track
                    // plays; service paused on another activity's list, so it plays; service
                    // paused on this list or playing anything, so nothing starts.
                    if (autoPlayTrack >= 0) {
                        // As in updatePlaylistView, autoplay never interrupts this activity's own
                        // playback.
                        boolean serviceHasActivitysPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        // The comparison is made after the adoption step above, so a playlist the
                        // service already held counts as this activity's own.
                        if (audioService.isStopped() || (audioService.isPaused() && !serviceHasActivitysPlaylist))
                            playTrack(autoPlayTrack);

                        // We only want to do this once
                        autoPlayTrack = -1;
                        autoPlayPending = false;

                    } else if (autoPlayPending) {
                        playTrack(0);

                        // We only want to do this once
                        autoPlayPending = false;
                    }
                }
            }

            // Refreshes the shuffle and repeat indicators from the saved preferences, which the
            // service may have been using since before this activity existed.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference, so the next onStop
            // skips unbinding and onStart may bind again.
            serviceBound = false;
        }
    };

    /**
     * Connection used for AudioCacheService; the sync task does nothing until cacheService is set
     * here.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // The calls run in this order: useCache is given the shared cache file name, then
            // mergeCache is given this activity's own cache file name.
            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442247_cache.dat");
            // The cache service was not available for earlier syncs, so row states are reconciled
            // again now that it is.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the binding object means a later connection starts without it.
            cacheBinding = null;
        }
    };

    // Receiver for intents broadcast by our service
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent){
            final String action = intent.getAction ();

            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback started from another screen does not change these controls.
            if (!isServicePlayingPlaylist())
                return;

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)){
                String s = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The state extra must be the name of a PlaybackState constant; valueOf throws for
                // any other string and for a null extra.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(s);
                switch (playbackState){
                    // A new track is loading: show its title, show the pause button, stop the
                    // blink and rewind the progress display to 0:00.
                    case Preparing:
                        // Show the track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();

                        // Reset the progress bar
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;

                    case Stopped:
                        // Reset the progress bar
                        resetProgress();

                        updatePlayButtons(false);
                        stopBlinking();
                        // Clears the title when playback stops, unless it already shows the
                        // no-track text, which is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    // updateControls reads duration and position from the service, which is
                    // prepared once it reports Playing.
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows and resyncs cache states, since row states
                // such as PLAYING, STREAMING and PAUSED follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();

            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)){
                // Position updates are drawn only when the seek bar exists; the time label is
                // updated together with it.
                if (seekBar != null){
                    int currentPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent(TimeFormatter.format(currentPosition));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty or null title becomes the no-track text. A real title that arrives
                // while the service is stopped is blanked unless the screen already shows the
                // no-track text. Example: stopped with status "Song A" gives ""; stopped with
                // status no_track gives the new title.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    // Don't change the status text to something else if no track is playing
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            newTitle = "";
                    }
                }
                setTrackTitle(newTitle);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                // A service error message replaces the title; a broadcast without the message
                // extra changes nothing.
                String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    // Receiver for intents broadcast by SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent){
            String action = intent.getAction ();
            if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    // Receiver for intents from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent){
            String action = intent.getAction ();

            if ("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Track whether the service holds the activity's playlist
                boolean serviceHasActivitysPlaylist = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    serviceHasActivitysPlaylist = false;

                // Keep the saved modes, not the ones stored in the loaded playlist
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Replace the playlist
                Playlist p = Audio442247_PlaylistManager.getCurrentPlaylist();

                // A null current playlist leaves everything unchanged, including the service.
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs after the field is replaced, so inside adoptServicePlaylistState the
                    // activity's playlist and the loaded one are the same object.
                    adoptServicePlaylistState(playlist);
                    updatePlaylistView();
                    updateModeIcons();

                    // Writes the freshly loaded list, with its adopted index and state, back
                    // through the manager.
                    savePlaylistState();

                    // When the service already held this activity's list, the new object is pushed
                    // to it and playback restarts its indexing at 0.
                    if (serviceHasActivitysPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    // Resumes the paused blink when the service is paused on this list.
                    if (audioService != null && isServicePlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                            startBlinking();
                    }
                }

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // Playlist not saved or out of date, expand it
                expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)){
                // Track whether the service holds the activity's playlist
                boolean serviceHasActivitysPlaylist = true;
                // Same check as for a loaded list, made before the playlist field changes.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
                    serviceHasActivitysPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist p = Audio442247_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    adoptServicePlaylistState(playlist);
                    updatePlaylistView();
                    updateModeIcons();

                    // Set the newly-expanded playlist in the service if necessary
                    if (serviceHasActivitysPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Ends the refresh progress even when the manager has no current playlist.
                stopRefreshProgress();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)){

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.ERROR".equals(action)){
                // The status extra must name a PlaylistStatus constant; a missing extra is
                // skipped, and an unknown name makes valueOf throw.
                String statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        // Only an expansion error affects the UI here, by taking the refresh item
                        // out of its progress state; save and load errors are ignored.
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Receiver for intents broadcast by AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive (Context context, Intent intent){
        }
    }

    // Ask for the storage permission if needed, then set the track as the given sound type
    private void setSoundWithPermission(int type, int itemId) {
        pendingSoundType = type;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // See if we need to explain to the user why we need this permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // The rationale dialog only asks; the permission request is made from its OK
                // button.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ask for the permission
                                ActivityCompat.requestPermissions(Audio442247.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingSoundType);
                                break;

                            // Declining or cancelling the dialog drops the pending request so a
                            // later settings result cannot act on it.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Reset the pending actions
                                pendingSoundType = -1;
                                pendingItemId = -1;
                                break;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Reset the pending actions
                        pendingSoundType = -1;
                        pendingItemId = -1;

                    }
                });

            } else {
                // Try asking for permission
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }

        } else {
            // We have permission, go ahead and set the sound
            switch (type) {
                case 1:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setTrackAsSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Reset pending actions
            pendingSoundType = -1;
            pendingItemId = -1;
        }
    }

    // Request that the playlist manager load the saved playlist, refreshing it
    // if it's older than maxAge milliseconds.
    private void requestLoad(long maxAge) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.action.LOAD", null, this, Audio442247_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442247_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    // Make sure the player knows what the current playlist is,
    // then start it playing the specified track
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The adapter's item is only a presence check here; the service receives the position in
        // the intent, not the item.
        AudioItem item = (adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null) {

            // The service is switched to this playlist before the play intent, so the TRACK_INDEX
            // extra refers to this activity's list.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // Start the service even if it's bound, so if it's not running
            // it will survive binding and unbinding
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // The title view is looked up again on the next update
            trackTitleView = null;

            if (!serviceBound) {
                // Try binding to the service so we can listen to broadcast and send commands to it
                bindRequested = true;
                // Binds with the same play intent; bindRequested stops onStart from issuing a
                // second bind while this one is pending.
                bindService(intent, audioConnection, Service.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    // Is the service playing the activity's playlist?
    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds an equivalent playlist, whatever its playback state, so
        // a paused or stopped service on this list still counts.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    // Can we modify the system settings (needed to set sounds)?
    private boolean canWriteSettings() {
        // From API 23 the app needs explicit write-settings access before it can set system
        // sounds; older releases need no extra grant.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * A device counts as having a phone when it reports a phone type, or when no TelephonyManager
     * is returned at all.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // Each call starts a new task and the field keeps the most recent one, which onStop
        // cancels. The activity is set before execute because doInBackground reads all its state
        // through that reference.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    // Show the current playlist in the list and start any pending autoplay
    private void updatePlaylistView() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The first call creates the adapter with this activity as its row-click and
            // context-menu listener; later calls only swap the playlist.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442247));

        } else {
            PlaylistAdapter adapter =
                    (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        startCacheSync();

        // These per-activity preferences are separate from getPrefs; they hold the scroll position
        // written by saveListIndex.
        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Restore the list scroll position
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Without a playlist or a service the autoplay request is left pending, and
        // onServiceConnected performs it once the service binds.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean serviceHasActivitysPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasActivitysPlaylist))
                    playTrack(autoPlayTrack);

                // We only want to do this once
                autoPlayTrack = -1;

            } else {
                // Returning here skips the reset below, which is harmless because autoPlayPending
                // is already false.
                if (!autoPlayPending)
                    return;

                boolean serviceHasActivitysPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasActivitysPlaylist))
                    playTrack(0);
            }
            // Reached after either autoplay branch, so the request is consumed whether or not a
            // track started.
            autoPlayPending = false;
        }
    }

    // Save the playlist scroll position and state
    private void saveListIndex() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the position is on disk before onPause
                    // returns or a refresh begins.
                    editor.commit();
                }
            }
        }
    }

    // Get the shuffle mode from the saved settings or from either the playlist or the service.
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the saved mode, defaulting to SEQUENTIAL when none is stored. Because valueOf
        // either returns a constant or throws, the fallback chain below runs only when getPrefs
        // returns null.
        Playlist.ShuffleMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            result = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        if (result == null) {
            if (playlist != null)
                result = playlist.shuffleMode;
            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return result;
    }

    // Get the repeat mode from the saved settings or from either the playlist or the service.
    private Playlist.RepeatMode getRepeatMode() {
        // Same scheme as getShuffleMode with OFF as the stored default; the playlist and service
        // fallbacks are reached only when getPrefs returns null.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    // Get the common preferences used by all the audio activities
    private SharedPreferences getPrefs() {
        // A named file rather than getPreferences, so the modes written here are read under the
        // same name by any code that opens this file.
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    // Update the repeat mode, change the playlist's repeat mode and
    // saves the new mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Update the shuffle mode, change the playlists' shuffle mode and
    // saves the new mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Reshuffles the activity's list immediately when shuffle is turned on; turning it off
        // only changes the mode field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // The service's list is reshuffled only when its order differs from the activity's
        // just-shuffled list, or when the activity has no playlist, so a list already in matching
        // order is not shuffled a second time.
        Playlist p = (audioService != null ? audioService.getPlaylist() : null);
        if (p != null) {
            p.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !p.hasSameOrder(playlist) : true))
                p.shuffle();
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    // Ask the playlist manager to expand the playlist from the track resources
    private void expandPlaylist() {
        // Builds a placeholder playlist and registers it as the manager's current one, then sends
        // EXPAND with the resource arrays holding files, titles, descriptions and types. The
        // manager saves the result to the same file as requestLoad.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442247_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442247/playlist_867437_245788_442247";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        // The placeholder is registered before the intent is sent and carries the current saved
        // modes and this activity's class name as owner.
        Audio442247_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442247_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442247_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442247_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442247_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442247_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the progress indicator until PLAYLIST_EXPANDED or ERROR arrives
        startRefreshProgress();
    }

    /** Put the refresh MenuItem in the progress state, or remember to do so
     once the menu is created. */
    private void startRefreshProgress() {
        // This local shadows the needRefresh field. refreshInProgress ends up true only when the
        // menu item is not available yet. Example: before the menu is built, the flag becomes true
        // and onCreateOptionsMenu calls this again; with the item present, it expands and the flag
        // becomes false.
        boolean needRefresh = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            needRefresh = true;
        }
        refreshInProgress = needRefresh;
    }

    /** Take the refresh MenuItem out of the progress state. */
    private void stopRefreshProgress() {
        // Collapsing the action view ends the progress state; the flag is cleared so
        // onCreateOptionsMenu does not restart it.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        refreshInProgress = false;
    }

    // Save the current playlist state (current position etc.) to disk
    private void savePlaylistState() {
        // Registers the current playlist with the manager before the SAVE intent, since the intent
        // names only the target file.
        Intent saveIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.action.SAVE", null, this, Audio442247_PlaylistManager.class);
        saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442247_playlist.json");
        Audio442247_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Carry the service's current track and player state over to a newly loaded playlist
    private void adoptServicePlaylistState(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // At the call sites the activity's playlist already is the loaded list. When the
                // service's list matches it, the index step is skipped; when it matches neither
                // this list nor the loaded one, the method returns without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loaded))
                        return;

                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // reports as current. Otherwise that item is found in the loaded list by item
                    // and then by uri. Example: the service index is -1 but its item's uri sits at
                    // position 2 of the loaded list, so the current index becomes 2.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1)
                                index = loaded.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one beyond the loaded list leaves the loaded list's own
                    // current index unchanged.
                    if (loaded.isValidIndex(index))
                        loaded.setCurrentIndex(index);
                }
                loaded.playerState = audioService.getState();
            }
            // Restarts the service's indexing at 0 on the new object; this line runs whenever both
            // the service and the loaded list exist and the early return was not taken.
            audioService.setPlaylist(loaded);
            audioService.startIndex = 0;
        }
    }

    /**
     * Background pass over the playlist that corrects cache flags against the files on disk and
     * marks the current row's playback state. It returns a Boolean telling onPostExecute whether
     * the rows need redrawing. The activity field must be set before execute, as startCacheSync
     * does.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio442247 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] paramsParams) {
            // Without a playlist or a bound cache service there is nothing to reconcile, and false
            // is returned so no redraw happens.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean dirty = false;

                // Both settings are read once per run. With caching disabled, every cached entry
                // is treated as having no surviving file.
                boolean filesSurvive = CacheSettings.isCacheEnabled();
                boolean queueExtraFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // Service is running
                    final boolean serviceHasExpanderPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentlyPlayedTrack;
                    if (serviceHasExpanderPlaylist)
                        currentlyPlayedTrack = activity.audioService.getCurrentItem();
                    else
                        currentlyPlayedTrack = AudioItem.empty();

                    int count = activity.playlist.size();
                    // Check for cache status and update it
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String fromUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentlyPlayedTrack);
                        if (null != activity.cacheService && activity.cacheService.contains(fromUri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                            // A row flagged as cached keeps the flag only if caching is enabled,
                            // it has a file name and the file still exists. Example: a cached
                            // entry whose file was deleted is set uncached and the pass is marked
                            // dirty.
                            if (cacheItem.cached) {
                                boolean toBeDestroyed = true;
                                if (filesSurvive && null != activity.cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    // Get the actual file for the item
                                    String filePath = activity.cacheService.getPath(fromUri);
                                    File cacheFile = new File(filePath);
                                    toBeDestroyed = !cacheFile.exists();
                                }
                                if (toBeDestroyed) {
                                    activity.cacheService.setCached(fromUri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean toBeDestroyed = true;
                                if (filesSurvive && null != activity.cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    // Get the actual file for the item
                                    String filePath = activity.cacheService.getPath(fromUri);
                                    File cacheFile = new File(filePath);
                                    toBeDestroyed = !cacheFile.exists();
                                }
                                if (toBeDestroyed) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setCached(fromUri, true);
                                }
                                dirty = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With auto-download on, a queued entry is queued again on the cache
                            // service, as long as the item is cacheable and not a live stream.
                            if (queueExtraFiles && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive())
                                    activity.cacheService.queueDownload(item.uri);
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!serviceHasExpanderPlaylist || !isCurrentTrack) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    dirty = true;
                                }
                            }
                        }

                        // The current row gets STREAMING or PLAYING while playback runs and PAUSED
                        // while paused; a stopped service leaves its state as the steps above set
                        // it.
                        if (serviceHasExpanderPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                else
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                dirty = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                dirty = true;
                            }
                        }
                    }

                }  else {
                    // No audioService, just check for cache status and update it
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String uri = item.uri;
                        if (null != activity.cacheService && activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean toBeDestroyed = true;
                                if (filesSurvive && null != activity.cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    // Get the actual file for the item
                                    String filePath = activity.cacheService.getPath(uri);
                                    File cacheFile = new File(filePath);
                                    toBeDestroyed = !cacheFile.exists();
                                }
                                if (toBeDestroyed) {
                                    activity.cacheService.setCached(uri, false);
                                    dirty = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean toBeDestroyed = true;
                                if (filesSurvive && null != activity.cacheService && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                    // Get the actual file for the item
                                    String filePath = activity.cacheService.getPath(uri);
                                    File cacheFile = new File(filePath);
                                    toBeDestroyed = !cacheFile.exists();
                                }
                                if (toBeDestroyed) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                } else {
                                    activity.cacheService.setCached(uri, true);
                                }
                                dirty = true;
                            }

                        }
                    }
                }
                // dirty reports whether any row's cache data changed in this pass.
                return dirty;
            }

            return false;
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            // The result is the Boolean from doInBackground, which returns false when there was
            // nothing to check, so no redraw follows.
            Boolean result = (Boolean)objResult;
            // Runs on the UI thread; a cancelled task or a missing list view skips the redraw.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The total-time view is looked up lazily and cached; a layout without it makes this call a
     * no-op.
     */
    private void setTimeTotal(String totalTimeText) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(totalTimeText);
    }

    /**
     * Same lazy lookup for the current-time view, which the blink timer also toggles.
     */
    private void setTimeCurrent(String currentTimeText) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(currentTimeText);
    }

    /**
     * statusText is recorded even when no title view exists, so onSaveInstanceState can keep it
     * and other code can compare against it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * The pause button shows only while playing and the service holds this playlist; in every
     * other case the play button shows. Example: the service plays another screen's list, so play
     * is visible even though audio is running.
     */
    private void updatePlayButtons(boolean playing) {
        boolean serviceIsPlayingPlaylist = (playing && isServicePlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (serviceIsPlayingPlaylist)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (serviceIsPlayingPlaylist)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // Reset the seek bar and the current time display
    private void resetProgress() {
        // Resets the seek bar and the current time; the stopped state uses this, whereas the
        // Preparing branch resets only an already known seek bar.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    // Start blinking the current time display
    private void startBlinking() {
        // BlinkTimer drives the runnable defined at the end of the class, which flips the current
        // time view between visible and invisible.
        if (blinkTimer != null)
            blinkTimer.start();
    }

    // Stop blinking and leave the current time display visible
    void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            // The view is set VISIBLE after stopping because the last blink may have left it
            // hidden.
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Update the shuffle and repeat indicators from the saved modes
    private void updateModeIcons() {
        // Both indicators come from the saved preferences, not from the playlist, so they match
        // what the menus show.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Redraws the seek bar and current time and posts itself again one second later while the
     * service is playing; once playback stops it is not reposted. A position of -1 is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null)
                return;

            if (seekBar != null) {
                int currentPosition = audioService.getCurrentPosition();

                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent(TimeFormatter.format(currentPosition));
                } else {
                    seekBar.setProgress(currentPosition);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    // Set the enabled status of the seek bar and fill the views with the appropriate values
    private void updateControls() {
        // The seek bar is looked up on every call, and the rest of this method runs only when the
        // layout has one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // With no service, or a service on another list, the controls show the idle state:
            // disabled seek bar, 0:00 times, play button and the no-track title.
            if (audioService == null || !isServicePlayingPlaylist()) {
                // The service is not playing, disable the seek bar
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);

                // Reset the current and total times
                String tempTimeText = "0:00";
                setTimeCurrent(tempTimeText);
                setTimeTotal(tempTimeText);

                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                // Something is playing, at least fill the data
                seekBar.setEnabled(true);
                // Duration and position are read only once the service is prepared; before that
                // the bar stays at 0 until a state broadcast triggers another update.
                if (audioService.isPrepared()) {
                    // Set the max position to the duration, then update the progress
                    seekBar.setMax(audioService.getDuration());
                    // An existing title, for example an error message, is kept; the service's
                    // now-playing text is used only when no title view is cached yet, no status
                    // exists, or the status is the no-track text.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int currentPosition = audioService.getCurrentPosition();
                    String time;
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        time = TimeFormatter.format(currentPosition);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setTimeCurrent(time);

                    int totalDuration = audioService.getDuration();
                    // -1 from getDuration means an unknown length and shows 0:00.
                    setTimeTotal(totalDuration != -1 ? TimeFormatter.format(totalDuration) : "0:00");

                    // Set the seek bar to be updated every second
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh loop of progressUpdater while playback
                        // runs.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Reset the progress, it will be updated when playback starts
                    seekBar.setProgress(0);
                }

                // Set the seek bar change listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist())
                                audioService.seekTo(progress);

                            String time = TimeFormatter.format(progress);
                            setTimeCurrent(time);
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekbar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                // The play/pause buttons follow the service's playing state at the end of every
                // update.
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    // Build the context menu for a playlist item
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the row position;
        // onContextItemSelected reads both back. Positions outside the playlist produce an empty
        // menu.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 is track info; it is offered only when the row has an item, whose title
                // also becomes the menu header.
                menu.add(6, position,
                        0, R.string.audio_context_menu_track_info);

            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Add the ringtone option only if the device has a phone
            if (ringtoneEnabled && isPhoneAvailable())
                menu.add(1, position,
                        0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position,
                        0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position,
                        0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position,
                        0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Checks that external storage is mounted, that the position is valid, that the item is not a
     * live stream and, for ringtones, that a phone exists; then it hands item, folder and type to
     * SetRingtoneService. Each failed check shows a long toast and returns.
     */
    private void setTrackAsSound(int trackIndex, int ringtoneType) {
        if ( ! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem newRingtone = null;
            if (playlist.isValidIndex(trackIndex))
                newRingtone = playlist.getItem(trackIndex);

            if (newRingtone != null) {
                if (newRingtone.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // Set the selected track as ringtone, notification or alarm
                Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                ringtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", newRingtone);
                ringtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(ringtoneIntent);

            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for the error toasts; only the three
     * supported types are accepted, and any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneType) {
        int id;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);

        }
        return getString(id);
    }

    /**
     * Stores the request, then asks the user to open the system screen that grants write-settings
     * access. That screen is started with request code 50, which onActivityResult uses to resume
     * the request.
     */
    private void requestWriteSettings(int type, int itemId) {
        // Store the parameters for when the settings are available
        pendingSoundType = type;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package uri names this app so the settings screen opens on its own
                        // entry.
                        settingsIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));

                        startActivityForResult(settingsIntent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Reset the pending actions
                        pendingSoundType = -1;
                        pendingItemId = -1;
                        break;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Reset the pending actions
                pendingSoundType = -1;
                pendingItemId = -1;
            }
        });
    }

    /** Show a dialog with the message and OK/Cancel buttons. */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener pressListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, pressListener)
                .setNegativeButton(android.R.string.cancel, pressListener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * A null url counts as not different, so items without a uri never start a metadata fetch.
     */
    private boolean differsFromLastBadHtml(final String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * May be called from fetch-task callbacks, so all UI work is posted to the handler. The task
     * and item references are dropped at once, before the posted code runs.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Get rid of the task and item references, we don't need them anymore
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Get rid of the "Getting track info..." progress indicator
                    removeDialog(DIALOG_PROGRESS);

                    // TrackMetadata.empty() is compared by identity as the no-data marker.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // The platform line separator splits the sections of the dialog text.
                        final String CR_LF = System.getProperty("line.separator");
                        // A non-empty song title is appended after a blank line. Example: item
                        // "Radio" with song "Tune" gives "Radio", two separators, then "Tune".
                        trackInfoTitle = (metadata.getSongTitle().length() > 0
                                ? item.title + CR_LF + CR_LF + metadata.getSongTitle() : item.title);

                        // Builds a block of five lines: online or offline status, current and
                        // unique listeners, peak, maximum, and bitrate.
                        trackInfoShoutcast =
                                getString(metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline) + CR_LF +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + CR_LF +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                CR_LF + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + CR_LF + getString(R.string.metadata_bitrate,
                                metadata.bitrate);

                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are set empty here, so onPrepareDialog hides those
                    // sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts scrolled to the top; only a restored instance carries an
                    // earlier offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog creates the dialog through onCreateDialog the first time and runs
                    // onPrepareDialog before every showing, which is where these fields reach the
                    // views.
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog ids for the managed dialogs; the same values are switched on in onCreateDialog and
     * onPrepareDialog.
     */
    private final static int DIALOG_TRACK_INFO = 2;
    private final static int DIALOG_PROGRESS = 3;

    @Override
    protected void onPrepareDialog (int id, Dialog dialog){
        super.onPrepareDialog (id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // trackInfoView exists only after onCreateDialog inflated it; the dialog is filled
                // only while showingTrackInfo is set.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextField = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextField != null) {
                        // An empty or null title falls back to the track_has_no_title text.
                        titleTextField.setText(trackInfoTitle != null &&
                                trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextField = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a divider line and a text field that are shown
                    // or hidden together; the same pattern repeats for album, year, stream data
                    // and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistTextField != null) {
                            artistTextField.setText(trackInfoArtist);
                            artistTextField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistTextField != null)
                            artistTextField.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextField = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumTextField != null) {
                            albumTextField.setText(trackInfoAlbum);
                            albumTextField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumTextField != null)
                            albumTextField.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextField = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearTextField != null) {
                            yearTextField.setText(trackInfoYear);
                            yearTextField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearTextField != null)
                            yearTextField.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextField != null) {
                            shoutcastTextField.setText(trackInfoShoutcast);
                            shoutcastTextField.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextField != null)
                            shoutcastTextField.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextField = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextField != null) {
                            descriptionTextField.setText(trackInfoDescription);
                            descriptionTextField.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a posted runnable so it runs after
                            // the text has been laid out and the view can scroll that far.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextField != null)
                            descriptionTextField.setVisibility(View.GONE);
                    }
                }
            break;

            case DIALOG_PROGRESS:
                // Preparing the progress dialog starts the fetch. After recreation, pendingItem is
                // restored from saved state, so showing the dialog again restarts the fetch.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // Live items get a stream-metadata fetch, unless their uri equals lastBadHtml;
                    // in that case they go straight to title-only info.
                    if (item.type.isLive()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio442247$16(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});

                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }

                    } else {
                        // Non-live items are read from the packaged asset when possible, otherwise
                        // from their uri.
                        pendingItem = item;
                        TrackInfoCallback trackInfoTaskListener = new Audio442247$17(this, item);

                        // Read the metadata straight from the asset file
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask (trackInfoTaskListener);
                            trackInfoTask = assetTask;
                            try {
                                String filename = item.uri;
                                // The playlist folder, when set, prefixes the asset path. Example:
                                // folder "music" and uri "a.mp3" open "music/a.mp3".
                                String prefix = (playlist != null ? playlist.folder : null);
                                if (prefix != null && ! "".equals (prefix))
                                    filename = prefix + "/" + filename;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                                // Returns after starting the asset task so the stream task below
                                // does not run as well.
                                return;

                            } catch (IOException e) {
                                // An unopenable asset clears the fetch state and posts a runnable
                                // built with the item instead of starting any task.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio442247$18(this, item));
                                }
                                return;
                            }
                        }

                        StreamInfoTask streamTask = new StreamInfoTask (trackInfoTaskListener);
                        trackInfoTask = streamTask;
                        streamTask.execute (new String[]{item.uri});
                    }

                } else {
                    // Nothing to get: remove the progress dialog and show the error toast
                    if (handler != null) {
                        // With no pending item there is nothing to fetch, and a runnable is posted
                        // to the handler instead.
                        handler.post(new Audio442247$19(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog (int id){
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater factory = LayoutInflater.from(Audio442247.this);
                // The inflated view is kept in a field because onPrepareDialog and
                // onSaveInstanceState read its children later.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(Audio442247.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both the OK button and cancel clear the flag, so a saved
                                // instance does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog){
                        // Cancelling interrupts the fetch and forgets the item; removeDialog makes
                        // the next request build a fresh progress dialog. With no task running,
                        // cancelling does nothing further.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Get rid of the "Getting track info..." progress indicator
                            removeDialog (DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public final void onItemClick(final int position) {
        // Play the selected file
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected (MenuItem item){
        // The item id is the list position set in onCreateContextMenu; -1 goes to the default
        // handling.
        int position = item.getItemId();

        if (position != -1){
            switch (item.getGroupId()) {
                // Track info
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The fetch itself starts when onPrepareDialog runs for the progress
                            // dialog.
                            pendingItem = audioItem;
                            showDialog (DIALOG_PROGRESS);
                        }
                    }
                    break;

                // Set ringtone
                case 1:
                    // Sound groups 1, 2 and 3 first need write-settings access, then storage
                    // permission; either request can defer the action to its result callback.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;

                // Set notification sound
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;

                // Set alarm sound
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;

                // Share the track
                case 4:
                    if (shareEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem sharedItem = playlist.getItem(position);
                            if (sharedItem != null) {
                                String listeningToText = getListeningToText(sharedItem);
                                // Falls back to a line built from the app label when the item's
                                // share text comes out empty.
                                if (listeningToText.length() == 0) {
                                    listeningToText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                                }

                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", listeningToText);

                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            // Returns immediately after starting the share sheet; failures fall
                            // through to the common return true.
                            return true;
                        }
                    }
                    break;

                // Download the track to the cache and play it when done
                case 11:
                    // Starts a download that begins playback when done: a play intent for this
                    // position, playlist id and manager prefix is wrapped in a PendingIntent and
                    // handed to the cache service. Only cacheable, non-live items qualify.
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null && cachedItem.isCacheable() && !cachedItem.type.isLive()) {
                            // Fresh request codes keep this PendingIntent and the nested load one
                            // distinct from earlier ones, since PendingIntents with equal intents
                            // and request codes are shared.
                            int requestCode = IdGenerator.next();
                            Playlist current = playlist;
                            String title = cachedItem.title;
                            Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                            if (current != null) {
                                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", current.id);
                            }
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio442247_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                            }
                            // The play intent also carries a pending LOAD intent for this
                            // activity's saved playlist file.
                            Intent loadIntent = Audio442247_PlaylistManager.createLoadIntent(this, "Audio442247_playlist.json");
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with autoplay is sent to start it.
                                if (cacheService != null) {
                                    cacheService.download(cachedItem.uri, false, true, autoplayIntent);
                                } else {
                                    Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", cachedItem.uri);
                                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                            // Reached only when no PendingIntent was produced.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;

                // Queue the track for download
                case 12:
                    // Queues a plain download without autoplay, again only for cacheable, non-live
                    // items.
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null && cachedItem.isCacheable() && !cachedItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(cachedItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", cachedItem.uri);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                // Cancel the track's download
                case 13:
                    // Cancelling needs the bound cache service; without it the item falls through
                    // to the common return.
                    if (playlist != null && cacheService != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            cacheService.cancelDownload(cachedItem.uri);
                            return true;
                        }
                    }
                    break;

                // Play a specific track
                case 14:
                // Both groups play the chosen row through playTrack.
                case 15:
                    playTrack(position);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;

                // Send the player a pause command
                case 16:
                    // Pause and stop apply only when the service holds this playlist and the
                    // chosen row is its current track.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                // Send the player a stop command
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;

                // Rewind the track to its beginning
                case 18:
                    // On the current track of this list the player seeks to 0 and the cache
                    // service's stored value for the uri is reset to 0; for any other row only
                    // that stored value is reset. The rows are redrawn after either change.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setIntValue(playlist.getUri(position), 0);
                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setIntValue(playlist.getUri(position), 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                // Delete the track from the cache
                case 19:
                    // Deletes through the bound cache service, or sends a DELETE intent when it is
                    // not bound.
                    if (playlist != null) {
                        AudioItem cachedItem = playlist.getItem(position);
                        if (cachedItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(cachedItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", cachedItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    private static String getAnalyticsEvent() {
        // Lower-cases the type name and adds a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only applies the active color; SEQUENTIAL and any
        // other value reset the drawable and use the inactive color.
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one drawable; ALL_TRACKS shows the normal repeat
        // drawable in the active color; OFF and other values use the inactive color.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

            }
        }
    }

    // Color the player controls, deriving the color from the toolbar theme if none is given
    private void applyThemeColor(int themeColor) {
        // -1 asks for a color derived from the toolbar theme's text color; if the theme has no
        // toolbar theme attribute, activeColor keeps its current value.
        if (themeColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = themeColor;
            }

        } else {
            activeColor = themeColor;
        }
        // The inactive color starts as the active one and is replaced by the theme's secondary
        // text color when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Playback controls, title and times get the active color; the shuffle and repeat
        // indicators get the inactive one until updateModeIcons recolors them by mode.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView elapsedTimeView = (TextView)findViewById(R.id.time_current);
        if (elapsedTimeView != null)
            elapsedTimeView.setTextColor(activeColor);

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicatorIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorIcon != null)
            shuffleIndicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicatorIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorIcon != null)
            repeatIndicatorIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }

    /**
     * Builds a share line from the title plus any of artist, album and year in parentheses, then
     * the uri for web items, wrapped in the listening_to text. Example: title "Song", artist "A",
     * year "1999" gives "Song (A, 1999)". Without a title, only the uri is used.
     */
    private String getListeningToText(AudioItem audioItem) {
        String listeningToText = "";
        if (audioItem != null) {
            String audioItemTitle = audioItem.title;
            if (audioItemTitle != null && audioItemTitle.length() > 0) {
                // Add any non-empty fields
                String trackArtist = audioItem.artist;
                String trackAlbum = audioItem.album;
                String trackYear = audioItem.year;

                final boolean haveArtist = (trackArtist != null && trackArtist.length() > 0);
                final boolean haveAlbum = (trackAlbum != null && trackAlbum.length() > 0);
                final boolean haveYear = (trackYear != null && trackYear.length() > 0);

                // The comma separators are added only between fields that are present. Example:
                // album "B" and year "2001" without an artist give "(B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    audioItemTitle = audioItemTitle + " (";
                    if (haveArtist) {
                        audioItemTitle = audioItemTitle + trackArtist;
                        if (haveAlbum)
                            audioItemTitle = audioItemTitle + ", " + trackAlbum;
                        if (haveYear)
                            audioItemTitle = audioItemTitle + ", " + trackYear;

                    } else {
                        if (haveAlbum) {
                            audioItemTitle = audioItemTitle + trackAlbum;
                            if (haveYear)
                                audioItemTitle = audioItemTitle + ", " + trackYear;
                        } else if (haveYear) {
                            audioItemTitle = audioItemTitle + trackYear;
                        }
                    }

                    audioItemTitle = audioItemTitle + ")";
                }
                if (audioItem.hasWebUri())
                {
                    if (audioItemTitle.length() > 0)
                        audioItemTitle = audioItemTitle + " ";

                    audioItemTitle = audioItemTitle + audioItem.uri;
                }
                listeningToText = audioItemTitle;
            } else {
                String srcName = audioItem.uri;
                if (srcName != null && srcName.length() > 0)
                    listeningToText = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, listeningToText);
    }

    /**
     * One Toast object is created on first use and reused, with its text replaced on each call.
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen from requestWriteSettings. With access granted, the
        // pending sound request resumes through the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // We got the settings, restart the set sound code if it's pending
                if (pendingSoundType != -1 && pendingItemId != -1) {
                    setSoundWithPermission(pendingSoundType, pendingItemId);
                }

            } else {
                // Reset the pending actions
                pendingSoundType = -1;
                pendingItemId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 are the sound types from setSoundWithPermission; a grant sets
        // that sound for the pending position. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setTrackAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reset the pending actions
        pendingSoundType = -1;
        pendingItemId = -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the playing row only when the service holds this list and is not
                // stopped; otherwise a toast says there is no current track. The first check
                // ensures audioService and playlist are non-null.
                if (isServicePlayingPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.repeat_mode_off:
                // Repeat choices need a playlist; without one the item counts as unhandled and
                // goes to the superclass.
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.shuffle_mode_off:
                // handled stays false for both shuffle choices, so these items are passed to the
                // superclass as well after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.refresh:
                // The scroll position is saved first so the rebuilt list returns to the same rows.
                saveListIndex();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
            {
                String listeningToText = "";
                // The share text prefers what the service is playing. Next comes the playlist's
                // current item, and last a generic line built from the app label.
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && ! trackTitle.equals(getString(R.string.no_track)))
                        listeningToText = getString(R.string.listening_to, trackTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (listeningToText.length() > 0)
                            listeningToText = listeningToText + " ";
                        listeningToText = listeningToText + audioItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        listeningToText = getListeningToText(audioItem);
                    }
                }

                if (listeningToText.length() == 0) {
                    listeningToText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", listeningToText);
                startActivity(intent);
                handled = true;
            }
            break;

            default:
                break;
        }

        // Items not handled above are offered to the superclass, and its answer is returned.
        if (! handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes in their submenus
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                menuItem = subMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
            {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int resId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                menuItem = subMenu.findItem(resId);
                if (menuItem != null)
                    menuItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onStart(){
        super.onStart();

        // Re-read on every start so preference changes made elsewhere apply when the screen
        // returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service if we aren't already
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, Audio442247.this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Service.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Service.BIND_AUTO_CREATE);
        }

        // Each receiver field is null after onStop, so registration happens once per start;
        // localBroadcast must already be set, which onCreate does.
        if (audioReceiver == null) {
            // Register the receiver for AudioService broadcast intents
            IntentFilter audioFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null) {
            // Register the receiver for SetRingtoneService broadcast intents
            IntentFilter setRingtoneFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, setRingtoneFilter);
        }

        if (playlistReceiver == null) {
            // Register the receiver for playlist manager broadcast intents
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442247.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // Shows the idle state until the service connects and onServiceConnected calls this again.
        updateControls();
    }

    @Override
    protected void onPause(){
        super.onPause();
        // Saves the scroll position and player state on every pause, since the process may be
        // stopped afterwards.
        saveListIndex();

        // Cleared on each pause; onRetainCustomNonConfigurationInstance sets it when the activity
        // is being kept across a configuration change.
        configChanging = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return, a merely expanded playlist is expanded again. A saved one is reloaded only if
        // older than one day.
        if (playlistExpandable) {
            AdHelper.refresh();
            // The manager's recorded status decides the action; any status besides EXPANDED or
            // SAVED leaves the playlist as it is.
            PlaylistStatus status = Audio442247_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
                requestLoad(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The playlist state is saved unless the manager is already saving or expanding, so a
        // running job is not overlapped.
        if (playlistExpandable && !Audio442247_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistState();

        // Cancels the cache sync so it stops reading activity state after the screen stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister the receivers to avoid leaking
        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cached view references are dropped so the next lookups use the current views.
        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
        // onServiceConnected starts the blink again when playback is still paused.
        stopBlinking();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
            outState.putParcelable("GettingTrackInfo", pendingItem);
        outState.putString("LastBad7Html", lastBadHtml);

        // Remember which info to show in the dialog
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the dialog is showing; otherwise onCreate falls
        // back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears the
        // flag again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view){
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Start the service even if it's bound, so if it's not running
                    // it will survive binding and unbinding
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                            (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service holds this list, previous and next are sent to it; otherwise
                // only the local current index moves and the rows are redrawn.
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Cycle through repeat modes
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    @Override
    protected boolean isParentReachable(){
        // Uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray(){
        // Parent activity class names come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio442247_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int controlsColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsView != null)
                musicControlsView.setBackgroundColor(toolbarColor);
        }
        applyThemeColor(controlsColor);
    }

    @Override
    protected void onDestroy(){
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Show the share entry as an action with its icon
        if (shareOptionEnabled) {
            MenuItem exportItem = menu.findItem(R.id.share);
            if (exportItem != null) {
                exportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (exportItem != null) {
                    exportItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    exportItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress)
                startRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass's three-argument overload with the inflater already applied.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        // Loads an ad into the content ad container once the superclass signals the delayed load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Set before anything else because onStart registers the receivers through it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442247_activity_title);

        // The player controls are inflated from a ViewStub; if inflation gives no view, the stub
        // is hidden.
        ViewStub playerControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.music_controls);
            playerControlsStub.setInflatedId(-1);
            View playerControlsView = playerControlsStub.inflate();

            if (playerControlsView == null)
                playerControlsStub.setVisibility(View.GONE);
        }

        // Set button click listeners
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Unlike the controls, the list view is required: the calls below need it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the label id as unresolved, so it is resolved once.
        if (labelResId == -1)
            labelResId = ColorUtils.getLabelResId(this);

        boolean getTrackInfo = false;
        if (savedInstanceState != null) {
            // Get back the information in the track info dialog
            // or a task's progress dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // getTrackInfo is true when the dialog was open or a fetch was pending before
            // recreation; it forces a fresh playlist load below.
            getTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString(("LastBad7Html"));

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                getTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Remember whether the options menu item was enabled and if the status text was set
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is shown immediately so the title does not flash the default
            // before the service connects.
            if (statusText != null)
                setTrackTitle(statusText);
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // The autoplay extra is read only on a fresh launch, not on recreation.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // By default, don't autoplay
        autoPlayPending = false;
        // When the manager is already loading, this activity waits for its broadcast instead of
        // starting another load.
        if (!Audio442247_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio442247_track_types,
                    R.array.Audio442247_track_files);
            // Expandable playlists come from the manager: PLAYLIST_LOADED delivers them, and
            // PLAYLIST_NOT_LOADED leads to expandPlaylist.
            if (playlistExpandable) {
                // Load the saved playlist; always refresh it when track info is being shown
                needRefresh = true;
                // 0 makes any saved copy too old.
                final long maxAge = (!showingTrackInfo && !getTrackInfo ?
                        DateUtils.DAY_IN_MILLIS : 0L);

                requestLoad(maxAge);

            } else {
                // Non-expandable playlists are built directly from the resource arrays with the
                // saved modes and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442247/playlist_867437_245788_442247";
                expander = expander.fromResources(this,
                        R.array.Audio442247_track_files,
                        R.array.Audio442247_track_titles,
                        R.array.Audio442247_track_descriptions,
                        R.array.Audio442247_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();
                updatePlaylistView();
            }

        } else {
            // Only a fresh start recomputes these flags; a recreation keeps the restored values.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442247_track_types,
                        R.array.Audio442247_track_files);
                needRefresh = playlistExpandable;
            }

            // Re-start the refresh progress while the playlist is expanding
            if (Audio442247_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Derives the control colors from the theme until onToolbarSwatchReady supplies the
        // toolbar's own.
        applyThemeColor(-1);
    }

    // Blinks the current time display while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility((blinkVisible ? View.VISIBLE : View.INVISIBLE));
                blinkVisible = !blinkVisible;
            }
        }
    });

}
