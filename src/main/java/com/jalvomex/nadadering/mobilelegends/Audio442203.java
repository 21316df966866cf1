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
 * Listens for clicks on the transport buttons and mode indicators, and for row clicks and
 * context-menu creation from PlaylistAdapter, so one object handles every user action on the
 * screen.
 */
public class Audio442203 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /*
     * Member variables
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the toolbar swatch color from onToolbarSwatchReady, which paints the music-controls
     * background with it.
     */
    private int controlsColor;
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it through
     * ColorUtils, and both share paths use it for their fallback text when no track text is
     * available.
     */
    int labelResId = -1;
    /**
     * Ringtone type code carried across the permission dialog, the system settings screen and the
     * permission result: 1 ringtone, 2 notification, 3 alarm, -1 nothing pending. Every outcome of
     * the flow resets it to -1.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist position of the track waiting to be set as a sound; it is paired with
     * pendingPermissionType and cleared with it.
     */
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so each new message is shown through the same
     * Toast instance.
     */
    private Toast toast = null;
    /**
     * Replaced in applyThemeColors, which onCreate calls, before any indicator reads it; it colors
     * play/pause, prev/next, the title and both time labels.
     */
    private int primaryColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators when their mode is off; applyThemeColors derives
     * it from primaryColor and the toolbar theme.
     */
    private int secondaryColor = -536870913;
    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate; null until the view is found.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Connection to AudioService; on connect it reconciles the service's playlist with this
     * activity's and may start an auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder wraps a reference to the service, and get() can give null, which is why
            // every later use checks audioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so the seek bar and title
            // show the service's current state even when no playlist has been loaded yet.
            updatePlayerUi();

            /*
             * If the service is paused on our playlist, blink the time to let
             * the user know
             */
            if ((audioService != null) && isPlayingOurPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTitleBlink();
            }

            // Reconciliation needs both sides. If the playlist arrives later,
            // PlaylistManagerReceiver does the same job when the load or expand broadcast comes
            // in.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    /*
                     * If the audio service is already using our playlist,
                     * use the already-loaded playlist so we don't have to reload
                     */
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes the activity and the service share
                        // one object, so index, order and shuffle changes made by either are seen
                        // by both.
                        playlist = servicePlaylist;
                        // startIndex 0 and auto-play off make binding alone never start playback;
                        // only playTrack or the play button does.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    /*
                     * The service isn't playing anything, so we should push
                     * our playlist to it
                     */
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit autoplay index from the launch intent wins over startPending. Both
                // are cleared so the track starts only once per launch. As in
                // refreshPlaylistView, it starts only if the service is stopped, or paused on a
                // different list.
                if (autoPlayIndex >= 0) {
                    /*
                     * Start playing the specified track.
                     */
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    startPending = false;
                } else if (startPending) {
                    /*
                     * Start playing the first track.
                     */
                    playTrack(0);
                    startPending = false;
                }
            }

            /*
             * The audio service may have a different shuffle/repeat mode in
             * effect than we have stored in the playlist, so make sure the
             * indicators are correct
             */
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared here; audioService itself is cleared in onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService; on connect it opens the cache files and runs the first
     * CacheSyncTask so row cache badges match the files on disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // useCache and mergeCache get the shared and the per-activity cache file names, in
            // that order, before startCacheSync, so the first sync runs after both calls.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442203_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            loaderTask = null;
        }
    };
    /**
     * True from onServiceConnected until onStop unbinds or the service disconnects.
     */
    private boolean serviceBound = false;
    /**
     * Set when a bind is requested and cleared only in onStop, so onStart does not bind a second
     * time while a bind is already pending.
     */
    private boolean serviceStarting = false;

    /*
     * Variables for the currently playing song display, timer, and seek bar
     */
    private TextView currentTimeView;
    /**
     * Views below are looked up lazily by their setters and re-fetched after onStop nulls them.
     */
    private TextView totalTimeView;
    private TextView trackTitleView;
    private AudioService audioService;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are registered in onStart only while null and unregistered and nulled in
     * onStop, so each is registered at most once per start.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * True if the "set as" menu items for ringtone should be visible
     */
    private boolean ringtoneEnabled = true;

    /**
     * True if the "set as" menu items for notification should be visible
     */
    private boolean notificationEnabled = true;

    /**
     * True if the "set as" menu items for alarm should be visible
     */
    private boolean alarmEnabled = true;

    /**
     * True if share options should be visible
     */
    private boolean shareEnabled = true;

    /**
     * True if the share item should be visible in the options menu.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Toggled by the blink timer to flash the current time while paused
     */
    private boolean titleBlinkOn = false;
    /**
     * Each tick shows the current-time label if titleBlinkOn was true and hides it otherwise, then
     * flips the flag, so the label alternates between visible and invisible while playback is
     * paused.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility((titleBlinkOn) ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted from
     * metadata task callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * Polls the service position once a second. It re-posts itself through the seek bar only while
     * the service reports playing, so the loop ends on its own when playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null) {
                // Do nothing -- we're no longer bound to the service
            } else if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // -1 means the service has no position to report, so the label falls back to 0:00.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Found by updatePlayerUi and resetSeekBar and nulled in onStop; the receivers and
     * progressUpdater check for null before using it.
     */
    private SeekBar seekBar;
    /*
     * Variables for specifying the audio folder and getting the files
     */
    private boolean playlistExpandable;

    /**
     * The running track-info task, if any; the progress dialog's cancel and onDestroy cancel it,
     * and showTrackInfo clears it when the result arrives.
     */
    TrackInfoTask metadataTask;

    /*
     * Variables for the current track info dialog
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description in the info dialog, captured in onSaveInstanceState and
     * applied after layout in onPrepareDialog so a rotation keeps the reading position.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 displays; they are filled by fillTrackInfo, saved in
     * onSaveInstanceState and restored in onCreate, so the dialog can be rebuilt after recreation
     * without refetching.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means a fetch is pending, and onCreate treats a
     * restored value as a fetch in progress.
     */
    AudioItem trackInfoItem;
    /**
     * Must be true before showDialog(2), because onPrepareDialog leaves the dialog unfilled
     * otherwise; the OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    /**
     * Volatile so we can read/write it from different threads
     */
    volatile String lastBadHtml;

    private boolean startPending;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the strings must stay identical on
     * both sides or the restored values come back as null, false or 0.
     */
    private static final String LAST_BAD7_HTML = "LastBad7Html";

    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";

    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";

    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";

    private static final String TRACK_INFO_YEAR = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";

    private static final String START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    private static final String STATUS_TEXT = "StatusText";

    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Display rotation captured in onCreate from the default display; -1 until then.
     */
    private int rotationIndex = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, -1 for none. It is read only on
     * a fresh launch, not on recreation, and reset to -1 after use.
     */
    private int autoPlayIndex = -1;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * The refresh action item; null when the menu is not built yet or when the refresh item was
     * removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * True if the refresh animation should start as soon as the refresh menu
     * item is available.
     */
    private boolean progressWhenReady;
    /**
     * True if we need to show an action bar item that lets the user refresh
     * or expand the playlist.
     */
    private boolean needRefreshAction;

    /**
     * The list this screen shows and controls. It may be swapped for the service's instance on
     * connect, or replaced by a loaded or expanded list from the manager.
     */
    private Playlist playlist;

    private CacheBinding loaderTask;

    /**
     * Last text given to setTrackTitle, kept even when the view is missing; several branches
     * compare it with the no_track string to decide whether the title may be replaced.
     */
    private String statusText;

    /**
     * Only the most recent sync task is kept, and onStop cancels that one.
     */
    private CacheSyncTask syncTask;

    /**
     * Builds the share text for a track: the title, followed by the non-empty album, artist and
     * year in parentheses with ", " between them, then the URI when it is a web address, all
     * passed through R.string.listening_to. Example: title "Song", no album, artist "A", year
     * "1999" gives "Song (A, 1999)". A track without a title falls back to its URI alone.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if ((title != null) && (title.length() > 0)) {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // The parentheses are added only when at least one of the three parts is
                // non-empty, so a bare title gets no "()".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                description = title;
                // Web URIs are appended after a space so the shared text carries a link; local or
                // asset URIs are left out.
                if (track.hasWebUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += track.uri;
                }
            } else {
                String url = track.uri;
                if ((url != null) && (url.length() > 0)) {
                    description = track.uri;
                }
            }
        }
        // Even a null track or an empty description goes through the format string, so the result
        // is never the raw empty string.
        description = getString(R.string.listening_to, description);
        return description;
    }

    /**
     * Second step of the set-as-sound flow. typeId (1, 2 or 3) also serves as the permission
     * request code, which is how onRequestPermissionsResult knows which sound type to set. The
     * pending fields are stored first because the dialog buttons and the permission result arrive
     * later.
     */
    private void startSetWithStoragePermission(int typeId, int index) {
        pendingPermissionType = typeId;
        pendingTrackIndex = index;

        // Check if we have write permission
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog is shown only when Android reports that the user already
            // declined once; otherwise the system prompt is requested directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Need to explain why we need this permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int i) {
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingPermissionType is used as the request code here
                                        // because typeId is not in scope inside the listener; it
                                        // holds the same value.
                                        ActivityCompat.requestPermissions(
                                                Audio442203.this,
                                                new String[] {
                                                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Any answer other than OK, including the cancel button,
                                        // drops the pending request so a later result cannot act
                                        // on stale values.
                                        pendingPermissionType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No need to show the permission request rationale.
                ActivityCompat.requestPermissions(this,
                        new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        },
                        typeId);
            }
        } else {
            // We already have permission -- go ahead and set it
            switch (typeId) {
                case 1:
                    setAudioAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAudioAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAudioAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a message to retrieve the playlist from local storage
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.action.LOAD",
                null,
                this,
                Audio442203_PlaylistManager.class);
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442203_playlist.json");
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Fills the info dialog fields for a stream. With real metadata the title becomes the track
     * title, two line separators and the song title, for example "Radio", a blank line, then
     * "Tune"; the status text lists online or offline, current and unique listeners, peak, maximum
     * and bitrate, one per line. Artist, album and year are always cleared so those rows are
     * hidden.
     */
    private void fillTrackInfo(AudioItem track, TrackMetadata metadata) {
        String shoutcastText;
        // TrackMetadata.empty() is compared by reference, so only that exact instance counts as
        // having no metadata.
        if ((metadata != null) && (metadata != TrackMetadata.empty())) {
            String separator = System.getProperty("line.separator");
            if (metadata.getSongTitle().length() > 0) {
                trackInfoTitle = track.title + separator + separator +
                        metadata.getSongTitle();
            } else {
                trackInfoTitle = track.title;
            }
            // A status of 0 reads as offline; any other value reads as online.
            shoutcastText = getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) +
                    separator +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners)) +
                    separator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) +
                    separator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) +
                    separator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        } else {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Called with a fetch result. It clears metadataTask and trackInfoItem at once so a save
     * during the post does not record the fetch as still running, and it does the dialog work on
     * the handler because showDialog must run on the UI thread.
     */
    void showTrackInfo(final AudioItem track, final TrackMetadata metadata) {
        metadataTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog opens, so
                    // onCreateDialog(3) builds a fresh one and onPrepareDialog(3) starts a new
                    // fetch next time.
                    removeDialog(3);
                    fillTrackInfo(track, metadata);
                    trackInfoScrollY = 0;
                    // The flag is set before showDialog(2) because onPrepareDialog fills the
                    // dialog only when showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses secondaryColor; SHUFFLE keeps the current drawable
     * in primaryColor; any other value resets the drawable and color and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to both the activity's playlist and the service's playlist, updates
     * the indicator and stores the mode name under PLAYLIST_MODE, which getShuffleMode reads
     * first. A null or empty toast text makes the change silent, as the options-menu path uses it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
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
                // If the service's playlist already has the same order as
                // ours, don't shuffle it again.
                if ((playlist == null) || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new value right away
                // when onPrepareOptionsMenu or updateModeIndicators runs next.
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, and ALL_TRACKS the plain icon in primaryColor; the final setColorFilter
     * applies the chosen color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color;
            switch (mode) {
                case OFF:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicator.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the activity's playlist, updates the
     * indicator and stores REPEAT_MODE so getRepeatMode and the options menu reflect it; a null or
     * empty toast text makes the change silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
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
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one listener, which must tell them apart by the which argument; back or
     * touching outside goes to cancelListener instead, so callers must clear their pending state
     * in both places.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel,
                        listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The play button shows unless the service is playing this screen's playlist, and the pause
     * button shows in exactly the other case. Example: the service playing another screen's list
     * gives isPlaying true but isPlayingOurPlaylist false, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isShowingPlayButton = ((!isPlaying) || (!isPlayingOurPlaylist()));

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShowingPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShowingPlayButton) {
                pauseButton.setVisibility(View.GONE);
            } else {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * False while the cache service is unbound or the path is null or empty; otherwise it checks
     * the file at the path the cache service maps the URI to. It does disk access and is called
     * from CacheSyncTask's background thread.
     */
    private boolean isCacheFilePresent(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null URI counts as new.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && (!html.equals(lastBadHtml)));
    }

    /**
     * First step of the set-as-sound flow on devices where system settings are not writable. On OK
     * it opens the system write-settings screen for this package with request code 50, and
     * onActivityResult continues to the storage step with the saved pending values.
     */
    private void startSetWithWriteSettingsPermission(int typeId, int index) {
        pendingPermissionType = typeId;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                startActivityForResult(settingsIntent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /*
     * Pushes the new playlist to the audio service, keeping the service's
     * current track selected if the new playlist contains it.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list, so the service keeps whatever it
        // was playing.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service has no playlist, the steps below are skipped and the new list
                // is simply pushed.
                Playlist.prepare();
                // If the service's list does not match the activity's current list, it is only
                // replaced when isSameAs says it is the same list as the new one; any other list
                // belongs to something else and is left alone by returning.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service reports as current; otherwise the current item is searched in the
                    // new list by identity, then by URI, and -1 if there is no current item.
                    if ((servicePlaylistIndex == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            servicePlaylistIndex = newPlaylist.indexOf(currentItem);
                            if (servicePlaylistIndex == -1) {
                                servicePlaylistIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            servicePlaylistIndex = -1;
                        }
                    }
                    // An index of -1 or one past the end of the new list is not applied, so the
                    // new list keeps its own current index.
                    if (newPlaylist.isValidIndex(servicePlaylistIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistIndex);
                    }
                }
                // The service's playback state is copied into the list so savePreferences records
                // it under "playerState".
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // startIndex is reset on every push, as the other call sites that give the service a
            // playlist also do.
            audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored; the toast is created once with empty text and then
     * retitled for each message.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the controls. A primaryColor of -1 means to take the toolbar theme's text color; if
     * that theme attribute is 0, the field keeps its previous value. secondaryColor starts as the
     * primary color and is replaced by the theme's secondary text color derived from it. Buttons,
     * title and time labels get primary; the shuffle and repeat indicators get secondary.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        toolbarTheme));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // Set after this.primaryColor is settled, so the secondary color always derives from the
        // color actually in use.
        secondaryColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this,
                    toolbarTheme), this.primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView songTitle = (TextView) findViewById(R.id.track_title);
        if (songTitle != null) {
            songTitle.setTextColor(this.primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.primaryColor);
        }

        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(this.primaryColor);
        }
    }

    /**
     * Final step of the set-as-sound flow, with checks in order: external storage mounted, a
     * playlist present, a valid index, a non-live track, and telephony for the ringtone type. Each
     * failure shows a toast. When all pass, SetRingtoneService receives the item, the playlist
     * folder and the type. ringtoneType must be one of the three RingtoneManager types or
     * getTypeLabel throws while building the error text.
     */
    private void setAudioAs(int index, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        if ((Environment.MEDIA_MOUNTED.equals(state))) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent downloadIntent = new Intent(this, SetRingtoneService.class);
                        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(downloadIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Starts a track by index. The playlist's current index is set first, and the item is read
     * back through the adapter, which holds the same playlist, so an index the adapter cannot
     * resolve stops here. With a service reference, the list is pushed and a play intent carries
     * TRACK_INDEX; nothing happens without one.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter dataAdapter = (PlaylistAdapter) playlistView
                .getAdapter();
        AudioItem audioItem = (dataAdapter != null) ? ((AudioItem) dataAdapter.getItem(index))
                : null;
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent playerIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                playerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                        index);
                startService(playerIntent);

                // Clearing the cached view makes updatePlayerUi look it up again, and its null
                // check then lets the service's now-playing text replace the title.
                trackTitleView = null;

                // If the service is not bound, the bind is requested here and onServiceConnected
                // refreshes the UI; when already bound, the UI is refreshed right away.
                if (!serviceBound) {
                    serviceStarting = true;
                    bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updatePlayerUi();
                }
            }
        }
    }

    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Gives "audio_event"; the analytics call sites call it alongside
     * getActivityTitleForAnalytics.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display label; any other value throws
     * IllegalArgumentException, so callers may pass only those three types.
     */
    private String getTypeLabel(int ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " +
                        ringtoneType);
        }
        return getString(id);
    }

    /**
     * statusText is stored before the view lookup, so the text survives into onSaveInstanceState
     * even when the title view is not in the layout.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays and save it
     * afterwards. The manager's current playlist is set to an expander carrying path, modes and
     * owner class before startService, so it is in place before the intent is delivered. The
     * result arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started
     * here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio442203_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442203/playlist_867437_245788_442203";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // Modes come from shared preferences, so the expanded list starts in the user's last
        // chosen shuffle and repeat modes.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442203_PlaylistManager.setCurrentPlaylist(expander.build());

        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442203_track_files);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442203_track_titles);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442203_track_descriptions);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442203_track_types);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442203_playlist.json");
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        syncTask = new CacheSyncTask();
        syncTask.owner = this;
        syncTask.execute();
    }

    /**
     * Shows the current playlist: the first call creates the adapter with this activity as
     * item-click and context-menu listener, and later calls swap the list into the existing
     * adapter. It then resyncs cache states, scrolls to the position saved under "listIndex" by
     * savePreferences, and handles a pending auto-play once both playlist and service exist.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio442203));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // getPreferences is private to this activity, unlike getPrefs, so the scroll position is
        // not shared with other screens.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lastVisibleItem = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lastVisibleItem);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayIndex >= 0) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                // A track starts only if the service is stopped, or paused on a different list; a
                // service busy with this list, or playing another, is not interrupted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                startPending = false;
            } else if (startPending) {
                boolean isCurrentList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentList)) {
                    playTrack(0);
                }
                startPending = false;
            }
        }
    }

    /**
     * A fixed file name, so every activity reading this name shares the stored shuffle and repeat
     * modes, unlike the per-activity preferences used for the scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE from shared preferences, OFF by default. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The playlist,
     * the service and finally OFF are used only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatMode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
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
     * Same lookup as getRepeatMode, for PLAYLIST_MODE, with SEQUENTIAL as the default; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleMode = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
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
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's player state and current index. Nothing is written while layoutManager is null.
     * onPause and the refresh action call it.
     */
    private void savePreferences() {
        int currentVisibleItem = 0;
        if (layoutManager != null) {
            currentVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentVisibleItem == -1) {
                currentVisibleItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playerState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service reference and the playlist both exist and the service holds the
     * same list; it does not check whether anything is playing.
     */
    private boolean isPlayingOurPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below Android M no runtime write-settings grant exists, so the answer is always true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
     * disables the ringtone option.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void startTitleBlink() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Both indicators are driven from shared preferences, not from the service's modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu with the action as group id and the playlist position as item
     * id, which onContextItemSelected decodes. Group 6 is track info (only for a non-null item), 1
     * ringtone (only with telephony), 2 notification, 3 alarm, 4 share, each gated by its enabled
     * flag. An invalid position adds nothing.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6,
                        position,
                        0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1,
                        position,
                        0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2,
                        position,
                        0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3,
                        position,
                        0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442203_activity_title);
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
        // Passes this activity and the "material" key to the static checker.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * startSetWithWriteSettingsPermission. The result code is ignored; canWriteSettings is checked
     * again instead. If writing is now allowed and a request is pending, the flow continues to the
     * storage step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if ((pendingPermissionType != -1) && (pendingTrackIndex != -1)) {
                        startSetWithStoragePermission(pendingPermissionType,
                                pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes button taps by view id. Play pushes the playlist and sends a play intent with the
     * playlist's current index, or 0 without a playlist; pause and stop send service intents. Prev
     * and next go through the service only while it plays this list; otherwise they just move the
     * local index and redraw. The shuffle indicator toggles, and the repeat indicator cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View target) {
        if (target != null) {
            int targetId = target.getId();
            if (targetId == R.id.play) {
                // Without a bound service the play button does nothing, since the play intent is
                // addressed to the service's class.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playerIntent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    playerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
                    playerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (targetId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (targetId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            } else if (targetId == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Not playing this list, so the selection just moves locally and the adapter
                    // redraws to show the new current row.
                    playlist.previous();
                    RecyclerView.Adapter dataAdapter = playlistView.getAdapter();
                    if (dataAdapter != null) {
                        dataAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (targetId == R.id.next) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter dataAdapter = playlistView.getAdapter();
                    if (dataAdapter != null) {
                        dataAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }
            } else if (targetId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getShuffleMode();
                // The mode is read from preferences rather than the playlist, so the toggle
                // follows the indicator, which updateModeIndicators also reads from preferences.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (targetId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Context items carry the playlist position in the item id and the action in the group id,
        // as onCreateContextMenu adds them.
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so it goes to the default handling.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Groups 14 and 15 play the row; 16 and 17 pause or stop it only when it is the current
        // track of this list in the service; 18 sets the cache service's int value for the row's
        // URI to 0, and also seeks to 0 when it is the current track; 19 deletes the cached file.
        // Every case that ends in break still reaches the final return true.
        switch (groupId) {
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        // Storing the item before showDialog(3) matters: onPrepareDialog(3) reads
                        // trackInfoItem to choose and start the fetch task.
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (ringtoneEnabled) {
                    // If system settings are already writable, the write-settings screen is
                    // skipped and the flow goes straight to the storage permission step.
                    if (canWriteSettings()) {
                        startSetWithStoragePermission(1, itemId);
                    } else {
                        startSetWithWriteSettingsPermission(1, itemId);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        startSetWithStoragePermission(2, itemId);
                    } else {
                        startSetWithWriteSettingsPermission(2, itemId);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        startSetWithStoragePermission(3, itemId);
                    } else {
                        startSetWithWriteSettingsPermission(3, itemId);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            String shareText = describeTrack(audioItem);
                            // Falls back to the app label text when describeTrack yields nothing.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, labelResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Caches a track and plays it when the download finishes. It builds a PendingIntent
            // for AudioService that carries the index, playlist id, manager prefix, title and a
            // nested PendingIntent that reloads the saved playlist, then hands it to the bound
            // cache service or, if unbound, to a DOWNLOAD intent with AUTOPLAY set. Only
            // cacheable, non-live tracks qualify.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.
                        // PendingIntents with equal intents and the same request code are matched
                        // by the system, so distinct codes keep earlier pending plays from being
                        // reused.
                        int requestId = IdGenerator.next();
                        Playlist currentList = playlist;
                        String title = audioItem.title;
                        Intent playTrackIntent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playTrackIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", itemId);
                        playTrackIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        if (currentList != null) {
                            playTrackIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                                    currentList.id);
                        }
                        playTrackIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio442203_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            playTrackIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio442203_PlaylistManager.createLoadIntent(this,
                                "Audio442203_playlist.json");
                        playTrackIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this,
                                        IdGenerator.next(),
                                        loadIntent,
                                        0));
                        // Flags 0 is used with a fresh request code, so a new PendingIntent is
                        // created for this request.
                        PendingIntent intent = PendingIntent.getService(this,
                                requestId,
                                playTrackIntent,
                                0);
                        if (intent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false,
                                        true,
                                        intent);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                                        intent);
                                startService(cacheIntent);
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                            return true;
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if ((audioItem != null) && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // A bound cache service queues the download directly; otherwise a DOWNLOAD
                        // intent with AUTOPLAY false starts the service for it.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                audioItem.uri);
                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it the case falls through to
                // break and the final return true.
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                // The pause applies only when the row is the current track of the list the service
                // holds, so pausing another row's menu entry has no effect on playback.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(pauseIntent);
                    return true;
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                    return true;
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean hasChanges = false;
                    // Rewinding the current track also seeks the service to 0; for any other row
                    // only the cache service's stored value for its URI is reset, and that
                    // requires a bound cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setIntValue(playlist.getUri(itemId), 0);
                        }
                        hasChanges = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setIntValue(playlist.getUri(itemId), 0);
                        hasChanges = true;
                    }
                    if (hasChanges) {
                        RecyclerView.Adapter dataAdapter = playlistView.getAdapter();
                        if (dataAdapter != null) {
                            dataAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                audioItem.uri);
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

    /**
     * Sets up the screen: inflates the music controls, wires click listeners, builds the list
     * view, restores saved state, reads the launch auto-play index, and decides how the playlist
     * is obtained. The playlist comes either from the manager (load, or a load or expand already
     * running) or straight from resources. It ends with the volume stream, the ad, the rotation
     * and the theme colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442203_activity_title);
        // The controls live in a ViewStub; if inflation yields nothing the stub is hidden so it
        // takes no space.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking a
            // new one.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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

        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // playlistView is used without a null check, so the layout must contain R.id.recycler.
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }

        // Check if there's anything in our saved instance state
        boolean isDownloading = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                isDownloading = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh launch, so a rotation does not start the
        // track again.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPending = false;
        // When the manager is idle, this decides between a managed load and building the list
        // directly from the resource arrays.
        if (!Audio442203_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio442203_track_types,
                    R.array.Audio442203_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // "isRecent" is true only when neither a dialog nor a fetch is being restored, and
                // then a saved list up to a day old is accepted.
                boolean isRecent = (!showingTrackInfo && !isDownloading);
                // The limit is one day. While a track-info dialog or fetch is being restored, 0
                // is passed instead.
                long maxAge = isRecent ? DateUtils.DAY_IN_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // There isn't anything to expand from,
                // so just create it straight from the resources.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio442203/playlist_867437_245788_442203";
                expander = expander.fromResources(this,
                        R.array.Audio442203_track_files,
                        R.array.Audio442203_track_titles,
                        R.array.Audio442203_track_descriptions,
                        R.array.Audio442203_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // A directly built list is shown at once; no manager broadcast follows on this
                // path.
                refreshPlaylistView();
            }
        } else {
            // A load or expand is already running in the manager, so none is started here. On a
            // fresh launch the expandable flag is computed again; after recreation the restored
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442203_track_types,
                        R.array.Audio442203_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio442203_PlaylistManager.isExpanding(this)) {
                // The playlist is being expanded, so make sure it's
                // shown on the action bar
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // getDefaultDisplay can give null, in which case rotationIndex stays -1.
            rotationIndex = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch text color.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog, whose OK button and cancel both clear showingTrackInfo so
     * it is not restored after recreation. Dialog 3 is an indeterminate progress dialog whose
     * cancel stops the fetch, clears trackInfoItem and removes the dialog so the next request
     * builds and prepares a new one. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu and pins the share action to the action bar when enabled; the
     * refresh item is kept only when needRefreshAction is set. A refresh animation requested
     * before the menu existed (progressWhenReady) starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Inflate the menu items for use in the action bar
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch so its result does not arrive for a destroyed activity, and
     * drops the service reference.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu: shuffle and repeat radio items set modes silently; repeat items
     * act only with a playlist; stop addresses the service; share builds text from the service's
     * now-playing text and web URI, or from the playlist's current item, with the app label as
     * fallback. Refresh saves the scroll position before expanding; "go to current track" scrolls
     * only while this list is active and not stopped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            case R.id.share: {
                String shareText = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if ((nowPlaying != null) && (nowPlaying.length() > 0) &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem trackInfo = audioService.getCurrentItem();
                    if ((trackInfo != null) && trackInfo.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += trackInfo.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is saved first so refreshPlaylistView restores it once the
                // expanded list arrives.
                savePreferences();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                if (isPlayingOurPlaylist() && !audioService.isStopped()) {
                    // The scroll target is the playlist's current index, valid because
                    // isPlayingOurPlaylist confirmed the service holds this list.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                handled = true;
                break;

            default:
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the scroll position and current track even if the process is
        // killed while in the background.
        savePreferences();
        configChanging = false;
    }

    /**
     * Fills dialogs just before they show. For dialog 2, each of the artist, album, year, status
     * and description rows shows its heading, divider and text when its string is non-empty and
     * hides all three otherwise. For dialog 3 it starts the fetch that matches the item: stream
     * metadata for live items, asset info for bundled files, stream info for other URIs.
     */
    @Override
    protected void onPrepareDialog(int id,
            Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Without the flag or the inflated view there is nothing to fill, which happens
                // when the dialog is restored after the user already closed it.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView text =
                        (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    String trackTitle;
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        trackTitle = trackInfoTitle;
                    } else {
                        trackTitle = getString(R.string.track_has_no_title);
                    }
                    text.setText(trackTitle);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollview =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling earlier would be clamped to the old content height.
                            scrollview.post(new Runnable() {

                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        // A stream whose URI equals lastBadHtml gets no fetch; it shows the empty
                        // metadata, which fillTrackInfo turns into a title-only dialog.
                        if (isNewHtml(item.uri)) {
                            // This is a stream, so try getting its metadata.
                            trackInfoItem = item;
                            Audio442203$16 streamListener = new Audio442203$16(this, item);
                            MetadataFetchTask fetchTask = new MetadataFetchTask(streamListener);
                            // The task is stored before it runs, so the progress dialog's cancel
                            // listener can cancel it.
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] {item.uri});
                        } else {
                            // Couldn't get any data from this stream
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        Audio442203$17 infoListener = new Audio442203$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                            metadataTask = assetTask;
                            try {
                                String filename = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // The asset path joins a non-empty folder and the file name;
                                // folder "music" and "a.mp3" give "music/a.mp3", and an empty or
                                // null folder gives "a.mp3".
                                String assetPath = ((folder != null) && !"".equals(folder)) ? (folder + "/" + filename) : filename;
                                assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                            } catch (IOException x) {
                                // When the asset cannot be opened, the pending fetch is cleared
                                // and a runnable built with this activity and the item is posted
                                // to the handler.
                                x.printStackTrace();
                                metadataTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Audio442203$18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask =
                                    new StreamInfoTask(infoListener);
                            metadataTask = streamInfoTask;
                            streamInfoTask.execute(new String[] {item.uri});
                        }
                    }
                } else {
                    /*
                     * Return to the main thread and let the player
                     * know.
                     */
                    if (handler != null) {
                        // No item was recorded, so a runnable built with this activity is posted
                        // to the handler instead of starting a fetch.
                        handler.post(new Audio442203$19(this));
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the modes in shared preferences each
     * time the menu opens; any repeat mode other than ONE_TRACK or ALL_TRACKS checks the "off"
     * item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int itemId;
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeItem != null) {
            SubMenu subMenu = shuffleModeItem.getSubMenu();
            if (subMenu != null) {
                itemId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem shuffleItem = subMenu.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu subMenu = repeatModeItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = subMenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pending sound type from startSetWithStoragePermission: 1 ringtone, 2
     * notification, 3 alarm. Only the first grant result is checked, and an empty array, as after
     * an interrupted request, counts as denied. The pending fields are cleared after every code,
     * including unrelated ones passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAudioAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For an expandable playlist, coming back from the background reads the manager's saved
     * status: EXPANDED triggers a new expansion, SAVED a load that accepts a list up to a day old;
     * other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442203_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears it
        // again.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track-info state, refresh flags and title text for onCreate to restore. The fetch
     * item is stored only while a fetch is pending, and the description scroll offset is read from
     * the live view only while the dialog shows; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(LAST_BAD7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollview =
                    trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_READY, progressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Binds the player and the cache service once per start, guarded by serviceBound and
     * serviceStarting, then registers the player, ringtone and playlist-manager receivers on the
     * local broadcast manager and refreshes the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The START action with PLAYER_TYPE 0 is the intent the player binding uses;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent playerIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playerIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
            // The cache service is bound under the same guard as the player, so both bindings are
            // requested together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            // Playback broadcasts handled by AudioServiceReceiver; CATEGORY_DEFAULT is added so
            // intents carrying that category still match.
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Manager results for this playlist only, so broadcasts for other screens' playlists
            // do not reach this receiver.
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called even before the bind completes, so the controls first show the "no track" state
        // until onServiceConnected refreshes them.
        updatePlayerUi();
    }

    /**
     * Undoes onStart: hands an expandable playlist to the manager for saving unless it is busy
     * saving or expanding, cancels the cache sync, unbinds both services, unregisters the
     * receivers, drops cached views and stops the refresh animation. serviceStarting is reset only
     * if the bind had completed.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Saving during a running save or expand is skipped so this copy does not replace the
            // one the manager is working on.
            if (!Audio442203_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToService();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again; progressUpdater
        // stops once it finds seekBar null.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Started again in onServiceConnected when the next start finds the service paused.
        stopTitleBlink();
    }

    /**
     * A swatch of -1 leaves the controls background unchanged; the text color is passed on, and -1
     * there makes applyThemeColors use the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sends a message to push the current playlist on to the playlist
     * manager for saving to local storage
     */
    private void savePlaylistToService() {
        // The manager answers with PLAYLIST_SAVED, which the receiver ignores, or with ERROR.
        Intent saveIntent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.action.SAVE",
                null,
                this,
                Audio442203_PlaylistManager.class);
        saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442203_playlist.json");
        // The playlist is set as the manager's current playlist before the intent is sent, so it
        // is in place before the SAVE intent is delivered.
        Audio442203_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * If the refresh item exists, its action view is expanded now; otherwise progressWhenReady is
     * set so onCreateOptionsMenu starts it once the item exists. The flag is saved across
     * recreation.
     */
    private void startRefreshAnimation() {
        boolean progress = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            progress = false;
        }
        progressWhenReady = progress;
    }

    /**
     * Always clears progressWhenReady, so a later menu build does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Stops blinking only when the time label is known, and forces it visible because a tick may
     * have left it invisible.
     */
    void stopTitleBlink() {
        if (titleBlinker != null) {
            if (currentTimeView != null) {
                titleBlinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Brings the controls in line with the service. Unbound, or bound to another list: seek bar
     * disabled, zero times, "no track" title, blinking stopped, rows redrawn. Otherwise the bar's
     * maximum, position and times come from the service once it is prepared, the progress loop
     * starts if playing, and a seek listener is attached.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop nulls the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService == null) || !isPlayingOurPlaylist()) {
                // We're either not bound to the service, or it's playing
                // some other playlist
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();

                RecyclerView.Adapter dataAdapter = playlistView.getAdapter();
                if (dataAdapter != null) {
                    dataAdapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when the view was
                    // just re-looked up, no text was set, or the title reads no_track, so an error
                    // message shown by the receiver stays visible.
                    if ((trackTitleView == null) || (statusText == null) ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int timePassed = audioService.getCurrentPosition();
                    // -1 from the service means no position yet, shown as 0:00.
                    if (timePassed != -1) {
                        seekBar.setProgress(timePassed);
                        setCurrentTimeText(TimeFormatter.format(timePassed));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second loop in progressUpdater, which stops itself
                        // when playback stops.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call. A user drag seeks the
                // service only while it plays this list, but the time label follows the thumb in
                // either case.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && (audioService != null)) {
                            if (isPlayingOurPlaylist()) {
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
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Brings each playlist row's cache entry in line with the files on disk and the player. It
     * runs in the background and reads the owner's fields directly, returns whether any entry
     * changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio442203 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean hasChanges = false;
            if ((playlist != null) && (owner.audioCacheService != null)) {
                AudioCacheService cacheService = owner.audioCacheService;
                // The cache settings are read once per run, so a settings change during the loop
                // is picked up by the next sync.
                boolean isCacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean isPlayingOurs = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // Only when the service holds this list is its current item used; otherwise
                    // AudioItem.empty() is compared instead.
                    AudioItem currentItem = isPlayingOurs ? owner.audioService.getCurrentItem()
                            : AudioItem.empty();
                    // isCancelled is checked on every item, so cancelling from onStop ends the
                    // loop early.
                    for (int i = 0, n = owner.playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (cacheService.contains(url)) {
                                CacheItem entry = cacheService.getItem(url);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its file exists.
                                if (entry.cached) {
                                    // The entry is pinned, but the cached file
                                    // isn't available, so unpin it.
                                    if (!(isCacheEnabled && owner.isCacheFilePresent(url))) {
                                        cacheService.setCached(url, false);
                                        hasChanges = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isCacheEnabled && owner.isCacheFilePresent(url)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    hasChanges = true;
                                }
                                CacheItem.CacheState state = entry.state;
                                // With auto-download on, entries still queued are queued again
                                // with the cache service, but only for cacheable non-live tracks.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive()) {
                                        cacheService.queueDownload(audioItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!isPlayingOurs || !isCurrentItem)) {
                                    // This entry was playing before, but it
                                    // isn't now, so reset the state.
                                    cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    hasChanges = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while the
                            // service plays, or PAUSED while paused; a stopped player leaves its
                            // state as the steps above set it.
                            if (isPlayingOurs && isCurrentItem) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    hasChanges = true;
                                } else if (owner.audioService.isPaused()) {
                                    cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player only the pin and download checks run; entries whose state
                    // is neither pinned nor DOWNLOADED are skipped without counting as a change.
                    for (int i = 0, n = owner.playlist.size(); (i < n) && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (cacheService.contains(url)) {
                                CacheItem entry = cacheService.getItem(url);
                                if (entry.cached) {
                                    // The entry is pinned, but the cached file
                                    // isn't available, so unpin it.
                                    if (isCacheEnabled && owner.isCacheFilePresent(url)) {
                                        continue;
                                    }
                                    cacheService.setCached(url, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isCacheEnabled && owner.isCacheFilePresent(url)) {
                                        cacheService.setCached(url, true);
                                    } else {
                                        cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                hasChanges = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or one without changes leaves the list untouched, avoiding a
            // needless redraw.
            Boolean hasChanges = (Boolean) result;
            if (!isCancelled() && hasChanges && (owner.playlistView != null)) {
                RecyclerView.Adapter adapter =
                        owner.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * Reacts to player broadcasts only while the service holds this playlist; broadcasts about
     * other lists are dropped before the action is read.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState constant name; valueOf throws for any
                // other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows the pause button early and resets the position, so the
                    // controls respond before playback actually begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // The title is cleared on stop unless it already reads no_track, so a
                            // stopped player shows an empty title rather than the old track.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused is the only state that starts the blink; every other state stops
                        // it.
                        startTitleBlink();
                        break;
                    default:
                        break;
                }
                // Each state change redraws the rows and resyncs the cache states, since both
                // depend on which track is playing.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();

            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text shows no_track. While the service is stopped, a non-empty
                // update is blanked unless the title reads no_track, matching the Stopped branch
                // above.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText =
                            getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when only the track changed
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // The error text goes into the title slot and stays there, because
                    // updatePlayerUi replaces the title only when it reads no_track or is unset.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives the manager's results. A loaded or expanded list becomes the activity's playlist
     * with the stored modes applied, is reconciled with the service and redrawn. A failed load
     * triggers an expansion, and only an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean pushToService = true;
                // The push decision uses the old playlist, before the loaded one replaces it: with
                // no service, or a service holding some other list, nothing is pushed; a service
                // without a playlist gets the new one.
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio442203_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The stored modes override whatever the loaded file carried, so the
                    // indicators and the list agree.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is handed back to the manager for saving right away; the
                    // expanded branch below skips this because expansion already saves.
                    savePlaylistToService();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlayerUi();
                    if ((audioService != null) && isPlayingOurPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTitleBlink();
                    }
                }

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt from the resource arrays,
                // which also restarts the refresh animation.
                expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean pushToService = true;
                if ((audioService == null) ||
                        ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSameAs(playlist))) {
                    pushToService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio442203_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (pushToService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs whether or not an expanded list was available, so the animation always ends
                // once the manager reports back.
                stopRefreshAnimation();

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // There isn't currently anything we need to do
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442203.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String playlistStatusStr =
                        intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (playlistStatusStr != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusStr);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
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
}
