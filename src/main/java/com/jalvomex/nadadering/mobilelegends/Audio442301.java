/*
 * Shows a list of audio tracks with a player bar (play, pause, previous, next, a seek bar, shuffle
 * and repeat indicators) and drives playback by binding to AudioService and sending it intents,
 * while AudioCacheService keeps a download and cache state for each track. The playlist is built
 * straight from resource arrays, or, when those arrays need expanding, it is requested from
 * Audio442301_PlaylistManager with LOAD, EXPAND and SAVE intents whose results come back as local
 * broadcasts. The two service connections, three receivers registered in onStart and dropped in
 * onStop, and a background CacheSyncTask keep the rows, buttons and mode indicators in step with
 * what the service is doing. Shuffle and repeat choices persist as enum names in shared
 * preferences and are copied onto whichever playlist the activity or the service holds.
 * Long-pressing a row offers track info dialogs, ringtone, notification or alarm sounds behind
 * permission prompts, sharing, and cache actions.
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
 * The activity is its own click listener for the player buttons and, passed as `this` three times
 * to PlaylistAdapter in refreshList, its own row click and context menu listener.
 */
public class Audio442301 extends AndromoActivity
    implements View.OnClickListener,
               PlaylistAdapter.ItemClickListener,
               PlaylistAdapter.ContextMenuListener
{
    private static boolean defaultFlag = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it this activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static final String TAG = "Audio442301";
    /**
     * Starting value of both accentColor and tintColor; applyThemeColors replaces them during
     * onCreate and again when onToolbarSwatchReady supplies a text color.
     */
    private static final int ACCENT_COLOR = 0xDFFFFFFF;

    /**
     * Ids for the managed dialogs: showDialog and removeDialog take them, and onCreateDialog and
     * onPrepareDialog switch on them to build or fill the right dialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GET_TRACK_INFO_DIALOG = 3;

    /**
     * Each code doubles as the permission request code and as the choice of sound type:
     * applyRingtoneOrSound and onRequestPermissionsResult map 1, 2 and 3 to the ringtone,
     * notification and alarm types of RingtoneManager.
     */
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request only for this code.
     */
    private static final int REQUEST_WRITE_SETTINGS_ACTIVITY = 50;

    // context menu groups
    private static final int MENU_GROUP_RINGTONE = 1;
    /**
     * Each context menu item carries the playlist position as its item id and the action as its
     * group id, so onContextItemSelected reads the row from getItemId and chooses the action from
     * getGroupId.
     */
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARABLE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    /**
     * Groups 11 to 19 are handled in the nested switch under the default case of
     * onContextItemSelected, not in its outer switch.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_PLAY_NOW = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESTART = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    /**
     * These keys store enum names. Renaming a RepeatMode or ShuffleMode constant makes previously
     * stored values fail in valueOf.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Holds the ShuffleMode name; the stored default when absent is SEQUENTIAL.
     */
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing; it is saved in
     * the instance state and compared with the no_track string to decide whether the title may be
     * overwritten.
     */
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared only in onDestroy, so it can still be
     * non-null after the connection drops; callers check it for null because it stays null until
     * the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started CacheSyncTask; onStop cancels it so the background loop stops
     * reading the playlist after the screen leaves view.
     */
    private CacheSyncTask cacheTask;
    /**
     * Root of the inflated track info layout, created in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text, saved across recreation and reset to 0 each time new
     * info is shown.
     */
    int trackInfoScrollY;
    /**
     * These six strings are what the track info dialog shows; fillTrackInfo sets them and the
     * instance state carries them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; non-null means the progress dialog is up, and it is saved
     * as a parcelable so a recreated screen treats the fetch as still in flight.
     */
    AudioItem getingTrackInfo;
    /**
     * Running fetch task for the track info; cancelling the progress dialog and onDestroy both
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URL that isNewBadHtml compares against: a live item whose uri equals it skips the metadata
     * fetch and is shown with empty metadata; volatile so a write on one thread is seen by reads
     * on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track arrays need Audio442301_PlaylistManager to build the list; it gates
     * loading, saving and the refresh path in onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first moment both playlist and service exist plays track 0; onCreate resets it
     * to false each time.
     */
    private boolean autoPlayPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean returningFromConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, null until the options menu is built or when needRefreshAction is
     * false; the spinner methods expand or collapse its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show it
     * once refreshItem is known; it survives recreation through the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding pendingCacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until the first onCreate asks ColorUtils for it; share actions use the label it points to
     * when no track can be named.
     */
    int labelResId = -1;
    /**
     * These two hold the request code and the row position across the asynchronous permission and
     * settings prompts; -1 in either means nothing is pending.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;
    /**
     * Refreshed from PodcastPreferences at every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast is reused so rapid mode toggles replace the text instead of queuing several
     * toasts.
     */
    private Toast toast = null;
    private int accentColor = ACCENT_COLOR;
    private int tintColor = ACCENT_COLOR;
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the blinker applies on its next tick; it flips after each tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created while the activity is constructed, so it posts to the main thread; fetch callbacks
     * use it to touch dialogs from there.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation, or -1 if no display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; whichever of
     * playbackConnection or refreshList first sees both a playlist and a service consumes it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Reconciles the activity's playlist with the service's on every bind: if the service already
     * holds an equivalent non-empty list, the activity adopts the service's instance so both share
     * one index and state; otherwise the activity's list is handed to the service.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The code below still checks audioService for null before every use, so a binder that
            // yields no service leaves the screen in its idle state.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist swap, so isPlayingPlaylist still compares the activity's
            // own list with the service's.
            updatePlaybackUi();
            // A paused service on this screen's list is shown by blinking the current time view.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startTimeBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0)
                {
                    // Taking the service's instance keeps its current index and playback state;
                    // the adapter is pointed at the same object so rows reflect them.
                    if (playlist.isSameAs(serviceList))
                    {
                        playlist = serviceList;
                        // The startIndex 0 and setAutoPlay(false) pair follows every hand-over or
                        // adoption so the service does not start playing on its own.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // make sure the adapter was refreshed with this revised playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(serviceList);
                    }
                }
                else
                {
                    // The service has no list or an empty one, so it gets the activity's list
                    // without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // Example: launched with AutoPlayTrack 3 while the service is stopped, track 3
                // plays; if the service is paused on this same list, nothing is interrupted, but
                // the extra is still cleared so it cannot fire later.
                if (autoPlayTrack >= 0)
                {
                    // As in the list refresh, auto-play never interrupts this list's playback.
                    boolean matched = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !matched))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Indicators read the stored modes, which by now may also be on the adopted service
            // playlist.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * The cache service is bound alongside the playback service in onStart; its connection starts
     * a cache sync as soon as the service is usable.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // useCache runs first so the screen-specific file "Audio442301_cache.dat" is merged
            // into the shared "audio_cache.dat" store rather than replacing it.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache(TAG + "_cache.dat");
            // If the playlist has not been built yet, the task finds playlist null and changes
            // nothing.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            pendingCacheTask = null;
        }
    };

    // toggles the visibility of the current time view
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                // titleBlinkVisible starts false, so the first tick hides the view, flips the flag
                // to true, and the next tick shows it again.
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Runnable that will be used to update the progress bar
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null && seekBar != null)
            {
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position; the progress bar clamps -1 to 0, and the
                // time text falls back to "0:00".
                if (position != -1)
                {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying())
                {
                    // keep posting progress events to update the progressbar
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Returns "audio_event", built by lowercasing "Audio".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Positions and durations from the service are in milliseconds; TimeFormatter turns them into
     * the text shown in the time views.
     */
    private static String formatTime(int millisecs)
    {
        return TimeFormatter.format(millisecs);
    }

    /**
     * Fixed answers to base class hooks: no custom window color, toolbar shown, not a detail
     * screen, and "Audio" plus the activity title for analytics.
     */
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean isDetailActivity() { return false; }
    @Override protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio442301_activity_title); }
    @Override protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Class names of possible parent screens come from the activity_000_classes string array.
     */
    @Override public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Supplies the audio_main layout for the base class to use.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Order matters here: the player controls are inflated and wired before the list is set up,
     * the saved state is restored before the playlist source is chosen, and theme colors are
     * applied last so they reach the inflated controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442301_activity_title);

        // The stub is replaced by the music_controls layout; with NO_ID the inflated root keeps
        // the id from its own layout instead of taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other controls only need their listener.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        // The list's own size does not depend on its content, which lets RecyclerView skip
        // relayout when rows change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; the -1 guard keeps a value set earlier.
        if (labelResId == -1)
            labelResId = ColorUtils.getLabelResId(this);

        // The local flag shadows the field: the field gets the saved dialog state, while the local
        // one is also true when a restored fetch was in flight, and both feed the load-age choice
        // below.
        boolean showingTrackInfo;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            // Keys here must match the ones written in onSaveInstanceState, including
            // "LastBad7Html" as spelled.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            getingTrackInfo = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (getingTrackInfo != null) showingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the last title text, such as an error message, before the service
            // reconnects.
            if (statusText != null)
                setTitleText(statusText);

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        // A recreated activity has already had its auto-play track.
        if (intent != null && savedInstanceState == null)
        {
            // -1 when the extra is absent, so no track auto-plays.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // When the manager is idle the screen picks the source itself; otherwise a load or
        // expansion is already under way and its broadcast will deliver the list.
        if (!Audio442301_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Playlist Manager is *not* sending async broadcasts that will update the playlist.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio442301_track_types,
                    R.array.Audio442301_track_files
            );
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Example: with no track info dialog showing or pending, the load accepts a saved
                // playlist up to one day old. The local flag is also
                // true when a fetch was in flight (getingTrackInfo restored), and then 0 is
                // passed.
                long maxAgeMillisecs = (!this.showingTrackInfo && !showingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L;
                // Sends LOAD; the answer comes as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
                // which makes the receiver expand the list from resources.
                loadPlaylist(maxAgeMillisecs);
            }
            else
            {
                // playlist is simple/final; won't need PlaylistManager to build it.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // path is set on the first builder before fromResources; the remaining fields are
                // set on the builder that fromResources returns.
                builder.path = "Audio442301/playlist_867437_245788_442301";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(
                        this,
                        R.array.Audio442301_track_files,
                        R.array.Audio442301_track_titles,
                        R.array.Audio442301_track_descriptions,
                        R.array.Audio442301_track_types
                );
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Modes come from the stored preferences so a freshly built list keeps the user's
                // shuffle and repeat choice.
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                // Attaches the adapter, starts a cache sync, restores the scroll position and may
                // auto-play.
                refreshList();
            }
        }
        else
        {
            // On a fresh launch the flags are computed from the resources; on recreation they
            // already came back from the bundle.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio442301_track_types,
                        R.array.Audio442301_track_files
                );
            }

            // Only an expansion shows the spinner; a plain load does not.
            if (Audio442301_PlaylistManager.isExpanding(this))
            {
                // the manager has not replied yet; show progress
                showRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load the main content ad into the layout
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get starting display rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the text color from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Marks a configuration-change restart; onPause clears the flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // the activity is about to be destroyed to accommodate a configuration change.
        returningFromConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds both services once per start cycle, registers each of the three receivers only if it
     * is not already registered, then refreshes the player bar.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // Get preference for player type
        streamType = PodcastPreferences.getPlayerType(this);

        // bind to audio service
        if (!serviceBound && !serviceStarting)
        {
            // serviceStarting stops a second onStart or playTrack from binding again before the
            // connection callback arrives.
            serviceStarting = true;

            // The START action and a player type of 0 go with the bind; BIND_AUTO_CREATE creates
            // the service if it is not running.
            Intent startIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound in the same guarded block, so both bindings are made and
            // released together.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are null-checked so a second onStart without an onStop does not register a
        // second copy.
        if (audioServiceReceiver == null)
        {
            // LocalBroadcastManager delivers these only within this process; the category matches
            // the one the broadcasts are expected to carry.
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Before the connection arrives audioService is usually still null, so this first call
        // shows the idle "no track" state.
        updatePlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list scroll position and player state each time the screen loses focus.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePreferences();

        returningFromConfig = false;
    }

    /**
     * Releases everything onStart acquired and saves an expandable playlist first, unless the
     * manager is already saving or expanding, since expansions are sent with SAVE_AFTER_EXPANDING.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio442301_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags are reset so the next onStart binds again.
        if (serviceBound)
        {
            unbindService(playbackConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        // Each receiver field is nulled after unregistering so onStart registers a fresh one.
        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views forces fresh lookups later, and a null seekBar also ends the
        // progressUpdater loop at its next run.
        titleView = null;
        seekBar = null;

        hideRefreshSpinner();
        // The playback connection starts the blink again when playback is still paused.
        stopTimeBlink();
    }

    /**
     * For expandable lists the manager's status decides the path: EXPANDED starts a new expansion,
     * SAVED reloads the saved file with the one-day limit, and any other status changes nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Refreshes the ad before the playlist work.
            AdHelper.refresh();

            PlaylistStatus status = Audio442301_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // A saved playlist is reloaded with the same one-day limit used in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Hands the manager an empty playlist carrying this screen's path, source, modes and owner,
     * then asks it to fill that list from the four resource arrays, save it to the shared file and
     * broadcast PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442301_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio442301/playlist_867437_245788_442301";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The manager's current playlist is set before the intent goes out, so it is in place when
        // EXPAND is handled.
        Audio442301_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442301_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442301_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442301_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442301_track_types);

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442301_playlist.json");
        // Because the expansion saves itself, onStop skips its own save while the manager is
        // expanding.
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * LOAD, EXPAND and SAVE all name "Audio442301_playlist.json", so they share one file;
     * maxAgeMillisecs is handed to the manager unchanged, and onCreate passes 0 when a track info
     * dialog is showing or pending.
     */
    private void loadPlaylist(long maxAgeMillisecs)
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.action.LOAD", null, this, Audio442301_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442301_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync()
    {
        // The task holds the activity in a field and reads its playlist and services from a
        // background thread; onStop cancels the task kept here.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Called whenever the playlist instance changes; it attaches or updates the adapter, resyncs
     * cache states, restores the scroll position and consumes any pending auto-play.
     */
    private void refreshList()
    {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null)
        {
            // The activity is passed as the adapter's click, item click and context menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio442301));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // getPreferences is this activity's private file and holds the scroll position and player
        // state; the modes live in the named file returned by getPrefs.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            // listIndex is the first fully visible row saved by savePreferences, 0 if never saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // Auto-play waits until both the playlist and the service exist; otherwise
        // playbackConnection consumes it.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean matched = playlist.isSameAs(audioService.getPlaylist());
                // Example: if the service is playing any list, nothing happens; if it is paused on
                // this same list, nothing happens; if it is paused on another list or stopped, the
                // requested track plays.
                if (audioService.isStopped() || (audioService.isPaused() && !matched))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // Returning here leaves autoPlayPending unchanged, skipping the reset at the end.
                if (!autoPlayPending)
                    return;

                boolean matched = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !matched))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * A named file, so the stored modes are read by name rather than belonging to one activity's
     * private preferences.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    /**
     * valueOf either returns a constant or throws, so repeatMode stays null only when getPrefs
     * returns null; then the playlist's mode, then the service's, then OFF are used in that order.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same rules as getRepeatMode, with SEQUENTIAL as the default. Renaming a ShuffleMode
     * constant makes earlier stored values throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode playlistMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String value = prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            playlistMode = Playlist.ShuffleMode.valueOf(value);
        }

        if (playlistMode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * statusText is set even when the view is missing, so onSaveInstanceState can carry the text.
     */
    private void setTitleText(String title)
    {
        statusText = title;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * The view is looked up once and cached, then reused by the progress loop and the seek
     * listener.
     */
    private void setCurrentTimeText(String time)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(time);
        }
    }

    /**
     * Looked up lazily like the current-time view, so it works whether or not the control stub
     * inflated.
     */
    private void setTotalTimeText(String time)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
        {
            totalTimeView.setText(time);
        }
    }

    /**
     * Moves the playlist's current index even without a service; only when the adapter has an item
     * at that index and the service is known does it hand the list over and send a play intent for
     * that index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            // The service is given this screen's list each time, so tapping a row replaces
            // whatever list it was playing.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // The action string and target class come from the service instance, so the intent
            // reaches the same service.
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);

            startService(playIntent);

            // Clearing titleView makes updatePlaybackUi take its titleView == null branch and show
            // the new now-playing text.
            titleView = null;

            // The service object can outlive its connection; binding again here lets the
            // connection callback refresh the UI instead of the line below.
            if (!serviceBound) {
                serviceStarting = true;

                // the connection callback updates the playback UI
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Two paths: when the service plays this screen's list the bar is enabled, filled from the
     * service and wired to seek; otherwise everything resets to the idle "no track" state and the
     * rows are redrawn.
     */
    private void updatePlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's range is the duration in milliseconds, so progress values are
                    // positions in the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing more specific is shown, so an error
                    // message set earlier stays until something clears it.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTitleText(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    // A duration of -1 means unknown and shows as "0:00".
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // keep posting progress events to update the progressbar
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
                    {
                        // Only drags by the user seek, and only while this list is the one
                        // playing; the time text follows the drag either way.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(formatTime(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar bar) { }
                    @Override public final void onStopTrackingTouch(SeekBar bar) { }

                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // The service is absent or playing another list, so the controls reset.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");

            setTitleText(getString(R.string.no_track));
            stopTimeBlink();

            // Rows are redrawn so any per-row playing state is cleared.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * The flag is ANDed with isPlayingPlaylist, so when another list is playing the Play button
     * shows; exactly one of the two buttons is visible after each call when both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = (isPlaying && isPlayingPlaylist());
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private void startTimeBlink()
    {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    /**
     * Stops only when the time view is known and leaves it visible, so stopping on the hidden
     * phase of a blink does not leave the time hidden.
     */
    void stopTimeBlink()
    {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * Both indicators read the stored modes, not the playlist's fields.
     */
    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION are ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            Intent intent;

            int id = view.getId();
            // Play hands the service this screen's list and plays its current index, or index 0
            // when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", currentIndex);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {

                // When this list is the one playing, the service moves to the previous track;
                // otherwise only the local current index moves and the rows are redrawn.
                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {

                if (isPlayingPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {

                    if (playlist != null)
                    {
                        // Advancing locally is marked MANUAL, as a user action.
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between SEQUENTIAL and SHUFFLE; any other mode goes to SEQUENTIAL.
                Playlist.ShuffleMode oldPlaylistMode = getShuffleMode();
                if (oldPlaylistMode == Playlist.ShuffleMode.SEQUENTIAL)
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }

            else if (id == R.id.indicator_repeat) {

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                switch (currentRepeatMode)
                {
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

    /**
     * From API level 23, changing system sounds needs the write-settings grant that
     * Settings.System.canWrite reports; older versions need no grant.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Moves the service onto newList while keeping its place: if the service's list is equivalent
     * but not matching, the current track is found in newList by the old index, then by item, then
     * by uri; the service's playback state is copied across either way.
     */
    private void syncServicePlaylist(Playlist newList)
    {
        if (audioService != null && newList != null)
        {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null)
            {
                Playlist.prepare();
                if (!oldList.matches(playlist))
                {
                    // A different list is left alone: the method returns before setPlaylist, so
                    // the service keeps playing its own list.
                    if (!oldList.isSameAs(newList))
                        return;

                    int index = oldList.getCurrentIndex();
                    // Example: the old list's current index is 4 and its item is the service's
                    // current item, so 4 is reused; if that item has moved, indexOf or indexOfUri
                    // finds its new index, and -1 leaves newList's index unchanged.
                    if (index == -1 || !AudioItem.areSame(oldList.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            index = newList.indexOf(currentItem);
                            if (index == -1)
                            {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        }
                        else index = -1;
                    }

                    if (newList.isValidIndex(index))
                        newList.setCurrentIndex(index);
                }

                // pick up the state of the old playlist
                newList.playerState = audioService.getState();
            }
            // When the service had no list, newList is handed over without an index or state
            // copied.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Recognises the ringtone success and error broadcasts but changes nothing on screen for
     * either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to update
            }
            else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to update
            }
        }
    }

    /**
     * Applies the manager's results: a loaded or expanded list replaces the current one,
     * not-loaded triggers an expansion, and errors only stop the spinner for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Must run before playlist is replaced: true when the service has no list or is
                // playing the old one, so the new list can take its place.
                boolean playingList = (audioService != null && (
                                       audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSameAs(playlist))
                );

                // Modes are read before the swap so the new list keeps the user's choice rather
                // than whatever it was saved with.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldPlaylistMode = getShuffleMode();

                Playlist newPlaylist = Audio442301_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back through the manager's SAVE action.
                    savePlaylist();

                    if (playingList)  // compares service playlist against OLD playlist
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startTimeBlink();
                    }
                }
                return;
            }

            // With nothing loaded, the list is rebuilt by expansion, which saves itself when done.
            if ("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                expandPlaylist();
                return;
            }

            // Same swap as for a load, but without saving, since the expansion already saved, and
            // with the spinner hidden afterwards.
            if ("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean playingList = (audioService != null && (
                                       audioService.getPlaylist() == null ||
                                       audioService.getPlaylist().isSameAs(playlist))
                );

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldPlaylistMode = getShuffleMode();

                Playlist newPlaylist = Audio442301_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;

                    syncServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();

                    if (playingList)  // compares service playlist against OLD playlist
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshSpinner();
                return;
            }

            // Only the ERROR action passes this test; PLAYLIST_SAVED reaches here and changes
            // nothing.
            if (!"com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusMessage != null)
                {
                    // The status extra holds a PlaylistStatus name, and only ERROR_EXPANDING has a
                    // visible effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusMessage);
                    switch (status)
                    {
                    case ERROR_SAVING:
                    case ERROR_LOADING:
                        break;

                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * The list travels through the manager's static current playlist, which must be set before the
     * SAVE intent is handled.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442301.PlaylistManager.action.SAVE", null, this, Audio442301_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442301_playlist.json");
        Audio442301_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, saved as 0;
     * commit writes synchronously before the screen goes away.
     */
    private void savePreferences()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // Player state and current index are stored next to the scroll position in
                        // the same file.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Keys mirror those read in onCreate; the scroll offset is taken from the live dialog view
     * when the info dialog is up.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (getingTrackInfo != null)
            outState.putParcelable("GettingTrackInfo", getingTrackInfo);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Without a showing dialog the previously stored trackInfoScrollY is not written, and
        // onCreate then restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * With the menu item present its action view is expanded; otherwise the request is remembered
     * until onCreateOptionsMenu runs.
     */
    private void showRefreshSpinner()
    {
        boolean pending;
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void hideRefreshSpinner()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenActionReady = false;
    }

    /**
     * -1 means no background color was supplied, so only the text colors are reapplied.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if (backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            // The controls get the toolbar's background color when the layout has a music_controls
            // view.
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * The accent color is the text color, taken from the toolbar theme when -1 is passed, and the
     * tint is the theme's secondary text color derived from it; play, pause, previous, next, the
     * title and both times use the accent, and shuffle and repeat use the tint.
     */
    private void applyThemeColors(int textColor)
    {
        if (textColor == -1) {
            int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
                accentColor = textColor;
            }
        }
        else {
            accentColor = textColor;
        }

        // Example: with no toolbar_theme attribute (resource 0) and -1 passed, accentColor keeps
        // its previous value and the tint equals it.
        tintColor = accentColor;

        int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, res), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView trackView = (TextView) findViewById(R.id.track_title);
        if (trackView != null)
            trackView.setTextColor(accentColor);
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(accentColor);
        ImageView rewindIcon = (ImageView) findViewById(R.id.prev);
        if (rewindIcon != null)
            rewindIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView forwardIcon = (ImageView) findViewById(R.id.next);
        if (forwardIcon != null)
            forwardIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(accentColor);
    }

    /**
     * Empty and without calling super, so any base-class handling of this hint is skipped.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Reloads the content ad into the same layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Applies the mode to the service, the playlist, the indicator and the stored preference in
     * one place; callers from the options menu pass null and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * OFF shows the plain repeat icon in the tint, ONE_TRACK the repeat-one icon in the accent,
     * ALL_TRACKS the plain repeat icon in the accent, and any other mode the plain icon in the
     * tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            int color;
            switch (repeatMode)
            {
            case OFF:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = tintColor;
                break;

            case ONE_TRACK:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = accentColor;
                break;

            case ALL_TRACKS:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                color = accentColor;
                break;

            default:
                repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The shuffle mode goes to both the activity's list and the service's, the preference and the
     * indicator.
     */
    private void setPlaylistMode(Playlist.ShuffleMode playlistMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = playlistMode;
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null)
        {
            serviceList.shuffleMode = playlistMode;
            // The service's list is shuffled only when its order differs from the local list, so
            // when both fields point to the same instance, as after playbackConnection adopts the
            // service list, it is not shuffled a second time.
            if (playlistMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !serviceList.hasSameOrder(playlist) : true)) {
                serviceList.shuffle();
            }
        }

        updateShuffleIndicator(playlistMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PLAYLIST_MODE_KEY, playlistMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the tint; SHUFFLE keeps the current drawable and only
     * recolors it with the accent.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode)
    {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            int color;
            switch (playlistMode)
            {
            case SEQUENTIAL:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;

            case SHUFFLE:
                color = accentColor;
                break;

            default:
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            shuffleIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * A missing TelephonyManager is counted as having phone support.
     */
    private boolean hasPhoneTelephony()
    {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Stores the request and position, then checks the external storage permission: if granted the
     * sound is applied at once, otherwise the request goes out with or without a rationale dialog
     * and onRequestPermissionsResult finishes the job.
     */
    private void applyRingtoneOrSound(int request, int position)
    {
        permissionRequestCode = request;
        permissionRequestType = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The dialog reads permissionRequestCode at click time, which
                                // still holds the request stored above.
                                ActivityCompat.requestPermissions(Audio442301.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestType = -1;
                                break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {

                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                        }

                    }
                );
                return;
            }

            // The fields stay set so onRequestPermissionsResult can find the row position.
            ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, request);
            return;
        }

        // Each request code picks a RingtoneManager type; the fields are cleared after applying.
        switch (request)
        {
        case REQUEST_RINGTONE_PERMISSIONS:
            setRingtone(position, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQUEST_NOTIFICATION_PERMISSIONS:
            setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQUEST_ALARM_PERMISSIONS:
            setRingtone(position, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create().show();
    }

    /**
     * Asks first, then opens the system screen that grants write-settings access to this package;
     * the answer arrives in onActivityResult with REQUEST_WRITE_SETTINGS_ACTIVITY.
     */
    private void requestWriteSettings(int request, int position)
    {
        permissionRequestCode = request;
        permissionRequestType = position;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS_ACTIVITY);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestType = -1;
                        break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {

                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }

            }
        );
    }

    /**
     * If access was granted, the stored request resumes through applyRingtoneOrSound, which then
     * checks the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS_ACTIVITY)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && permissionRequestType != -1)
                {
                    applyRingtoneOrSound(permissionRequestCode, permissionRequestType);
                }
            }
            else
            {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Only the first grant result is checked; a denial shows nothing, and the pending fields are
     * cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_RINGTONE_PERMISSIONS:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
            break;

        case REQUEST_NOTIFICATION_PERMISSIONS:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case REQUEST_ALARM_PERMISSIONS:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the position is valid, the item
     * is not live, and, for ringtones only, that the device has telephony; then SetRingtoneService
     * gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }

            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item == null)
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            if (item.type.isLive())
            {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                return;
            }

            if (!hasPhoneTelephony() && type == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);

            startService(intent);
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types used here to display names and throws
     * IllegalArgumentException for any other type.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Empty or null messages show nothing; otherwise the shared toast's text is replaced and
     * shown.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" from the parts that are non-empty, for example "Song
     * (Band, Live)" when the year is missing, then appends a space and the uri for web items; with
     * no title only the uri is used, and the result is wrapped in the listening_to string.
     */
    private String describeItem(AudioItem item)
    {
        String itemName = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details += artist;
                        if (hasAlbum)
                        {
                            details += ", " + album;
                        }
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        details += album;
                        if (hasYear)
                        {
                            details += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        details += year;
                    }
                    title = details + ")";
                }

                // title is non-empty in this branch, so a space always separates it from the uri.
                itemName = item.hasWebUri() ? ((title.length() > 0) ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    itemName = item.uri;
            }
        }

        // An empty item name is still formatted through listening_to.
        return getString(R.string.listening_to, itemName);
    }

    /**
     * Share is kept as an always-visible action with its icon, or removed; the refresh item is
     * kept only for expandable playlists and replays a spinner request that came before the menu
     * existed.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareActionItem != null) {
                    shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady)
            {
                showRefreshSpinner();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, or starts the fetch
     * that the progress dialog waits on.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == TRACK_INFO_DIALOG)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    // An empty or missing title shows the track_has_no_title string.
                    String title = (trackInfoTitle == null || trackInfoTitle.length() == 0) ? getString(R.string.track_has_no_title) : trackInfoTitle;
                    titleTextView.setText(title);
                }

                View headingView;
                View dividerView;
                TextView valueView;

                // Each optional section hides its heading, divider line and value together when
                // its text is empty, so no bare headings remain.
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                dividerView = trackInfoView.findViewById(R.id.artist_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (valueView != null) { valueView.setText(trackInfoArtist); valueView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                dividerView = trackInfoView.findViewById(R.id.album_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (valueView != null) { valueView.setText(trackInfoAlbum); valueView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                dividerView = trackInfoView.findViewById(R.id.year_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (valueView != null) { valueView.setText(trackInfoYear); valueView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                dividerView = trackInfoView.findViewById(R.id.shoutcast_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (valueView != null) { valueView.setText(trackInfoShoutcast); valueView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                dividerView = trackInfoView.findViewById(R.id.description_line);
                valueView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headingView != null) headingView.setVisibility(View.VISIBLE);
                    if (dividerView != null) dividerView.setVisibility(View.VISIBLE);
                    if (valueView != null)
                    {
                        valueView.setText(trackInfoDescription);
                        valueView.setVisibility(View.VISIBLE);

                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null)
                        {
                            // Posted so the scroll runs after the new text is laid out; scrolling
                            // at once could be limited by the old content height.
                            scroll.post(new Runnable() {
                                @Override
                                public final void run()
                                {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headingView != null) headingView.setVisibility(View.GONE);
                    if (dividerView != null) dividerView.setVisibility(View.GONE);
                    if (valueView != null) valueView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == GET_TRACK_INFO_DIALOG)
        {
            // Live items go to MetadataFetchTask unless their uri equals lastBadHtml, assets to
            // AssetInfoTask, and everything else to StreamInfoTask; each result arrives through a
            // listener that ends in showTrackInfo.
            final AudioItem item = getingTrackInfo;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    if (isNewBadHtml(item.uri))
                    {
                        getingTrackInfo = item;

                        MetadataFetchTask task = new MetadataFetchTask(new Audio442301$16(this, item));
                        trackInfoTask = task;
                        task.execute(new String[]{ item.uri });
                        return;
                    }

                    // A live item whose uri was already marked bad, or is null, shows its info
                    // with empty metadata and no fetch.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                getingTrackInfo = item;

                Audio442301$17 listener = new Audio442301$17(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask loader = new AssetInfoTask(listener);
                    trackInfoTask = loader;
                    try
                    {
                        String filename = item.uri;
                        // A screen recreated before its playlist has loaded has no folder yet.
                        String folder = playlist != null ? playlist.folder : null;
                        // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null or
                        // empty folder opens "a.mp3".
                        String path = (folder != null && !"".equals(folder)) ? folder + "/" + filename : filename;

                        loader.execute(new AssetFileDescriptor[]{ getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();

                        // Both fields are cleared so a saved state does not resume a failed fetch;
                        // the posted runnable handles the dialog on the main thread.
                        trackInfoTask = null;
                        getingTrackInfo = null;

                        if (handler != null)
                        {
                            handler.post(new Audio442301$18(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{ item.uri });
                return;
            }

            // No item to fetch, so the progress dialog is removed with the error toast.
            if (handler != null)
            {
                handler.post(new Audio442301$19(this));
            }
        }
    }

    /**
     * True for a non-null url that differs from lastBadHtml; a null url gives false.
     */
    private boolean isNewBadHtml(String url)
    {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Compared by identity. Only null or the shared TrackMetadata.empty() instance counts as empty.
     */
    private static boolean isEmptyMetadata(TrackMetadata metadata)
    {
        return metadata == null || metadata == TrackMetadata.empty();
    }

    /**
     * With real metadata the title becomes the item title, two line separators and the song title
     * when one exists, and the shoutcast text lists status, current and unique listeners, peak,
     * maximum and bitrate on separate lines; artist, album and year are always cleared so those
     * sections hide.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;
        if (!isEmptyMetadata(metadata))
        {
            String newline = System.getProperty("line.separator");
            // An empty song title leaves just the item title.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newline + newline + metadata.getSongTitle() : item.title;

            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(newline)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(newline)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(newline)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The task fields are cleared at once; the dialog swap is posted to the main-thread handler,
     * where the progress dialog is removed, the fields are filled, the scroll is reset and the
     * info dialog is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        getingTrackInfo = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run()
                {
                    removeDialog(GET_TRACK_INFO_DIALOG);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Creates each managed dialog once; later showDialog calls reuse it until removeDialog
     * discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case TRACK_INFO_DIALOG:
            // The inflated view is kept in a field because onPrepareDialog and onSaveInstanceState
            // read from it later.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

        case GET_TRACK_INFO_DIALOG:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);

                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // fresh one and the late result cannot reopen anything.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            getingTrackInfo = null;

                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });

                return dialog;
            }

        default:
            return super.onCreateDialog(id);
        }
    }

    /**
     * The fetch task is cancelled and references dropped before super so no callback runs against
     * a destroyed screen.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        getingTrackInfo = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null)
        {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null)
            {
                MenuItem playlistOptionItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (playlistOptionItem != null)
                    playlistOptionItem.setChecked(true);
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null)
        {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();

                int id = R.id.repeat_mode_off;
                // OFF and any unlisted mode keep repeat_mode_off checked.
                switch (repeatMode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem repeatOptionItem = subMenu.findItem(id);
                if (repeatOptionItem != null)
                    repeatOptionItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * done true consumes the item; false passes it on to the base class, which the shuffle entries
     * do even after applying their mode.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done;

        Intent intent;

        switch (item.getItemId()) {

        case R.id.goto_current_track:
            // Scrolls to the playing track only when the service is on this list and not stopped;
            // otherwise a toast says there is none.
            if (isPlayingPlaylist() && !audioService.isStopped()) {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
                done = true;
                break;
            }
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            done = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before the expansion so the rebuilt list opens at the
            // same row.
            savePreferences();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            done = true;
            break;

        // The repeat entries need a playlist; without one they are passed to the base class.
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                done = true;
                break;
            }
            done = false;
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                done = true;
                break;
            }
            done = false;
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                done = true;
                break;
            }
            done = false;
            break;

        case R.id.share:
            {
                String itemName = "";
                // When the service has a prepared track, the share text is its now-playing text,
                // plus the uri for web items; otherwise the playlist's current item is described.
                if (audioService != null && audioService.isPrepared())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        itemName = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri())
                    {
                        if (itemName.length() > 0)
                            itemName = itemName + " ";
                        itemName = itemName + currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    itemName = describeItem(playlist.getCurrentItem());
                }

                // With nothing to name, the share text falls back to the app label.
                String text = (itemName.length() == 0) ? getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId)) : itemName;

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }
            done = true;
            break;

        case R.id.shuffle_mode_off:
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            done = false;
            break;

        case R.id.shuffle_mode_on:
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
            done = false;
            break;

        case R.id.stop:
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            done = true;
            break;

        default:
            done = false;
            break;
        }

        return done ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Offers actions for a valid row only; each added item's id is the position so
     * onContextItemSelected can find the row.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both its flag and a device with telephony.
            if (showRingtoneMenu && hasPhoneTelephony())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(MENU_GROUP_SHARABLE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * An id of -1 is not a row position, so the item belongs to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        if (group == MENU_GROUP_TRACK_INFO)
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    // Setting the item before showDialog lets onPrepareDialog start the fetch for
                    // it.
                    getingTrackInfo = audioItem;
                    showDialog(GET_TRACK_INFO_DIALOG);
                }
            }
            return true;
        }

        switch (group)
        {
        // Each sound action checks write-settings access first; both branches end in
        // applyRingtoneOrSound with the same code and position.
        case MENU_GROUP_RINGTONE:
            if (showRingtoneMenu)
            {
                if (canWriteSettings())
                    applyRingtoneOrSound(REQUEST_RINGTONE_PERMISSIONS, index);
                else
                    requestWriteSettings(REQUEST_RINGTONE_PERMISSIONS, index);
                return true;
            }
            break;

        case MENU_GROUP_NOTIFICATION:
            if (showNotificationMenu)
            {
                if (canWriteSettings())
                    applyRingtoneOrSound(REQUEST_NOTIFICATION_PERMISSIONS, index);
                else
                    requestWriteSettings(REQUEST_NOTIFICATION_PERMISSIONS, index);
                return true;
            }
            break;

        case MENU_GROUP_ALARM:
            if (showAlarmMenu)
            {
                if (canWriteSettings())
                    applyRingtoneOrSound(REQUEST_ALARM_PERMISSIONS, index);
                else
                    requestWriteSettings(REQUEST_ALARM_PERMISSIONS, index);
                return true;
            }
            break;

        // Shares the row's description, or the app label when the description is empty.
        case MENU_GROUP_SHARABLE:
            if (showShareMenu)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        String itemName = describeItem(audioItem);
                        String text = (itemName.length() == 0) ? getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId)) : itemName;

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                    return true;
                }
            }
            break;

        default:
            switch (group)
            {
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        // Builds a PLAY intent for this row carrying the playlist id, the manager
                        // prefix, the title and a pending LOAD intent, so the service can load the
                        // list itself when the download finishes and playback starts.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;

                        Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                        {
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442301_PlaylistManager.getPrefix());

                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        }

                        // lets the service load the playlist itself when playback starts
                        Intent loadIntent = Audio442301_PlaylistManager.buildLoadIntent(this, "Audio442301_playlist.json");
                        // Fresh request codes from IdGenerator keep these PendingIntents from
                        // replacing one another.
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestId, playIntent, 0);
                        if (autoplayIntent != null)
                        {
                            // A bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent carries the same pending play intent, and break leads to the
                            // analytics calls below.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                                break;
                            }

                            Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                            break;
                        }

                        // getService returned no PendingIntent, so playback cannot be scheduled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
                    {
                        if (audioCacheService != null)
                        {
                            // A bound cache service queues the download directly; otherwise a
                            // DOWNLOAD intent with AUTOPLAY false does the same work.
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound cache service; without it nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;

            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_NOW:
                playTrack(index);
                break;

            // Pause and stop act only when the row is the current track of this list in the
            // service.
            case MENU_GROUP_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return true;
                }
                return true;

            // If the row is the current track of this list the service seeks to 0; in both cases
            // the cache service's stored int value for the row's uri is set to 0 and the rows are
            // redrawn.
            case MENU_GROUP_RESTART:
                if (audioService != null && playlist != null)
                {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setIntValue(playlist.getUri(index), 0);
                        }
                        handled = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setIntValue(playlist.getUri(index), 0);
                        handled = true;
                    }

                    if (handled)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }

                        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
            }

            // Reached only through a break in the nested switch, after the download-and-play and
            // play actions.
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        }

        // Sound and share groups end here when their flag is off or no share intent was built.
        return true;
    }

    /**
     * The central test used across the screen: the service exists, the screen has a list, and the
     * service's list is equivalent to it.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the cache
     * service's path exists.
     */
    private boolean isCachedFileAvailable(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Has no effect; it is not registered in onStart.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Broadcasts are ignored unless the service is playing this screen's list, so another screen's
     * playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra holds a PlaybackState name, which valueOf turns back into the
                // constant.
                String stateString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateString))
                {
                // Preparing already shows the pause button and resets time and bar before audio
                // starts.
                case Preparing:
                    if (audioService != null)
                        setTitleText(audioService.getNowPlayingText());
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopTimeBlink();
                    // The title is cleared after a stop unless it already reads no_track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTitleText("");
                    break;

                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopTimeBlink();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startTimeBlink();
                    break;

                default:
                    break;
                }

                // After any state change the rows are redrawn and cache states resynced so the
                // playing row's flag moves.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The new position comes in the SEEK_POSITION extra, 0 when absent.
                    int seekTo = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekTo);
                    setCurrentTimeText(formatTime(seekTo));
                }
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; after a stop, new text is blanked
                // unless the title already reads no_track.
                if (title != null && title.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                else
                {
                    title = getString(R.string.no_track);
                }
                setTitleText(title);
                return;
            }

            // Only the ERROR action passes this test; TRACK_CHANGED changes nothing here.
            if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTitleText(message);
                }
            }
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by startCacheSync before execute; every check below reads the activity's playlist
         * and services through it.
         */
        Audio442301 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // With caching disabled every cached flag is cleared; with auto-download disabled
                // QUEUED items are not queued again.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean playingList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, currentItem is the placeholder from
                    // AudioItem.empty().
                    AudioItem currentItem = playingList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                // Example: an entry marked cached whose file is gone becomes
                                // uncached; a DOWNLOADED entry not yet marked cached becomes
                                // cached if its file exists, or NONE if not.
                                if (entry.cached)
                                {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(uri)))
                                    {
                                        activity.audioCacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (entry.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri))
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState state = entry.state;
                                // QUEUED items are queued again only when they are cacheable and
                                // not live.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioItem.isCacheable() && !audioItem.type.isLive())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playingList || !isCurrent))
                                {
                                    // A PLAYING or STREAMING flag left on a row that is not the
                                    // current track of the playing list is set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row gets STREAMING or PLAYING while playing, PAUSED
                            // while paused, and is left alone otherwise.
                            if (playingList && isCurrent)
                            {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying())
                                {
                                    newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without a service only the cached flags are checked against the files.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.contains(uri))
                            {
                                CacheItem entry = activity.audioCacheService.getItem(uri);
                                if (entry.cached)
                                {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri))
                                        continue;
                                    activity.audioCacheService.setCached(uri, false);
                                }
                                else
                                {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (storageAvailable && activity.isCachedFileAvailable(uri))
                                    {
                                        activity.audioCacheService.setCached(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The result is boxed because the task's result type is Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Rows are redrawn only when something changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
