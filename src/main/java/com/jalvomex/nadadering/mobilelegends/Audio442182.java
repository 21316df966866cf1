/*
 * Runs the audio player screen: it lists a playlist in a RecyclerView, drives AudioService through
 * start intents and a bound connection, and mirrors the service's state in the music controls. The
 * playlist is either built directly from resource arrays or, for tracks that need expanding,
 * loaded, expanded and saved through Audio442182_PlaylistManager, whose results come back as local
 * broadcasts to PlaylistManagerReceiver. The bindings to AudioService and AudioCacheService and
 * the three receivers are set up in onStart and torn down in onStop. CacheSyncTask brings
 * per-track cache states in line after the cache service connects and after playlist or playback
 * changes. Context menu actions set sounds after permission checks, share labels, manage cached
 * downloads and fetch track info through dialog 3 into dialog 2, while shuffle and repeat modes
 * persist in a named preferences file.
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
import android.support.v4.content.ContextCompat;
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
 * Audio player activity showing the track list and the music controls.
 */
public class Audio442182 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Resource id of the app label, -1 until onCreate resolves it through ColorUtils; share text
     * falls back to this label when no track label is built.
     */
    int appTitleId = -1;

    /**
     * Background color from the toolbar swatch, applied to the music controls in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;

    /**
     * Request code of a sound request waiting on a permission: 1 ringtone, 2 notification, 3
     * alarm, -1 when none is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Holds the second argument of setAudioWithPermission, the playlist position of the row, while
     * a permission answer is awaited; -1 when none is pending.
     */
    private int pendingRequestType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * This screen's playlist; it is replaced by PlaylistManager broadcasts and by the service's
     * own instance when onServiceConnected finds the two are the same playlist.
     */
    private Playlist playlist;

    /**
     * Single Toast reused by showToast so that successive messages replace each other.
     */
    private Toast toast = null;

    /**
     * Tint colors for the controls; applyToolbarColors replaces both initial values during
     * onCreate.
     */
    private int selectedColor = -536870913;
    private int unselectedColor = -536870913;

    /**
     * True between onServiceConnected and onStop's unbind or a disconnection.
     */
    private boolean serviceBound = false;

    /**
     * Set when a bind request goes out, so onStart does not bind a second time while the first is
     * pending; onStop resets it.
     */
    private boolean serviceBinding = false;

    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it later, and it survives recreation in the bundle.
     */
    private boolean refreshAnimating;

    /**
     * Whether the options menu keeps the refresh item; true for expandable playlists.
     */
    private boolean refreshNeeded;

    /**
     * True when the resource tracks go through the PlaylistManager (load, expand, save) rather
     * than being built directly in onCreate.
     */
    private boolean playlistExpandable;

    /**
     * Request to play the first row once both the playlist and the service are available; it is
     * cleared in onCreate and after each use.
     */
    private boolean playFirstTrackPending;

    /**
     * These flags decide which entries the context menu and options menu offer;
     * onContextItemSelected checks them again before acting.
     */
    private boolean showRingtoneMenu = true;

    private boolean showNotificationMenu = true;

    private boolean showAlarmMenu = true;

    private boolean showShareMenu = true;

    private boolean showShareAction = true;

    /**
     * True while dialog 2 (track info) is open; it is saved so a recreated screen restores the
     * dialog state and reloads the playlist with a zero maximum age.
     */
    boolean showingTrackInfo;

    /**
     * Visibility the blinker applies on its next tick to the current time.
     */
    private boolean blinkState = false;

    /**
     * Created with the activity, so runnables posted to it run on the activity's thread; used to
     * move track info results and error toasts onto that thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;

    /**
     * Row index from the launching intent's AutoPlayTrack extra, -1 when none; it is consumed once
     * the playlist and the service are both ready.
     */
    private int autoPlayTrack = -1;

    // views
    protected RecyclerView playlistView;

    /**
     * Used to restore and record the scroll position and to jump to the current track.
     */
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;

    private TextView trackTitleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private View trackInfoView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * The refresh item, null when the menu is not built yet or the item was removed because the
     * playlist is not expandable.
     */
    private MenuItem refreshMenuItem;

    // metadata view state
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    // track whose info is being fetched
    AudioItem pendingTrack;

    // task for asynchronously obtaining metadata
    TrackInfoTask trackInfoTask;

    /**
     * URI compared in isNewHtml; a live stream with this URI skips the metadata fetch. Saved under
     * LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Last text passed to setTrackTitle, kept even when the view is missing so it can be saved and
     * compared with the no_track placeholder.
     */
    private String statusText;

    /**
     * Scroll offset of the track info dialog, saved while it is shown and restored after its text
     * is set.
     */
    int trackInfoScrollY;

    /**
     * Set when the cache connection delivers the service; many context actions fall back to start
     * intents while it is null.
     */
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    /**
     * Null until the audio connection delivers it and again after onDestroy; every use checks it
     * first.
     */
    private AudioService audioService;

    /**
     * Each receiver field is non-null only between onStart and onStop, which is what guards
     * against double registration.
     */
    private AudioServiceReceiver audioReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Shared by every instance of this screen to decide whether the parent screen is reachable.
     */
    private static AndromoActivity.ParentChecker navigationHelper = new AndromoActivity.ParentChecker();

    /**
     * Returned by isToolbarEnabled, so the toolbar is on.
     */
    private static boolean defaultEnabled = true;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean restoredFromRetain;

    /**
     * Most recently started cache sync; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Cleared together with the cache connection.
     */
    private CacheBinding pendingBinder;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder and the service taken from its serviceReference;
            // the code below checks audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // The controls are refreshed first so they reflect the service before the playlist is
            // reconciled.
            updatePlaybackUi();

            // A paused service on this playlist makes the current time blink, which onStop had
            // switched off.
            if ((audioService != null) &&
                    isPlayingCurrentPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the service holds a non-empty playlist that isSameAs this one, its instance is
            // adopted so both share index and order; if it holds none or an empty one, it is given
            // this screen's playlist. A different non-empty playlist in the service is left alone.
            if (playlist != null &&
                    (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();

                if ((currentPlaylist != null) &&
                        (currentPlaylist.size() != 0)) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        // startIndex is reset to 0 and autoplay turned off so connecting does not
                        // itself ask the service to start playing; only the requests below do.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter receives the adopted instance so the rows show the service's
                        // current index.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }

                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // A track index from the launching intent wins over the play-first request. Both
                // are cleared so a later reconnect does not start playback again. As in
                // refreshPlaylistView, the track starts only when the service is stopped or paused
                // on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;

                } else if (playFirstTrackPending) {
                    // Unlike refreshPlaylistView, the play-first request here starts row 0
                    // whatever state the service is in.
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }

            // The icons are redrawn from the modes stored in the audio preferences once the
            // service is available.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until the next
            // connection or onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // The general cache file is opened first and this screen's own cache file is merged
            // into it, so the sync started next sees both sets of entries.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442182_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingBinder = null;
        }
    };

    private BlinkTimer blinker = new BlinkTimer(new Runnable() {

        @Override
        public final void run() {
            // Each tick flips the current time between visible and invisible, so an even number of
            // ticks leaves it visible; nothing happens until setCurrentTime has found the view.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkState = !blinkState;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            // Reads the position from the service and reschedules itself one second later only
            // while the service is still playing, so the loop ends on its own after a pause or
            // stop. A position of -1 means the service reports none and the time shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));

                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Starts the {@link Audio442182_PlaylistManager} service to load the playlist.
     *
     * @param maxAge Maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // The manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
        // PlaylistManagerReceiver, and the second leads to expandPlaylist. The file name must be
        // the same as in savePlaylistToService, expandPlaylist and the download path in
        // onContextItemSelected.
        Intent playlistManagerIntent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.action.LOAD",
                null, this, Audio442182_PlaylistManager.class);
        playlistManagerIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442182_playlist.json");
        playlistManagerIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(playlistManagerIntent);
    }

    /**
     * Builds the share text for one track: the title with album, artist and year in parentheses
     * for those present, then the web URI when the item has one; with no title, a non-empty URI
     * alone is used. The label is wrapped in the listening_to string on every path, so a track
     * with neither title nor URI still yields that string with an empty argument.
     */
    private String formatTrackLabel(AudioItem trackItem) {
        String trackLabel = "";

        if (trackItem != null) {

            String title = trackItem.title;
            if (title != null &&
                    title.length() > 0) {
                String album = trackItem.album;
                String artist = trackItem.artist;
                String year = trackItem.year;

                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Album, artist and year are joined with commas in that fixed order, skipping
                // empty ones; title Song with album Live and year 1999 but no artist gives Song
                // (Live, 1999), and artist Ann with year 2001 gives Song (Ann, 2001).
                if (hasAlbum || hasArtist || hasYear) {
                    trackLabel = title + " (";

                    if (hasAlbum) {
                        trackLabel += album;

                        if (hasArtist) {
                            trackLabel += (", " + artist);
                        }

                        if (hasYear) {
                            trackLabel += (", " + year);
                        }

                    } else {
                        if (hasArtist) {
                            trackLabel += artist;

                            if (hasYear) {
                                trackLabel += (", " + year);
                            }

                        } else if (hasYear) {
                            trackLabel += year;
                        }
                    }

                    trackLabel += ")";

                } else {
                    trackLabel = title;
                }

                // The web URI follows the label after one space, e.g. Song (Live, 1999) followed
                // by a space and the URI.
                if (trackItem.hasWebUri()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }

                    trackLabel += trackItem.uri;
                }

            } else {
                // Without a title, a non-empty URI becomes the whole label; a null or empty URI
                // leaves it empty.
                String url = trackItem.uri;

                if ((url != null) &&
                        (url.length() > 0)) {
                    trackLabel = trackItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, trackLabel);
    }

    @Override
    public void onClick(View v) {
        // Play, pause and stop are sent as start intents built from the service's own action
        // strings, and only once the service reference exists; earlier clicks do nothing.
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    // The service is first given this screen's playlist, so play targets it at the
                    // playlist's current index, or at 0 when there is no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    buildEventName();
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
                // When the service is playing this playlist, the request goes to the service;
                // otherwise only the local current index moves and the rows are redrawn to show
                // the new selection, without starting playback.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);

                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {
                // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL. Each
                // switch shows a toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));

                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                // Each tap steps the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with
                // a toast naming the new mode.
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
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442182_activity_title);

        // The controls layout is inflated into the stub before the button lookups below, because
        // those views exist only after inflation; NO_ID keeps the id the layout gives its root
        // instead of overriding it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons switches them often; the
        // other buttons only need this screen as their click listener.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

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

        // Unlike the buttons, the RecyclerView is used without a null check, so the layout must
        // contain it. Fixed size tells it that row changes do not resize the list itself.
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = ColorUtils.getLabelResId(this);
        }

        boolean startReadingTicker = false;

        // Restores the track info dialog state, the status text and the refresh flags. An open
        // info dialog or a pending info fetch makes the playlist load below use a maximum age of
        // zero.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startReadingTicker = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrack != null) {
                startReadingTicker = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The restored text is shown at once, before any service connection.
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent callingIntent = getIntent();

        if (callingIntent != null && savedInstanceState == null) {
            // -1 when the intent names no track to play. A recreated screen does not play it
            // again.
            autoPlayTrack = callingIntent.getIntExtra("AutoPlayTrack", -1);
            callingIntent.getBooleanExtra("fromNotification", false);
        }

        playFirstTrackPending = false;

        // Work is requested only from an idle manager; when it is already loading or expanding,
        // its result broadcast is still to come and no second request is started.
        if (!Audio442182_PlaylistManager.isLoadingOrExpanding(this)) {
            // manager is idle - load or build the playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442182_track_types, R.array.Audio442182_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;

                // by default reload the playlist if it's older than 1 day
                long maxAge = DateUtils.DAY_IN_MILLIS;

                if (startReadingTicker ||
                        showingTrackInfo) {
                    // DAY_IN_MILLIS is 86,400,000 ms; with track info shown or being fetched, the
                    // limit drops to zero instead.
                    maxAge = 0;
                }

                loadPlaylist(maxAge);

            } else {
                // The playlist is built here with the stored shuffle and repeat modes and shown at
                // once; refreshNeeded keeps its restored or default value, so the refresh item
                // stays out unless a bundle turned it on.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442182/playlist_867437_245788_442182";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio442182_track_files,
                        R.array.Audio442182_track_titles,
                        R.array.Audio442182_track_descriptions,
                        R.array.Audio442182_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = this.getClass().getName();

                playlist = resourceExpander.build();

                refreshPlaylistView();

            }

        } else {
            // manager is already busy - update our UI state based on that
            if ((savedInstanceState == null)) {
                // Only a fresh start recomputes these; after recreation the values restored from
                // the bundle are kept.
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442182_track_types, R.array.Audio442182_track_files);
                refreshNeeded = playlistExpandable;
            }

            // While an expansion is running the refresh item animates; if the menu does not exist
            // yet, startRefreshAnimation records the request instead.
            if (Audio442182_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take the foreground from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch color.
        int defaultToolbarColor = -1;
        applyToolbarColors(defaultToolbarColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binding happens once per start: serviceBinding blocks a second request while one is
        // pending, and serviceBound blocks it once connected. The audio bind uses the START action
        // with player type 0, and the cache service is bound in the same step and unbound with it
        // in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(
                    "com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters and nulls all three, so each start and stop cycle registers each once. They
        // listen on LocalBroadcastManager, which delivers only broadcasts sent within this app.
        if (audioReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // The controls reflect whatever service reference is held now; onServiceConnected
        // refreshes them again once the connection arrives.
        updatePlaybackUi();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return defaultEnabled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and the player state are written whenever the screen leaves the
        // foreground, so refreshPlaylistView can scroll back on the next fill.
        savePlaylistState();

        restoredFromRetain = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // save an expandable playlist unless the manager is already saving or expanding it
        if (playlistExpandable &&
                !Audio442182_PlaylistManager.isSavingOrExpanding(this)) {
            // The manager saves the playlist passed through setLoadedPlaylist, so the in-memory
            // order, index and modes are what ends up in the file.
            savePlaylistToService();
        }

        // stop any pending cache sync task
        if (cacheSyncTask != null) {
            // cancel(true) may interrupt the background loop, which also checks isCancelled
            // between rows, and AsyncTask then skips onPostExecute, so the adapter is not
            // notified.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both services are unbound together, but only when the audio connection had completed;
        // serviceBinding is reset so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            unbindService(cacheServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title view and seek bar are dropped so they are looked up again on the next
        // start.
        trackTitleView = null;
        seekBar = null;

        // Any refresh animation ends, and the refresh item is collapsed if it exists.
        stopRefreshAnimation();

        // Started again in onServiceConnected when the next start finds the service paused.
        startTimeBlink();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so it does not report into a destroyed screen; the
        // pending track and the service reference are released.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-visible toolbar action when showShareAction is set; otherwise it
        // is removed from the menu.
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }

        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when refreshNeeded is set; a refresh animation requested
        // before the menu existed is started now that the item is available.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshAnimating) {
                startRefreshAnimation();
            }

        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the check marks in the shuffle and repeat submenus are set
        // from the stored modes; a repeat mode other than ONE_TRACK or ALL_TRACKS checks Off.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int shuffleModeResId =
                        (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                MenuItem item = subMenu.findItem(shuffleModeResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatModeResId;

                switch (repeatMode) {
                    case ALL_TRACKS:
                        repeatModeResId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatModeResId = R.id.repeat_mode_single;
                        break;

                    case OFF:
                    default:
                        repeatModeResId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem item = subMenu.findItem(repeatModeResId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem peeItem) {
        // success stays false for the shuffle items and for the repeat items when there is no
        // playlist, so those also reach the base class handler.
        boolean success = false;

        switch (peeItem.getItemId()) {
            // Refresh records the scroll position and then asks the manager to expand the resource
            // tracks again.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();

                buildEventName();
                getActivityTitleForAnalytics();

                success = true;
                break;

            case R.id.goto_current_track:
                // Jumping to the current track needs the service to be on this playlist and not
                // stopped; otherwise a toast says there is no current track.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    success = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                success = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                success = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    success = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    success = true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                success = true;
                break;

            // Share text comes from the service's now-playing text when a track is prepared,
            // skipping the no_track placeholder, followed by the item's web URI; otherwise it
            // comes from the playlist's current item through formatTrackLabel. An empty label
            // falls back to listening_to with the app label.
            case R.id.share:
                String trackLabel = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) &&
                            (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if ((trackItem != null) &&
                            trackItem.hasWebUri()) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }

                        trackLabel += trackItem.uri;
                    }
                } else {
                    if ((playlist != null) &&
                            (playlist.getCurrentIndex() != -1)) {
                        trackLabel = formatTrackLabel(playlist.getCurrentItem());
                    }
                }

                if (trackLabel.length() == 0) {
                    String appTitle = ColorUtils.getLabel(this, appTitleId);
                    trackLabel = getString(R.string.listening_to, appTitle);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(intent);

                success = true;
                break;

            default:
                break;
        }

        if (!success) {
            success = super.onOptionsItemSelected(peeItem);
        }

        return success;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is refilled from the trackInfo fields each time it is shown. The artist, album,
        // year, stream and description sections are each hidden with GONE when their text is null
        // or empty and shown with that text otherwise; a missing title shows track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

                    if (titleText != null) {
                        if ((trackInfoTitle != null) &&
                                (trackInfoTitle.length() > 0)) {
                            titleText.setText(trackInfoTitle);

                        } else {
                            String trackHasNoTitle = getString(R.string.track_has_no_title);
                            titleText.setText(trackHasNoTitle);
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) ||
                            (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }

                    } else {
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
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) ||
                            (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }

                    } else {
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
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) ||
                            (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }

                    } else {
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
                    }

                    View shoutcastHeading = trackInfoView.findViewById(
                            R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(
                            R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(
                            R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) ||
                            (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }

                    } else {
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
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) ||
                            (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }

                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a runnable posted to the
                            // scroll view, so it runs after the description text set above has
                            // been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
            }

        } else if (id == 3) {
            // Preparing dialog 3 is what starts the fetch, so each showDialog(3) begins a new
            // request for pendingTrack.
            final AudioItem trackItem = pendingTrack;

            if (trackItem != null) {
                // Live streams get stream metadata, local assets are read from the package assets,
                // and anything else goes to StreamInfoTask by URL. All three paths end by removing
                // dialog 3 and showing dialog 2.
                if (trackItem.type.isLive()) {
                    // A live stream whose URI equals lastBadHtml skips the network fetch and goes
                    // straight to the empty metadata, which fillTrackInfo treats as no stream
                    // data.
                    if (isNewHtml(trackItem.uri)) {
                        pendingTrack = trackItem;

                        // The task is kept in trackInfoTask so the progress dialog's cancel
                        // listener and onDestroy can cancel it.
                        MetadataFetchTask task = new MetadataFetchTask(new MetadataResultListener(this, trackItem));
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                        return;
                    }

                    onTrackInfoLoaded(trackItem, TrackMetadata.empty());
                    return;
                }

                pendingTrack = trackItem;

                TrackInfoReadyCallback tagCallback = new TrackInfoReadyCallback(this, trackItem);

                // Local assets are opened through an AssetFileDescriptor. On success the loader
                // reports through the same receiver as StreamInfoTask.
                if (trackItem.isAsset()) {
                    AssetInfoTask loader = new AssetInfoTask(tagCallback);
                    trackInfoTask = loader;

                    try {
                        String url = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // The asset path joins the playlist folder and the item URI, e.g. folder
                        // tracks and URI a.mp3 give tracks/a.mp3; a null or empty folder uses the
                        // URI alone.
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;

                        loader.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        return;

                    } catch (IOException e) {
                        // If the asset cannot be opened, the task and pending track are cleared
                        // and TrackInfoRunnable is posted for this item instead.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (mainHandler != null) {
                            mainHandler.post(new TrackInfoRunnable(this, trackItem));
                        }

                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(tagCallback);
                trackInfoTask = task;
                task.execute(new String[] { trackItem.uri });
                return;
            }

            // Without a pending track, the progress dialog is removed with the error toast.
            if (mainHandler != null) {
                mainHandler.post(new UnableToastRunnable(this));
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Entries appear only for a valid position. Item ids carry the position and group ids the
        // action: 6 track info when the item exists, 1 ringtone when telephony is present, 2
        // notification, 3 alarm and 4 share; onContextItemSelected decodes the same numbers.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem trackItem = playlist.getItem(position);

                if (trackItem != null) {
                    menu.setHeaderTitle(trackItem.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (showRingtoneMenu &&
                        hasTelephony()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }

                if (showNotificationMenu) {
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }

                if (showAlarmMenu) {
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (showShareMenu) {
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }

    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        // A row click plays that row at once through playTrack; negative positions are ignored
        // above.
        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();

        // Item ids are playlist positions and group ids name the action, as set in
        // onCreateContextMenu. An id of -1 is not a track.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info stores the item and opens dialog 3, whose onPrepareDialog starts the fetch.
        if (groupId == 6) {
            // track info
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(position);

                if (trackItem != null) {
                    trackItem.type.isLive();
                    pendingTrack = trackItem;
                    showDialog(3);
                }
            }

            return true;
        }

        switch (groupId) {
            // Ringtone, notification and alarm follow one path: with permission to write system
            // settings the sound is set right away, otherwise the write-settings screen is
            // requested and onActivityResult resumes with the saved code and position.
            case 1:
                // ringtone
                if (showRingtoneMenu) {
                    if (canWriteSettings()) {
                        // The position goes in as the second argument; setAudioWithPermission
                        // still checks the storage permission before anything is set.
                        setAudioWithPermission(1, position);

                    } else {
                        requestWriteSettingsPermission(1, position);
                    }

                    return true;
                }

                break;

            case 2:
                // notification sound
                if (showNotificationMenu) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(2, position);

                    } else {
                        requestWriteSettingsPermission(2, position);
                    }

                    return true;
                }

                break;

            case 3:
                // alarm sound
                if (showAlarmMenu) {
                    if (canWriteSettings()) {
                        setAudioWithPermission(3, position);

                    } else {
                        requestWriteSettingsPermission(3, position);
                    }

                    return true;
                }

                break;

            // Share builds the same kind of label as the toolbar share, for this row; with no
            // playlist or item a toast is shown and the event falls through to the final return of
            // true.
            case 4:
                // share
                if (showShareMenu) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);

                        if (trackItem != null) {
                            String trackLabel = formatTrackLabel(trackItem);

                            if (trackLabel.length() == 0) {
                                String appTitle = ColorUtils.getLabel(this, appTitleId);
                                trackLabel = getString(R.string.listening_to, appTitle);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, trackLabel);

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

            // Download then play: a PLAY intent with this position, the playlist id, the manager
            // prefix, the title and a pending LOAD intent for the saved playlist is wrapped in a
            // PendingIntent and handed to the cache service with autoplay on. Live or
            // non-cacheable items are skipped. Each PendingIntent gets a fresh IdGenerator request
            // code, so an earlier one with an equal intent is not returned in its place.
            case 11:
                // download, then play
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);

                    if ((trackInfo != null) &&
                            trackInfo.isCacheable() &&
                            !trackInfo.type.isLive()) {
                        int autoPlayRequestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackInfo.title;

                        Intent autoPlayIntent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            autoPlayIntent.putExtra(
                                    "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        autoPlayIntent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio442182_PlaylistManager.getActionPrefix());

                        if ((title != null) &&
                                !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio442182_PlaylistManager.createLoadIntent(
                                this, "Audio442182_playlist.json");
                        autoPlayIntent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoPlayIntentBroadcast =
                                PendingIntent.getService(
                                        this, autoPlayRequestCode, autoPlayIntent, 0);

                        if (autoPlayIntentBroadcast == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise a DOWNLOAD start
                        // intent carries AUTOPLAY true and the same PendingIntent.
                        if (audioCacheService != null) {
                            audioCacheService.download(
                                    trackInfo.uri, false, true, autoPlayIntentBroadcast);

                        } else {
                            Intent intent = new Intent(
                                    "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", trackInfo.uri);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                            intent.putExtra(
                                    "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                                    autoPlayIntentBroadcast);
                            startService(intent);
                        }

                        buildEventName();
                        getActivityTitleForAnalytics();
                    }
                }

                break;

            // Queueing uses the bound cache service when available, otherwise a DOWNLOAD start
            // intent with AUTOPLAY false; live or non-cacheable items are skipped.
            case 12:
                // queue download
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);

                    if ((trackInfo != null) &&
                            trackInfo.isCacheable() &&
                            !trackInfo.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(trackInfo.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", trackInfo.uri);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }

                break;

            // Cancelling a download needs the bound cache service; without it the event falls
            // through to the final return of true.
            case 13:
                // stop download
                if ((playlist != null) &&
                        (audioCacheService != null)) {
                    AudioItem trackInfo = playlist.getItem(position);

                    if (trackInfo != null) {
                        audioCacheService.cancelDownload(trackInfo.uri);
                        return true;
                    }
                }

                break;

            case 14:
            case 15:
                // play
                playTrack(position);

                buildEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only on the row that is the service's current track in this same
            // playlist; any other row falls through to return true without effect.
            case 16:
                // pause
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;

            case 17:
                // stop
                if ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }

                break;

            // Restart: for the service's current track the player seeks to 0 and the stored
            // integer for its URI is set to 0; for any other row only the stored integer is reset,
            // which needs the cache service. The rows are redrawn when something changed.
            case 18:
                if ((audioService != null) &&
                        (playlist != null)) {
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null) {
                            audioCacheService.setIntValue(playlist.getUri(position), 0);
                        }

                        changed = true;

                    } else if (audioCacheService != null) {
                        audioCacheService.setIntValue(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }

                break;

            // Delete from cache calls the bound service directly, otherwise sends a DELETE start
            // intent.
            case 19:
                // delete from cache
                if (playlist != null) {
                    AudioItem trackInfo = playlist.getItem(position);

                    if (trackInfo != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(trackInfo.uri);
                            return true;
                        }

                        Intent intent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", trackInfo.uri);
                        startService(intent);
                        return true;
                    }
                }

                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group, including those whose preconditions failed, reports the event as
        // consumed.
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the info layout kept in trackInfoView, which onPrepareDialog and
        // onSaveInstanceState read; closing it by OK or by cancelling clears showingTrackInfo so a
        // recreated screen does not reopen it.
        switch (id) {
            case 2: {
                trackInfoView =
                        LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(
                                android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public final void onCancel(DialogInterface dialog) {
                                        showingTrackInfo = false;
                                    }
                                }
                        )
                        .create();
            }

            case 3: {
                // Dialog 3 is an indeterminate progress dialog. Cancelling it stops the running
                // fetch, forgets the pending track and removes the dialog so the next
                // showDialog(3) builds it again; with no task running, cancelling does nothing
                // more.
                ProgressDialog dialog = new ProgressDialog(this);
                String gettingTrackInfo = getString(R.string.getting_track_info);
                dialog.setMessage(gettingTrackInfo);
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrack = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );

                return dialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int background, int foreground) {
        // A background of -1 means there is no swatch color and the controls keep their
        // background. The foreground always goes to applyToolbarColors, where -1 selects the
        // toolbar theme's text color.
        if (background != -1) {
            toolbarColor = background;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foreground);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // Writes what onCreate reads back under the same keys. The pending track is stored only
        // when set, and the dialog scroll offset only while dialog 2 is shown; otherwise onCreate
        // reads its default of 0.
        super.onSaveInstanceState(bundle);

        if (pendingTrack != null) {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }

        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo &&
                (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        restoredFromRetain = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    // Plays the track at the given index.
    private void playTrack(int index) {
        // The current index is set first; the adapter must have a non-null item at that index
        // before anything is sent to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        Object item = (adapter != null ? adapter.getItem(index) : null);

        if (item != null) {
            if (audioService != null) {
                // The service gets this playlist with autoplay off, then a PLAY start intent with
                // the index, so it plays exactly this row.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
                startService(intent);

                // The title view is dropped so setTrackTitle looks it up again.
                trackTitleView = null;

                // If the connection is not up yet, the same play intent is used to bind, and
                // onServiceConnected then refreshes the controls.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);

                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {

        // Codes 1, 2 and 3 are the ones setAudioWithPermission passes for ringtone, notification
        // and alarm, and pendingRequestType carries the row position. Whatever the result, both
        // pending values are cleared afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. After an expansion the resources are
        // expanded again, and a saved playlist is reloaded when it is older than one day.
        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio442182_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * The playlist is handed over through setLoadedPlaylist before the SAVE request, because the
     * intent itself carries only the file name.
     */
    private void savePlaylistToService() {
        Intent playlistManagerIntent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.action.SAVE",
                null, this, Audio442182_PlaylistManager.class);
        playlistManagerIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442182_playlist.json");

        Audio442182_PlaylistManager.setLoadedPlaylist(playlist);

        startService(playlistManagerIntent);
    }

    private void expandPlaylist() {
        // the audio track resources will need to be expanded
        Intent playlistManagerIntent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio442182_PlaylistManager.class);
        // This expander gets path, source and modes but no resource arrays; its playlist is
        // registered as the loaded one, and the arrays reach the manager as resource ids in the
        // extras below.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442182/playlist_867437_245788_442182";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();

        Audio442182_PlaylistManager.setLoadedPlaylist(expander.build());

        // tell service how to expand them.
        playlistManagerIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442182_track_files);
        playlistManagerIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442182_track_titles);
        playlistManagerIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442182_track_descriptions);
        playlistManagerIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442182_track_types);

        // Same JSON file as loadPlaylist; SAVE_AFTER_EXPANDING asks the manager to save the
        // result, which is why the PLAYLIST_EXPANDED branch sends no save of its own.
        playlistManagerIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442182_playlist.json");
        playlistManagerIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistManagerIntent);

        // show that we're getting the resources
        startRefreshAnimation();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // Each call stores a new task in the field, and onStop cancels whichever was started last.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Fills the list from the current playlist, starts a cache sync, restores the saved scroll
     * position and then handles any pending autoplay request.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created on the first fill; later fills only give it the new playlist.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442182);
            playlistView.setAdapter(adapter);

        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // listIndex is the first fully visible row stored by savePlaylistState, 0 when nothing
            // was stored.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay needs both the playlist and the service; if either is missing, the requests
        // stay pending for onServiceConnected. A row starts only when the service is stopped, or
        // paused on another playlist, so running playback is not interrupted. With neither request
        // pending the method returns without touching the flags.
        if ((playlist != null) &&
                (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentService)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;

            } else if (playFirstTrackPending) {
                boolean isCurrentService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentService)) {
                    playTrack(0);
                }

            } else {
                return;
            }

            playFirstTrackPending = false;
        }
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // -1 means no row is fully visible, as with an empty list, and is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        // save player state
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are stored before the screen goes
                    // on.
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAudioPreferences() {
        // Shuffle and repeat modes live in this named file rather than the activity's own
        // preferences, which hold the scroll position and player state.
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    private void setTrackTitle(String title) {
        // The text is kept in statusText even when the view is missing, so it can be saved and
        // compared with no_track later.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTime(String timeStamp) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeStamp);
        }
    }

    private void setTotalTime(String timeStamp) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeStamp);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for refusal toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * The stored name wins, defaulting to OFF when nothing was stored; a stored string that names
     * no RepeatMode makes valueOf throw. The playlist, service and OFF fallbacks apply only when
     * the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            String repeatModeString =
                    preferences.getString(
                            Audio442182.REPEAT_MODE, Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;

            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();

            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode: the stored name wins with SEQUENTIAL as the default, valueOf
     * throws on an unknown name, and the fallbacks apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playlistMode = null;
        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            String playlistModeString =
                    preferences.getString(
                            Audio442182.PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());

            playlistMode = Playlist.ShuffleMode.valueOf(playlistModeString);
        }

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;

            } else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();

            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playlistMode;
    }

    /**
     * Before Android 6.0 (API 23, M) writing system settings needs no runtime grant, so the answer
     * is true; from M on it depends on Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings =
                ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M) ||
                        Settings.System.canWrite(this));

        return canWriteSettings;
    }

    private void showPermissionDialog(
            String description,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {

        // OK and Cancel share one click listener, which tells them apart by its which argument;
        // dismissing the dialog goes to the cancel listener.
        new AlertDialog.Builder(this)
                .setMessage(description)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Applies a repeat mode wherever it is kept: the service, this playlist, the icon and the
     * audio preferences; a null or empty toast shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(Audio442182.REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((toast != null) &&
                (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the plain repeat icon in the unselected color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the selected color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int colorId;

            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorId = unselectedColor;
                    break;

                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorId = selectedColor;
                    break;

                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    colorId = selectedColor;
                    break;

                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SHUFFLE reorders this playlist in place through shuffle(); SEQUENTIAL only sets the mode
     * field here.
     */
    private void setShuffleMode(Playlist.ShuffleMode playlistMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioServicePlaylist = null;

        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = playlistMode;

            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's playlist is reshuffled only when hasSameOrder reports a different
                // order from the activity's. This keeps a list shared with the activity from being
                // shuffled a second time after the shuffle above.
                if ((playlist == null) ||
                        !audioServicePlaylist.hasSameOrder(playlist)) {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(playlistMode);

        SharedPreferences preferences = getAudioPreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(Audio442182.PLAYLIST_MODE, playlistMode.name());
                editor.commit();
            }
        }

        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and uses the unselected color; SHUFFLE keeps the current
     * drawable and only recolors it with the selected color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode playlistMode) {
        int colorId;
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            switch (playlistMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    colorId = unselectedColor;
                    break;

                case SHUFFLE:
                    colorId = selectedColor;
                    break;

                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIcon.setColorFilter(colorId, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The second argument is the row position; it is saved with the request code so permission
     * callbacks can finish the request. WRITE_EXTERNAL_STORAGE must be granted before any sound is
     * set.
     */
    private void setAudioWithPermission(int requestCode, int type) {
        // save the request parameters in case we need to ask for permission
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        int result = ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (result != PackageManager.PERMISSION_GRANTED) {
            // if user denied the permission previously, show description
            // of why it is required
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // show the permission request dialog
                String permissionRequest = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                        permissionRequest,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // OK asks the system for the permission under the saved code,
                                    // so onRequestPermissionsResult sees 1, 2 or 3; any other
                                    // button or cancelling clears the pending values.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio442182.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingRequestCode);
                                        return;

                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestType = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                            }
                        });

                return;
            }

            // request the permission
            ActivityCompat.requestPermissions(
                    this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            return;
        }

        // permission has been granted - set the sound
        switch (requestCode) {
            case 1:
                setRingtoneFromItem(type, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtoneFromItem(type, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtoneFromItem(type, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request was served here, so the pending values are cleared.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    /**
     * Sets a ringtone, notification or alarm sound from the row at position through
     * SetRingtoneService. It needs mounted external storage, a playlist and a valid row; live
     * streams are refused, and the ringtone type also needs telephony. Each refusal shows a toast,
     * naming the sound type where the string takes one.
     */
    private void setRingtoneFromItem(int position, int kind) {
        String externalStorageState = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem trackItem =
                        playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (trackItem != null) {
                    boolean livePlaylist = trackItem.type.isLive();

                    if (livePlaylist) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(kind)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean telephone = hasTelephony();

                    if (!telephone && (kind == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(
                                this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent =
                            new Intent(
                                    this, SetRingtoneService.class);

                    // The service gets the item, the playlist folder and the RingtoneManager type;
                    // its result comes back as a RINGTONE_SET or ERROR local broadcast.
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", trackItem);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", kind);
                    startService(intent);

                } else {
                    Toast.makeText(
                            this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(kind)),
                    Toast.LENGTH_LONG).show();

        }
    }

    /**
     * selectedColor becomes the foreground, or the toolbar theme's text color when foreground is
     * -1; with -1 and no toolbar theme it keeps its previous value. unselectedColor starts equal
     * to it and, with a toolbar theme, becomes the theme's secondary text color derived from it.
     * Transport buttons, title and times take the selected color, shuffle and repeat the
     * unselected one until their update methods recolor them.
     */
    private void applyToolbarColors(int foreground) {
        if (foreground == -1) {
            int theme =
                    ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                Context context = ThemeUtils.getThemedContext(this, theme);
                selectedColor = ThemeUtils.getTextColor(context);
            }

        } else {
            selectedColor = foreground;
        }

        unselectedColor = selectedColor;

        int theme =
                ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, theme);
            unselectedColor =
                    ThemeUtils.getSecondaryTextColor(context, selectedColor);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);

        if (playIcon != null) {
            playIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(selectedColor);
        }

        TextView currentTime = (TextView)findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor(selectedColor);
        }

        ImageView prevIcon = (ImageView)findViewById(R.id.prev);

        if (prevIcon != null) {
            prevIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView)findViewById(R.id.next);

        if (nextIcon != null) {
            nextIcon.setColorFilter(selectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            repeatIcon.setColorFilter(unselectedColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(selectedColor);
        }
    }

    /**
     * Shows either the play or the pause button of the music controls.
     *
     * @param playing {@code true} to show the pause button, if the current playlist is playing.
     */
    private void updatePlayButtons(boolean playing) {
        // The pause button shows only while playing and while the service is on this playlist;
        // when both buttons exist, one is VISIBLE and the other GONE.
        boolean showPlaying =
                playing && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (showPlaying) {
                playButton.setVisibility(View.GONE);

            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (showPlaying) {
                pauseButton.setVisibility(View.VISIBLE);

            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Gets whether the current playlist is the one that is currently playing.
     *
     * @return {@code true} if the current playlist is the one the service is
     * playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrentPlaylist =
                ((audioService != null) &&
                        (playlist != null) &&
                        playlist.isSameAs(audioService.getPlaylist()));

        return playingCurrentPlaylist;
    }

    /**
     * Gets whether the device supports telephony.
     *
     * @return {@code true} if the device can make and receive telephone
     * calls.
     */
    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
        // none, which drops the ringtone menu entry and refuses ringtone setting.
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    // Fills the track info fields from the item and the stream metadata.
    private void fillTrackInfo(AudioItem trackItem, TrackMetadata result) {
        String shoutcastInfo;

        // TrackMetadata.empty() is compared by identity, so only the shared empty result counts as
        // having no metadata.
        if ((result != null) &&
                (result != TrackMetadata.empty())) {
            // With metadata, the song title follows the item title after two line separators, e.g.
            // Radio and song Tune give Radio, a blank line, then Tune; an empty song title leaves
            // the item title alone. The stream section lists online or offline (a non-zero status
            // reads as online), current and unique listeners, peak, maximum and bitrate, one per
            // line.
            String newLine = System.getProperty("line.separator");

            if (result.getSongTitle().length() > 0) {
                trackInfoTitle = trackItem.title + newLine + newLine + result.getSongTitle();

            } else {
                trackInfoTitle = trackItem.title;
            }

            shoutcastInfo = new StringBuilder()
                    .append(getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline))
                    .append(newLine)
                    .append(getString(
                            R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(newLine)
                    .append(getString(
                            R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(newLine)
                    .append(getString(
                            R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(newLine)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();

        } else {
            trackInfoTitle = trackItem.title;

            shoutcastInfo = "";
        }

        // Artist, album and year are set empty so dialog 2 hides those sections; the description
        // comes from the item.
        trackInfoShoutcast = shoutcastInfo;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * The task and pending track are cleared at once, so cancelling dialog 3 after this point does
     * nothing more, and the dialog swap is posted to mainHandler so it runs on the thread that
     * created the activity.
     */
    void onTrackInfoLoaded(final AudioItem trackItem, final TrackMetadata result) {
        trackInfoTask = null;
        pendingTrack = null;

        if (mainHandler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(trackItem, result);
                    // The scroll offset is reset so a new track's info opens at the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(trackItem.uri);
                }
            };

            mainHandler.post(runnable);
        }
    }

    /**
     * A single Toast is reused, so quick mode changes replace its text instead of stacking several
     * toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * True for any non-null URI other than lastBadHtml; a null URI is never new.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = ((html != null) &&
                !html.equals(lastBadHtml));

        return newHtml;
    }

    // Checks whether the cached copy of a file exists.
    private boolean isCachedFileFound(String path) {
        // Needs the bound cache service and a non-empty path; the file checked is the service's
        // local path for that URI.
        return (audioCacheService != null) &&
                (path != null) &&
                (path.length() > 0) &&
                new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * Saves the request code and row position, then explains and opens the system write-settings
     * screen for this package; the result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS. Declining or cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        // save the request parameters in case we need to ask for permission
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        String permissionRequest = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
                permissionRequest,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent =
                                        new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                            }

                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
    }

    // Copies the loaded playlist's position and state from the service's playlist, then hands it to the service.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if ((audioService != null) &&
                (loadedPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                // The index search runs only when the service playlist does not match the loaded
                // one but isSameAs it; one that is not even the same playlist makes the method
                // return without handing anything to the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) {
                        return;
                    }

                    int index = servicePlaylist.getCurrentIndex();

                    // The service's own index is kept when its item equals the service's current
                    // item; otherwise the current item is searched in the loaded playlist by item,
                    // then by URI. E.g. service index 3 holding another item while the current
                    // item sits at 5 in the loaded list gives 5; no current item gives -1, which
                    // leaves the index unchanged.
                    if ((index == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();

                        if (trackItem != null) {
                            index = loadedPlaylist.indexOf(trackItem);

                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(trackItem.uri);
                            }

                        } else {
                            index = -1;
                        }
                    }

                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }

                // The loaded playlist takes the service's playback state; when the service holds
                // no playlist at all, it is simply handed over below.
                loadedPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on each call, since onStop drops the cached one; without a
        // seek bar nothing is updated.
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null) {
            // With no service, or a service on another playlist, the controls show the idle state:
            // disabled seek bar, 0:00 times, no_track title, the play button and no blinking; the
            // rows are redrawn so no row shows as current.
            if ((audioService == null) ||
                    !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                startTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            seekBar.setEnabled(true);

            // Only a prepared player reports a duration. The title becomes the now-playing text
            // only when nothing or the no_track placeholder is shown, so status or error text
            // stays; a position or duration of -1 shows 0:00.
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());

                if ((trackTitleView == null) ||
                        (statusText == null) ||
                        statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getCurrentPosition();

                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));

                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration != -1) {
                    setTotalTime(TimeFormatter.format(duration));

                } else {
                    setTotalTime("0:00");
                }

                // Starts the once-a-second progressUpdater loop while playing.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }

            } else {
                seekBar.setProgress(0);
            }

            // A new listener is set on each refresh. Only user drags seek, and only while this
            // playlist is playing; the time label follows the drag either way.
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (fromUser) {
                                if (audioService != null) {
                                    boolean playingCurrentPlaylist = isPlayingCurrentPlaylist();

                                    if (playingCurrentPlaylist) {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public final void onStartTrackingTouch(SeekBar seekBar) {
                        }

                        @Override
                        public final void onStopTrackingTouch(SeekBar seekBar) {
                        }
                    }
            );

            boolean playing = audioService.isPlaying();
            updatePlayButtons(playing);
        }
    }

    // Stops the blinking of the current time and leaves it visible.
    void startTimeBlink() {
        // Does nothing until setCurrentTime has found the time view.
        if ((blinker != null) &&
                (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * If the menu is not built yet, refreshAnimating records the request and onCreateOptionsMenu
     * starts the animation later; otherwise the item's action view is expanded and the flag
     * cleared.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;

        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Collapsing needs the menu item; the deferred request is cleared either way.
     */
    private void stopRefreshAnimation() {
        boolean animating = (refreshMenuItem != null);

        if (animating) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        refreshAnimating = false;
    }

    /**
     * Audio lowercased plus _event gives audio_event.
     */
    private static String buildEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442182_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen is reachable is decided by the shared static checker under the
        // key material.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            // check the setting itself rather than the result code
            if (canWriteSettings()) {
                // The saved request resumes only while both values are still set, and
                // setAudioWithPermission then checks the storage permission.
                if (pendingRequestCode != -1 &&
                        pendingRequestType != -1) {
                    setAudioWithPermission(pendingRequestCode, pendingRequestType);
                }

            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Updates the music controls from the audio service broadcasts. Broadcasts are only
     * handled while the current playlist is the one the service is playing.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState constant name; valueOf throws for
                // anything else, including null.
                String stateString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    // Preparing shows pause with the new now-playing text and resets the position
                    // to 0:00; Stopped resets the position, shows play and blanks any real title;
                    // Playing redoes the full refresh; Paused shows play and starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        startTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");

                        updatePlayButtons(false);
                        startTimeBlink();

                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlaybackUi();

                        updatePlayButtons(true);
                        startTimeBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows and resyncs the cache states, so row states
                // follow playback.
                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();

            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only while the seek bar is held.
                if (seekBar != null) {
                    int position =
                            intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }

            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String titleText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track; non-empty text is blanked while the service is
                // stopped and a real title is shown, matching the Stopped branch.
                if ((titleText == null) ||
                        (titleText.length() == 0)) {
                    titleText = getString(R.string.no_track);

                } else {
                    if ((audioService != null) &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                        titleText = "";
                    }
                }

                setTrackTitle(titleText);

            } else if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves it.
                String message = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");

                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache service's item states in line with the playlist and the player,
     * then notifies the adapter if anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; the background loop reads the activity's playlist
         * and services through it.
         */
        Audio442182 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;

            if ((currentPlaylist != null) &&
                    (activity.audioCacheService != null)) {
                // Two paths: with the audio service, rows are also matched against its current
                // item to set PLAYING, STREAMING or PAUSED; without it, only the cached flag and
                // DOWNLOADED entries are reconciled.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist =
                            activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another playlist, AudioItem.empty() is used as the
                    // current item, so no row is treated as current.
                    AudioItem currentItem =
                            (playingCurrentPlaylist ?
                                    activity.audioService.getCurrentItem() : AudioItem.empty());

                    int itemCount = activity.playlist.size();

                    // The loop checks for cancellation between rows and stops early once
                    // cancelled.
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean isCurrentItem = trackItem.isSameAs(currentItem);

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(url);

                                // A pinned entry stays pinned only while caching is enabled and
                                // the cached file exists; otherwise it is unpinned. A downloaded,
                                // unpinned entry is pinned under the same condition and reset to
                                // NONE if it fails.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled &&
                                            activity.isCachedFileFound(url))) {
                                        activity.audioCacheService.setCached(
                                                url, false);
                                        cacheChanged = true;
                                    }

                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled &&
                                            activity.isCachedFileFound(url)) {
                                        activity.audioCacheService.setCached(
                                                url, true);

                                    } else {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.NONE);
                                    }

                                    cacheChanged = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto-download on, queued downloads are requested again. Playing
                                // or streaming marks on any item other than the service's current one
                                // are set to STOPPED.
                                if (autoDownload && (state == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isCacheable() &&
                                            !trackItem.type.isLive()) {
                                        // re-queue the download
                                        activity.audioCacheService.queueDownload(
                                                trackItem.uri);
                                    }

                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!playingCurrentPlaylist ||
                                                !isCurrentItem)) {
                                    activity.audioCacheService.setState(
                                            url, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }

                            // the current item reflects the player's state
                            if (playingCurrentPlaylist &&
                                    isCurrentItem) {
                                // Playing sets STREAMING or PLAYING depending on whether the
                                // service is streaming, paused sets PAUSED, and a stopped current
                                // item keeps its state.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.STREAMING);

                                    } else {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.PLAYING);
                                    }

                                    cacheChanged = true;

                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(
                                            url, CacheItem.CacheState.PAUSED);

                                    cacheChanged = true;
                                }
                            }
                        }
                    }

                } else {
                    // Without the audio service: a cached entry stays as it is while caching is
                    // enabled and its file exists, and is unpinned otherwise; a DOWNLOADED entry
                    // is pinned when caching is on and its file exists, else reset to NONE; other
                    // states are skipped. Each entry that gets past the skips marks the result as
                    // changed.
                    int itemCount = activity.playlist.size();

                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem != null) {
                            String url = trackItem.uri;

                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (cacheEnabled &&
                                            activity.isCachedFileFound(url)) {
                                        continue;
                                    }

                                    activity.audioCacheService.setCached(
                                            url, false);

                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (cacheEnabled &&
                                            activity.isCachedFileFound(url)) {
                                        activity.audioCacheService.setCached(
                                                url, true);

                                    } else {
                                        activity.audioCacheService.setState(
                                                url, CacheItem.CacheState.NONE);
                                    }
                                }

                                cacheChanged = true;
                            }
                        }
                    }
                }

            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean result goes to onPostExecute.
            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object arg) {
            Boolean cacheChanged = (Boolean)arg;

            // The adapter is notified only when something changed, the task was not cancelled and
            // the list view still exists.
            if (!isCancelled() &&
                    cacheChanged &&
                    (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Broadcast receiver for audio cache service notifications.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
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

    /**
     * Applies PlaylistManager results: a loaded or expanded playlist replaces this screen's one, a
     * missing saved playlist starts an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: afterwards the service gets the new
                // list only if it had none or was on this screen's old one, so playback of another
                // playlist is left alone.
                boolean updatePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist localPlaylist = Audio442182_PlaylistManager.getLoadedPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    // The modes come from the audio preferences, overriding whatever the saved
                    // file held.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // The loaded list, with any index taken over from the service, is written back
                    // to the saved file.
                    savePlaylistToService();

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    // Restores the blink for a paused service on this playlist, as
                    // onServiceConnected does.
                    if ((audioService != null) &&
                            isPlayingCurrentPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // There is no usable saved playlist, so the resources are expanded instead, which
                // also starts the refresh animation.
                expandPlaylist();

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case but without a save request or a playback refresh; the
                // refresh animation ends here.
                boolean updatePlaylist = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();
                Playlist localPlaylist = Audio442182_PlaylistManager.getLoadedPlaylist();

                if (localPlaylist != null) {
                    playlist = localPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (updatePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();

            } else if (!"com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "com.jalvomex.nadadering.mobilelegends.Audio442182.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra names a PlaylistStatus, and only ERROR_EXPANDING changes the
                // screen, by stopping the animation; a name that is not a PlaylistStatus makes
                // valueOf throw.
                String resultText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");

                if (resultText != null) {
                    PlaylistStatus result = PlaylistStatus.valueOf(resultText);

                    switch (result) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Key of the repeat mode name in the audio preferences.
     */
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Key of the shuffle mode name in the audio preferences.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Request code for the write-settings screen, kept apart from the permission request codes 1
     * to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

}
