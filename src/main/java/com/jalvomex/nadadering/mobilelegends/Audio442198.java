/*
 * Runs a playlist screen for a fixed set of audio tracks: a RecyclerView of rows, a control bar
 * with seek bar, play, pause, previous, next, shuffle and repeat buttons, and context actions on
 * each row. Playback is handed to a bound AudioService and download state to a bound
 * AudioCacheService; both are bound in onStart and released in onStop, so most methods check
 * audioService or cacheService for null first. The playlist is either built straight from
 * string-array resources in onCreate or, when those resources mark it expandable, loaded, expanded
 * and saved by the playlist manager service, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. Player events arrive the same way through AudioServiceReceiver, and
 * they drive the bar and rows only while the service is playing this screen's playlist. Shuffle
 * and repeat modes persist in a named preferences file, list scroll and player state in the
 * activity's own preferences, and dialog state in the saved instance Bundle.
 */
package com.jalvomex.nadadering.mobilelegends;

import android.Manifest;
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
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
 * Serves as the adapter's row-click and context-menu listener and as the click listener for each
 * control-bar button, so user actions funnel into onItemClick, onCreateContextMenu,
 * onContextItemSelected and onClick. CacheSyncTask reads playlist, audioService and cacheService
 * from its background thread, so those fields are shared between that thread and the UI code here.
 */
public class Audio442198 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Seeds the five menu flags below. The shown code assigns those flags nowhere else, so each
     * context entry and the share action they gate is offered, subject to the extra phone check on
     * the ringtone entry.
     */
    static private boolean defaultEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentNavigator = new AndromoActivity.ParentChecker();

    /**
     * Passed as the FILENAME extra for load, expand and save requests and to createLoadIntent, so
     * all four operations work on the same stored playlist file.
     */
    protected static final String PLAYLIST_FILENAME = "Audio442198_playlist.json";

    /**
     * Keys in the getPrefs file. The stored values are enum names written with name() and read
     * back with valueOf, so renaming an enum constant makes an old stored value unreadable.
     */
    public static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    public static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; a key changed on one side only would
     * silently restore nothing.
     */
    protected static final String DIALOG_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String DIALOG_STATE_PENDING_TRACK = "GettingTrackInfo";
    /**
     * Lets lastBadHtml survive recreation, so a stream URL that already failed is not fetched
     * again after a rotation.
     */
    static protected final String LAST_BAD_HTML_STATE = "LastBad7Html";

    /**
     * Ids for the legacy showDialog, onCreateDialog and onPrepareDialog calls; the progress dialog
     * id also doubles as the trigger that starts the fetch in onPrepareDialog.
     */
    protected static final int DIALOG_TRACK_INFO = 2;
    protected static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Double as permission request codes and as the kind of sound to save. They differ from the
     * RingtoneManager TYPE constants, and saveWithPermission and onRequestPermissionsResult both
     * translate them.
     */
    static private final int PERMISSION_CHECK_FOR_RINGTONE = 1;
    static private final int PERMISSION_CHECK_FOR_NOTIFICATION = 2;
    static private final int PERMISSION_CHECK_FOR_ALARM = 3;

    /**
     * Group ids for context-menu entries. onContextItemSelected picks the action from the entry's
     * group and reads the track position from its item id, so two entries for the same row differ
     * only by group.
     */
    protected static final int CONTEXT_SAVE_RINGTONE_GROUP = 1;
    protected static final int CONTEXT_SAVE_NOTIFICATION_GROUP = 2;
    protected static final int CONTEXT_SAVE_ALARM_GROUP = 3;
    protected static final int CONTEXT_SHARE_GROUP = 4;
    protected static final int CONTEXT_TRACK_INFO_GROUP = 6;
    protected static final int CONTEXT_MOBILE_CACHE_DOWNLOAD_AND_PLAY_GROUP = 11;
    protected static final int CONTEXT_MOBILE_CACHE_MANUAL_DOWNLOAD_GROUP = 12;
    protected static final int CONTEXT_MOBILE_CACHE_CANCEL_DOWNLOAD_GROUP = 13;
    protected static final int CONTEXT_PLAY_GROUP = 14;
    protected static final int CONTEXT_PLAY_SINGLE_GROUP = 15;
    protected static final int CONTEXT_PAUSE_GROUP = 16;
    protected static final int CONTEXT_STOP_GROUP = 17;
    protected static final int CONTEXT_REWIND_GROUP = 18;
    protected static final int CONTEXT_MOBILE_CACHE_MANUAL_DELETE_GROUP = 19;

    private int toolbarColor;
    private String statusText;
    private AudioService audioService;
    /**
     * Each receiver field is non-null exactly while registered: onStart creates and registers one
     * when null, and onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Holds the most recently started sync. startCacheSync replaces it with a new task on every
     * call, and onStop cancels the task held here.
     */
    private CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Feeds the track info dialog. setTrackInfo fills it, onCreate restores it, onPrepareDialog
     * reads it and onSaveInstanceState stores it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched. It is parcelled across recreation, and a non-null value
     * makes onCreate treat the track info dialog as being restored.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; the progress dialog's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * Set by the metadata listener's onError and compared in hasNewHtml, so a URL that failed is
     * skipped on later requests.
     */
    volatile String lastBadHtml;
    /**
     * Decides whether the playlist comes from the playlist manager service. onRestart and onStop
     * refresh and save the playlist only when it is true, and it is kept in the Bundle.
     */
    private boolean playlistExpandable;
    /**
     * Read by onServiceConnected and refreshList, which play track 0 when it is set and then clear
     * it.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item; it stays null before the menu exists and after onCreateOptionsMenu
     * removes the item.
     */
    private MenuItem refreshItem;
    /**
     * True while the refresh spinner should be running. If it was requested before the menu
     * existed, onCreateOptionsMenu starts it on creation.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh menu entry; onCreate sets it only for an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is up; the dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, so changes the service makes to that object show in the
     * adapter.
     */
    private Playlist playlist;
    private CacheBinding cacheCallback;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not resolved yet; onCreate fills it, and the share actions use its label when they
     * have nothing else to describe.
     */
    int labelResId = -1;
    /**
     * A save request waiting on a permission: -1 means none. The kind and track survive the
     * rationale dialog, the settings screen and the system permission prompt, and each outcome
     * resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one already
     * showing.
     */
    private Toast toast = null;
    /**
     * Tints for the control bar and mode indicators; applyToolbarColors recomputes both from the
     * toolbar theme or a supplied colour.
     */
    private int normalColor = 0xDFFFFFFF;
    private int highlightColor = 0xDFFFFFFF;
    /**
     * serviceBinding covers the gap between bindService and onServiceConnected so onStart and
     * playTrack do not issue a second bind; onStop clears both flags only when a connection was
     * made.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /** Menu options */
    private boolean ringtoneMenuEnabled = defaultEnabled;
    private boolean notificationMenuEnabled = defaultEnabled;
    private boolean alarmMenuEnabled = defaultEnabled;
    private boolean shareMenuEnabled = defaultEnabled;
    private boolean shareActionEnabled = defaultEnabled;

    /**
     * Blink phase; the blink runnable flips it on each tick.
     */
    private boolean titleVisible = false;
    /**
     * Created with the activity's thread looper, so runnables posted from task callbacks run on
     * the UI thread.
     */
    private final Handler handler = new Handler();
    private int screenRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 for none. Whichever of
     * refreshList or onServiceConnected first sees both a playlist and a service consumes it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, marks the service bound, redraws the bar, resumes blinking if this playlist is
     * paused, then reconciles playlists before honouring any pending auto-play request.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service; the null checks that follow cover a
            // reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            updatePlayerUi();

            // Blinking was stopped in onStop, so a playlist left paused needs it started again
            // here.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An absent or empty service playlist means there is nothing to adopt, so the
                // screen's playlist is handed to the service instead.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Adopt the service's copy of the same playlist
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's instance lets the current index and player state
                        // the service changes show up in the rows without copying.
                        playlist = servicePlaylist;
                        // startIndex is reset to 0 and auto-play turned off at every hand-over in
                        // this file, so the service starts only when an explicit play intent
                        // arrives.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track chosen through the AutoPlayTrack extra wins over a plain auto-play of
                // track 0. Both flags are cleared once used. As in refreshList, the track starts
                // only when the service is stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Reads both modes from preferences, so the indicators match the stored settings even
            // if the adopted playlist carries other modes.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Once bound, passes two cache data file names to the service and starts a sync so the rows
     * reflect cache state as soon as the service is available.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442198_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag; cacheService keeps its last value, and other code checks it
            // for null rather than the flag.
            cacheBound = false;
            cacheCallback = null;
        }
    };

    /** Toggles the current time text to make it blink while paused. */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view is looked up lazily, so before the first time text is set there is nothing
            // to toggle.
            if (currentTimeView != null) {
                int vis;
                // The phase is applied and then flipped, so successive ticks alternate between
                // shown and hidden.
                if (titleVisible) {
                    vis = View.VISIBLE;
                } else {
                    vis = View.INVISIBLE;
                }
                currentTimeView.setVisibility(vis);
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Updates the seek bar and time text, then reposts itself every 1000 ms while the service is
     * playing. The loop ends on the first run that finds playback stopped or the service gone;
     * updatePlayerUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position, so the text falls back to "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the shared "listening to" text from an item. A present title is followed by whichever
     * of album, artist and year are non-empty, comma-joined in brackets, then a space and the uri
     * if hasWebUri is true. Example: title "Song", empty album, artist "Band", year "1999" gives
     * "Song (Band, 1999)". Without a title the uri alone is used. The info string is passed
     * through the listening_to format even when it is empty, including for a null item.
     */
    private String describeItem(AudioItem item) {
        String info = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String albumTitle = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbumTitle = (albumTitle != null && albumTitle.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // With no album, artist or year the brackets are left out entirely, so "Song"
                // stays "Song".
                if (haveAlbumTitle || haveArtist || haveYear) {
                    info = title + " (";
                    if (haveAlbumTitle) {
                        info = info + albumTitle;
                        if (haveArtist) {
                            info = info + ", " + artist;
                        }
                        if (haveYear) {
                            info = info + ", " + year;
                        }
                    } else if (haveArtist) {
                        info = info + artist;
                        if (haveYear) {
                            info = info + ", " + year;
                        }
                    } else if (haveYear) {
                        info = info + year;
                    }
                    info = info + ")";
                } else {
                    info = title;
                }
                if (item.hasWebUri()) {
                    info = info.length() > 0 ? info + " " : info;
                    info = info + item.uri;
                }
            } else {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    info = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, info);
    }

    /**
     * Records the pending kind and track, then checks storage write permission. When granted it
     * maps the kind to a RingtoneManager type, saves at once and clears the pending state.
     * Otherwise it asks for the permission, through a rationale dialog first if the system wants
     * one, and onRequestPermissionsResult completes the save with the stored track.
     */
    protected void saveWithPermission(int soundType, int trackPosition) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackPosition;
        final int permissionCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored kind is the request code, so
                                // onRequestPermissionsResult can tell which sound type to set.
                                ActivityCompat.requestPermissions(Audio442198.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel, or any button other than OK, drops the pending save.
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                // No rationale needed: request directly, again with the kind as request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            switch (soundType) {
                case PERMISSION_CHECK_FOR_RINGTONE:
                    setAsSound(trackPosition, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_CHECK_FOR_NOTIFICATION:
                    setAsSound(trackPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_CHECK_FOR_ALARM:
                    setAsSound(trackPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct save so a later permission result cannot repeat it.
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load PLAYLIST_FILENAME. allowedStalenessMillisec is
     * passed as MAX_AGE_MILLISECS; callers use one day or 0.
     */
    private void loadPlaylistIfStale(long allowedStalenessMillisec) {
        // Explicit action plus class; the manager reads FILENAME and MAX_AGE_MILLISECS and answers
        // with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
        Intent loadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.action.LOAD",
                null, this, Audio442198_PlaylistManager.class);
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
                allowedStalenessMillisec);
        startService(loadIntent);
    }

    /**
     * Fills the track info fields for a stream. The result is compared by reference, so only the
     * instance returned by TrackMetadata.empty() counts as no data. With item title "Radio" and
     * stream title "Song", the title becomes "Radio", two line separators, then "Song".
     */
    private void setTrackInfo(AudioItem item, TrackMetadata result) {
        String shoutcast;
        if (result != null && result != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Only a non-empty song title is appended, so an empty stream title leaves just the
            // item title.
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
            // A non-zero status picks the online label. The five lines are status, current and
            // unique listeners, peak, maximum and bitrate, each joined by the line separator.
            shoutcast =
                    getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                            getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator +
                            getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator +
                            getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator +
                            getString(R.string.metadata_bitrate, result.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Streams carry no artist, album or year here, so these are cleared and onPrepareDialog
        // hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending fetch at once, then posts the UI work to the handler so it runs on the UI
     * thread even when called from a task callback. The posted work removes the progress dialog,
     * fills the fields, resets the scroll to the top and shows the info dialog.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in highlightColor, SHUFFLE keeps the current icon in
     * normalColor, and any other value gets the icon in highlightColor before returning early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
        ImageButton shuffleIndicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorButton != null) {
            int color;
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = highlightColor;
                    break;
                case SHUFFLE:
                    color = normalColor;
                    break;
                default:
                    shuffleIndicatorButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicatorButton.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicatorButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Both the local playlist and the service's copy get the new mode. The service copy is
     * reshuffled only when there is no local playlist, or when hasSameOrder returns false for
     * it. The mode is then stored in the preferences.
     */
    protected void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Switching to SEQUENTIAL only changes the mode field; the current order is kept
            // rather than restored.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    if (!servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }

        // Redraws from the new mode, while updateIndicators reads the stored value; both agree
        // once the commit below is done.
        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                // commit writes before returning, so a following getShuffleMode reads the new
                // value.
                editor.commit();
            }
        }
        // Options-menu callers pass null, so only the button toggle shows a toast.
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the repeat icon in highlightColor, ONE_TRACK the repeat-one icon in normalColor,
     * ALL_TRACKS the repeat icon in normalColor. Any other value tints with highlightColor and
     * returns before the shared tint at the end.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = highlightColor;
                    break;
                case ONE_TRACK:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = normalColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = normalColor;
                    break;
                default:
                    repeatIndicatorImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicatorImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicatorImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, persists the
     * mode in getPrefs and shows the message if one is given. The options menu passes null and
     * shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String messge) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (messge != null && messge.length() > 0) {
            showToast(messge);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; back or an
     * outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only while playing and while the
     * service's playlist is this screen's, so playback started elsewhere still shows play here.
     * Both buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks the
     * file at the path the service gives for that name.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * True for a non-null URL other than the last one whose metadata fetch failed, so
     * onPrepareDialog can skip a refetch.
     */
    private boolean hasNewHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Keeps the pending kind and track, then asks the user to open the system write-settings
     * screen for this app. That screen is started with request code 50, and onActivityResult
     * continues into saveWithPermission if writing was allowed there.
     */
    protected void requestWriteSettingsPermission(int soundType, int trackPosition) {
        pendingPermissionType = soundType;
        pendingPermissionTrack = trackPosition;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        settingsIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        startActivityForResult(settingsIntent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Moves the current track of a newly loaded playlist to the track the service is playing,
     * then hands the playlist to the service.
     */
    private void reconcilePlaylists(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // From here the method works only when the service already has a playlist;
                // otherwise it just hands the new one over.
                Playlist.prepare();
                // When the service's list matches the current one, the index transfer is skipped.
                // When it is an unrelated list, the method returns without replacing it, so
                // playback from elsewhere is kept.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // If the service has no index, or its indexed item differs from what it is
                    // playing, the playing item is located in the new list, first by item and then
                    // by uri. Example: the service plays "b.mp3" and the new list holds it at 4,
                    // so the index becomes 4.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 fails this check, leaving the new playlist's current index as
                    // loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state into the playlist, and savePlaybackState later
                // persists it.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Ignores null or empty text; the single Toast is created lazily with empty text and then
     * updated on each call.
     */
    private void showToast(String messge) {
        if (messge != null && messge.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(messge);
                toast.show();
            }
        }
    }

    /**
     * -1 means no colour was supplied, so normalColor comes from the toolbar theme's text colour;
     * without such a theme it keeps its previous value. highlightColor is the theme's secondary
     * text colour, or normalColor when there is no theme. The rest tints each control-bar view
     * that exists.
     */
    private void applyToolbarColors(int settingsColor) {
        if (settingsColor == -1) {
            int settingsThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (settingsThemeId != 0) {
                settingsColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, settingsThemeId));
                normalColor = settingsColor;
            }
        } else {
            normalColor = settingsColor;
        }

        highlightColor = normalColor;

        int settingsThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (settingsThemeId != 0) {
            // normalColor is passed along, which lets the helper base the secondary colour on it.
            highlightColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, settingsThemeId), normalColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null) {
            trackTitleText.setTextColor(normalColor);
        }

        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(normalColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(normalColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicatorImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImage != null) {
            shuffleIndicatorImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIndicatorImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImage != null) {
            repeatIndicatorImage.setColorFilter(highlightColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(normalColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
     * that the item is not live, and that ringtones are only set on a device with phone service.
     * Each failure shows its own toast. On success it starts SetRingtoneService with the item, the
     * playlist folder and the type; SetRingtoneReceiver is registered for that service's actions.
     */
    protected void setAsSound(int trackPosition, int soundType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(trackPosition) ? playlist.getItem(trackPosition) : null;
            if (item != null) {
                if (item.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Sets the local current index, then takes the item at the same position from the adapter, so
     * position must be an adapter position. With an item and a service, it hands the playlist over
     * and sends a play intent with TRACK_INDEX through startService. It binds if no connection
     * exists yet, otherwise it refreshes the bar. Without an item or service only the local index
     * changes.
     */
    protected void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(playIntent);

            // Dropped so setTitleText looks the view up again.
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAudioEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to their labels and throws IllegalArgumentException for
     * any other value; the callers pass only those three.
     */
    private String getSoundTypeName(int soundType) {
        int soundName = 0;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundName = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                soundName = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                soundName = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(soundName);
    }

    /**
     * statusText is stored even when the view is missing, so saved state and the comparisons with
     * the no_track text see the latest title.
     */
    private void setTitleText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Publishes a playlist built from the expander settings, without the resource arrays, through
     * setCurrentPlaylist, then sends EXPAND with the four resource array ids, the file name and a
     * save flag. It starts the spinner; PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING status
     * stops it in PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio442198_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442198/playlist_867437_245788_442198";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442198_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442198_track_files);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442198_track_titles);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442198_track_descriptions);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442198_track_types);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // A fresh task on each call, since an AsyncTask executes only once.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter the first time, otherwise swaps its playlist; then starts a cache sync
     * and scrolls to the saved listIndex. A pending AutoPlayTrack wins over plain auto-play and
     * both are cleared after the check. Example: launched with AutoPlayTrack 3 while the service
     * is paused on another playlist, track 3 plays; if the service is already playing, nothing
     * starts but the request is still cleared.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442198));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on a different
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean playlistIsCurrent = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsCurrent) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file shared by this activity's shuffle and repeat settings. The list
     * position and player state use getPreferences(Context.MODE_PRIVATE) instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When the file is available, the stored value, with OFF.name() as default, decides the mode,
     * so the fallbacks below run only without preferences. valueOf throws IllegalArgumentException
     * for a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, with SEQUENTIAL as the stored default and valueOf throwing on
     * an unknown name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * player state name and current index. Nothing is written without a layout manager.
     * refreshList reads listIndex back when it scrolls.
     */
    protected void savePlaybackState() {
        if (layoutManager != null) {
            int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startIndex == -1) {
                startIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", startIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only while the service holds this screen's playlist; most UI updates check it so
     * playback started elsewhere does not drive this screen.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Below Android M there is no runtime write-settings check, so it returns true.
     */
    protected boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A device without a TelephonyManager counts as having phone service; otherwise only
     * PHONE_TYPE_NONE counts as none.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh action view when the menu item exists; otherwise records the request so
     * onCreateOptionsMenu starts it once the menu is built.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            // Menu is not created yet; start when it is
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Looks the seek bar up if needed, then shows position zero.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Clears the flag even without a menu item, so a spinner requested earlier is not started
     * later.
     */
    protected void stopRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    /**
     * Looks the seek bar up on every call. While the service plays this playlist it enables the
     * bar and, if prepared, loads duration, title, position and total time, starts the progress
     * loop and installs the seek listener. Otherwise it disables the bar, resets both times, shows
     * the no_track title, stops blinking and redraws the rows.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no view yet, no text, or the
                    // no_track text, so an error text shown from an ERROR broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String text;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    int duration = audioService.getDuration();
                    // A duration of -1 is shown as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek; setProgress calls from the code arrive with
                        // fromUser false.
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes the playlist through setCurrentPlaylist before the SAVE intent is sent, then asks
     * the manager to save it under PLAYLIST_FILENAME.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.action.SAVE",
                null, this, Audio442198_PlaylistManager.class);
        saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio442198_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void startBlinking() {
        if (blinkAnimator != null) {
            blinkAnimator.start();
        }
    }

    void stopBlinking() {
        // Only when the view is known; resetting to VISIBLE keeps the time from staying hidden if
        // blinking stopped on an off phase.
        if (blinkAnimator != null && currentTimeView != null) {
            blinkAnimator.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both modes come from the stored settings, not from the playlist.
     */
    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAudioEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds entries only for a valid position; each entry's item id is the row position and its
     * group the action. The track info entry needs a non-null item, and the ringtone entry also
     * needs phone service.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_TRACK_INFO_GROUP, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_SAVE_RINGTONE_GROUP, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_SAVE_NOTIFICATION_GROUP, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_SAVE_ALARM_GROUP, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_SHARE_GROUP, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442198_activity_title);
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
        return parentNavigator.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code used by requestWriteSettingsPermission. If writing is now
        // allowed, the pending save continues into the storage permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    saveWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play needs a bound service; before the connection arrives the tap does nothing.
                // The TRACK_INDEX is the playlist's current index, or 0 without a playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves the track; otherwise only the
                // local index moves and the rows are redrawn, with nothing played.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Local skip
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Local skip
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between the two modes using the stored value.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the row position. -1 goes to the superclass, as does a group not
        // listed below; a listed case that breaks out still consumes the selection.
        int position = item.getItemId();
        if (position != -1) {
            int id = item.getGroupId();
            switch (id) {
                case CONTEXT_TRACK_INFO_GROUP:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // Only records the item and shows the progress dialog; the fetch
                            // itself is started in onPrepareDialog.
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                case CONTEXT_SAVE_RINGTONE_GROUP:
                    if (ringtoneMenuEnabled) {
                        // The write-settings check comes first; the storage permission is
                        // requested only after writing settings is allowed.
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_CHECK_FOR_RINGTONE, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_CHECK_FOR_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_SAVE_NOTIFICATION_GROUP:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_CHECK_FOR_NOTIFICATION, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_CHECK_FOR_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_SAVE_ALARM_GROUP:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            saveWithPermission(PERMISSION_CHECK_FOR_ALARM, position);
                        } else {
                            requestWriteSettingsPermission(PERMISSION_CHECK_FOR_ALARM, position);
                        }
                        return true;
                    }
                    break;
                case CONTEXT_SHARE_GROUP:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem message = playlist.getItem(position);
                            if (message != null) {
                                // If the description comes out empty, the screen's label is shared
                                // instead.
                                String text = describeItem(message);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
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

                case CONTEXT_MOBILE_CACHE_DOWNLOAD_AND_PLAY_GROUP:
                    if (playlist != null) {
                        final AudioItem message = playlist.getItem(position);
                        if (message != null && message.isCacheable() && !message.type.isLive()) {
                            // Builds a play intent for this track with its index, player type,
                            // playlist id, manager namespace and title, plus a nested
                            // PendingIntent that loads the saved playlist. It wraps the intent in
                            // a PendingIntent and hands it to the cache service's download, or,
                            // without a bound cache service, sends a DOWNLOAD intent with AUTOPLAY
                            // and that PendingIntent.
                            final int notificationId = IdGenerator.next();
                            final Playlist finalPlaylist = playlist;
                            final String trackTitle = message.title;
                            final Intent autoPlayIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                            if (finalPlaylist != null) {
                                autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", finalPlaylist.id);
                            }
                            autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio442198_PlaylistManager.getNamespace());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", trackTitle);
                            }
                            // Lets the service reload the playlist before playing
                            final Intent loadIntent = Audio442198_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent pendingIntent =
                                    PendingIntent.getService(this, notificationId, autoPlayIntent, 0);
                            if (pendingIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            if (cacheService != null) {
                                cacheService.download(message.uri, false, true, pendingIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", message.uri);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAudioEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MOBILE_CACHE_MANUAL_DOWNLOAD_GROUP:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null && track.isCacheable() && !track.type.isLive()) {
                            // A bound cache service queues the download directly; without one, an
                            // explicit DOWNLOAD intent with AUTOPLAY false reaches the service
                            // instead.
                            if (cacheService != null) {
                                cacheService.queueDownload(track.uri);
                                return true;
                            }
                            Intent cacheAction = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheAction.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", track.uri);
                            cacheAction.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                            startService(cacheAction);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_MOBILE_CACHE_CANCEL_DOWNLOAD_GROUP:
                    // Cancelling needs a bound cache service; without one the selection just falls
                    // through and is still consumed.
                    if (playlist != null && cacheService != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            cacheService.cancelDownload(track.uri);
                            return true;
                        }
                    }
                    break;

                case CONTEXT_PLAY_GROUP:
                case CONTEXT_PLAY_SINGLE_GROUP:
                    playTrack(position);
                    getAudioEventName();
                    getActivityTitleForAnalytics();
                    return true;

                case CONTEXT_PAUSE_GROUP:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing.
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;

                case CONTEXT_STOP_GROUP:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return true;
                    }
                    break;

                case CONTEXT_REWIND_GROUP:
                    // For the row the service is playing, it seeks to 0 and also sets the cache
                    // service's int value for that uri to 0; for any other row only that value is
                    // reset, which needs a bound cache service. The rows are redrawn only if
                    // something changed.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setIntValue(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            cacheService.setIntValue(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;

                case CONTEXT_MOBILE_CACHE_MANUAL_DELETE_GROUP:
                    // Deletes through the bound cache service, or sends a DELETE intent with the
                    // uri when it is not bound.
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(track.uri);
                                return true;
                            }
                            Intent cacheAction = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheAction.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", track.uri);
                            startService(cacheAction);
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442198_activity_title);
        // The control bar is inflated before the buttons are looked up, since they live in its
        // layout. NO_ID keeps the inflated root's own id instead of renaming it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks elsewhere, so audio_main must contain this
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo is true if the dialog was showing or a fetch was pending, and forces
        // a fresh playlist load below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(DIALOG_STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_STATE);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(DIALOG_STATE_PENDING_TRACK);
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restoring the title through setTitleText also puts it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        // A recreated screen does not replay the launch intent's track (see the comment below).
        Intent intent = getIntent();
        // A recreated screen does not play the launch intent's track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is not already busy, an expandable playlist is loaded with a one-day
        // age limit, while a plain one is built from the resource arrays at once and shown. When
        // the manager is loading, the result arrives by broadcast; a fresh start recomputes the
        // flags and a running expansion shows the spinner.
        if (!Audio442198_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442198_track_types,
                    R.array.Audio442198_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Reload a saved playlist up to one day old; force it while track info is shown
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio442198/playlist_867437_245788_442198";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio442198_track_files,
                        R.array.Audio442198_track_titles,
                        R.array.Audio442198_track_descriptions,
                        R.array.Audio442198_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442198_track_types, R.array.Audio442198_track_files);
            }
            if (Audio442198_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }
        // The volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            screenRotation = defaultDisplay.getRotation();
        }
        // Theme-derived colours until onToolbarSwatchReady supplies a palette colour.
        applyToolbarColors(-1);
    }

    /**
     * The info dialog keeps its inflated view in trackInfoView, which onPrepareDialog fills on
     * each show; OK and cancel both clear showingTrackInfo. Cancelling the progress dialog cancels
     * the running fetch and removes the dialog so its next show starts over.
     */
    @Override
    @SuppressWarnings("deprecation")
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item, when present, is shown as an action with the share icon; when disabled
        // it is removed.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Only expandable playlists keep the refresh entry. A spinner requested before the menu
        // existed starts here now that refreshItem is set.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            // The inflated menu contains the refresh item, so remove it here
            refreshItem = null;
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
        // Cancels any running fetch and drops the pending item and the service reference.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumeEvent = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // isPlayingPlaylist ensures audioService is non-null before isStopped is called.
                if (isPlayingPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    consumeEvent = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumeEvent = true;
                break;

            case R.id.refresh:
                // Scroll position and state are stored before the playlist is rebuilt.
                savePlaybackState();
                expandPlaylist();
                getAudioEventName();
                getActivityTitleForAnalytics();
                consumeEvent = true;
                break;

            case R.id.repeat_mode_all:
                // The repeat entries need a playlist and are not consumed without one.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumeEvent = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumeEvent = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumeEvent = true;
                }
                break;

            case R.id.share:
                String text = "";
                // A prepared service supplies its now-playing text, unless empty or the no_track
                // text, plus its item's web uri. Otherwise the current playlist item is described,
                // and the screen's label is the last fallback.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null &&
                            title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = describeItem(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                consumeEvent = true;
                break;

            // The shuffle entries leave consumeEvent false, so the superclass also sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                consumeEvent = true;
                break;

            default:
                break;
        }
        return consumeEvent ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves on every pause, so the next refreshList and cache sync start from the stored
        // position.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections shows its heading, line and text when its field is non-empty
        // and hides all three otherwise.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll is applied after layout, and only when there is a
                        // description to scroll through.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Restore the saved scroll position once laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Starts the fetch that fits the pending item: stream metadata for a live item, an
            // asset reader for packaged files, a stream reader otherwise. Each records its task in
            // pendingTask so the progress dialog can cancel it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLive()) {
                    // A live URL that failed before skips the network and shows empty metadata.
                    if (hasNewHtml(item.uri)) {
                        pendingItem = item;
                        MetadataFetchTask metadataTask = new MetadataFetchTask(new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onResult(TrackMetadata result) {
                                // A null result becomes empty(), which setTrackInfo's reference
                                // test treats as no data.
                                showTrackInfo(item, result != null ? result : TrackMetadata.empty());
                            }

                            @Override
                            public void onError(String url, int code) {
                                // For these two codes the URL is stored in lastBadHtml, so
                                // hasNewHtml returns false for it and later requests show empty
                                // info without fetching.
                                if (code == -3 || code == -1) {
                                    lastBadHtml = url;
                                }
                            }
                        });
                        pendingTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                pendingItem = item;
                TrackInfoLoadedListener callback = new TrackInfoLoadedListener(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(callback);
                    pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder leaves the uri alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new EmptyTrackInfoTask(this, item));
                        }
                    }
                    return;
                }
                StreamInfoTask remoteTask = new StreamInfoTask(callback);
                pendingTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item there is nothing to fetch. The progress dialog is removed, with
            // the error toast, in a posted runnable after this prepare call has returned.
            if (handler != null) {
                handler.post(new TrackInfoFailureTask(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entry matching the stored shuffle mode; any repeat mode other than
        // ONE_TRACK and ALL_TRACKS marks the off entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes are the PERMISSION_CHECK kinds. A granted result saves the stored track;
        // an empty grantResults array counts as a denial.
        switch (requestCode) {
            case PERMISSION_CHECK_FOR_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_CHECK_FOR_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_CHECK_FOR_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending save is cleared after every result, including codes handed to the
        // superclass.
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart. An EXPANDED status triggers a new
        // expansion, while SAVED reloads the file if it is older than one day. Any
        // other status does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442198_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains the instance; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is parcelled so onCreate can redo the fetch after recreation.
        if (pendingItem != null) {
            savedInstanceState.putParcelable(DIALOG_STATE_PENDING_TRACK, pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_HTML_STATE, lastBadHtml);
        savedInstanceState.putBoolean(DIALOG_STATE_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view and saved only while the dialog shows;
        // otherwise onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate through setTitleText.
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference into streamType on each start.
        streamType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together and only when no service connection exists or is
        // pending. updatePlayerUi below shows the idle bar until onServiceConnected arrives.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on each stop, unless the manager is already saving.
        if (playlistExpandable && !Audio442198_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both connections are released only when the audio service had connected; both flags are
        // then cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(serviceConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Dropped so the next start looks the views up again.
        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
        // Started again in onServiceConnected when the next start finds the service paused.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int settingsColor) {
        // -1 means no palette colour; the control bar background is left as it is in that case.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(settingsColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main, which holds the recycler and the music_controls stub that onCreate
     * looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED adopts the manager's playlist with the stored modes, reconciles it with the service,
     * refreshes rows and indicators, asks for a save, and redraws the bar. NOT_LOADED starts an
     * expansion. EXPANDED adopts the playlist the same way without saving and stops the spinner.
     * ERROR stops the spinner for an expansion failure.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Was the service already using the current playlist before the new one arrived?
                boolean playlistIsCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Modes come from preferences, so the stored settings override whatever the loaded
                // file carries.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();
                Playlist loadedPlaylist = Audio442198_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = m;
                    reconcilePlaylists(playlist);
                    refreshList();
                    updateIndicators();
                    savePlaylist();
                    // playlistIsCurrent was computed before playlist was replaced; a service with
                    // no playlist also counts, so it receives the loaded list.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    // Blinking resumes when the adopted list is the one paused in the service.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsCurrent = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode m = getShuffleMode();
                Playlist expandedPlaylist = Audio442198_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = m;
                    reconcilePlaylists(playlist);
                    refreshList();
                    updateIndicators();
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            // PLAYLIST_SAVED fails the second test anyway, so only an ERROR broadcast reads the
            // STATUS extra.
            if (!"com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442198.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist. STATE_CHANGED
     * updates the bar by state, then redraws the rows and resyncs the cache; POSITION_CHANGED
     * moves the seek bar; NOW_PLAYING_TEXT_CHANGED sets the title; ERROR shows its message as the
     * title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String playState = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws on null or an
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(playState)) {
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopped clears the title, but keeps the no_track text if that is what is
                        // showing.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused starts the time blinking; every other state stops it.
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String broadcastTitle = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Example: while stopped and showing "Song", new text
                // "Song 2" is replaced by an empty title.
                if (broadcastTitle == null || broadcastTitle.length() == 0) {
                    broadcastTitle = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    broadcastTitle = "";
                }
                setTitleText(broadcastTitle);
                return;
            }
            if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTitleText(error);
                }
            }
        }
    }

    /**
     * Syncs the cache state of the playlist items with the cache service.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio442198 activity = null;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist activityPlaylist = activity.playlist;

            if (activityPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean isQueueingEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When this list is not the service's, the empty item stands in for the
                    // current one; every use of isCurrentUri is paired with playing.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentUri = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    // Drop the entry if its file is gone
                                    if (!(cacheEnabled && activity.cacheFileExists(uri))) {
                                        activity.cacheService.setCached(uri, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cacheFileExists(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (isQueueingEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Only cacheable, non-live items are queued again.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playing || !isCurrentUri)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                            if (playing && isCurrentUri) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current row that is neither playing nor paused keeps its
                                    // stored state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newState);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // No audio service: only the cached flag and the DOWNLOADED state are
                    // reconciled; playback states are left alone.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cacheFileExists(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cacheFileExists(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Tells onPostExecute whether any row changed.
            return new Boolean(updated);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
