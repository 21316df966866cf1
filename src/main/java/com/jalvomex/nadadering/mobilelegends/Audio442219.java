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

public class Audio442219
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Keys in the preference file from getPrefs that hold the shuffle and repeat mode names;
     * getShuffleMode and getRepeatMode parse them with valueOf, so a stored value must be the
     * exact name of an enum constant.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Ids of the two managed dialogs, built in onCreateDialog and filled or started in
     * onPrepareDialog: DIALOG_GETTING_TRACK_INFO is a progress dialog shown while metadata is
     * fetched, and DIALOG_TRACK_INFO shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean flagEnabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable asks it about the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    @SuppressWarnings("CanBeFinal")
    int labelResId = -1;
    /**
     * Request codes for the storage permission that double as the pending action type:
     * requestSetAudio passes the type straight to requestPermissions as the code, and
     * onRequestPermissionsResult maps each code back to a RingtoneManager type.
     */
    private final static int SET_RINGTONE_PERMISSION_REQUEST = 1;
    private final static int SET_NOTIFICATION_PERMISSION_REQUEST = 2;
    private final static int SET_ALARM_PERMISSION_REQUEST = 3;
    /**
     * The type and list index of a set-as-sound action that is waiting on a permission or on the
     * write-settings screen; -1 in either field means nothing is pending, and each path that ends
     * the wait resets both.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Request code for the system write-settings screen; onActivityResult retries the pending
     * action when the screen returns with the permission now granted.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;
    /**
     * Tint colours for the controls, starting as a mostly opaque white; applyColors replaces them
     * from the toolbar theme, with accentColor for active elements and dimColor for the shuffle
     * and repeat indicators while they are off.
     */
    private int accentColor = 0xdfffffff;
    private int dimColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * bindRequested is set as soon as bindService is called and serviceBound only when the
     * playback connection reports in; onStart checks both so a bind still in flight is not
     * requested twice, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Switches for the context menu entries and for the share action in the toolbar; all start
     * true and nothing in this class changes them.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;
    /**
     * The last text put in the title view; it is saved across recreation and compared with the
     * no_track string to decide whether the title may be overwritten.
     */
    private String statusText;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Flipped on each blink tick so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible = false;
    /**
     * Main-thread handler; showTrackInfo and the info fetch error paths post their dialog work
     * through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private AudioService audioService;
    private Playlist playlist;
    /**
     * The cache sync task most recently started; onStop cancels it, and startCacheSync stores each
     * new task here.
     */
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheBinding cacheBinding;
    private int autoPlayTrack = -1;
    /**
     * One toast reused by showToast, so rapid mode changes replace the shown message instead of
     * queueing several toasts.
     */
    private Toast toast = null;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * True when the playlist comes from the playlist manager, which loads and saves it as a JSON
     * file, rather than being built directly from resources; it drives the refresh action, the
     * reload in onRestart and the save in onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played as soon as both the service and the playlist are ready;
     * onCreate starts it as false, and both autoplay paths clear it after use.
     */
    private boolean autoPlayFirst;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null while the menu is not built or has no refresh action;
     * startRefreshSpinner falls back to startProgressWhenReady in that case.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed, so onCreateOptionsMenu can
     * start the spinner once the menu is built; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu; it is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * The track info dialog's state, saved and restored across recreation so the dialog can be
     * shown again with the same text and scroll offset.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; it must be set before DIALOG_GETTING_TRACK_INFO is
     * shown, and it is saved so a recreated activity starts the fetch again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A stored link compared by isDifferentFromLast; a live item whose uri equals it skips the
     * metadata fetch and is shown with empty metadata. It is saved in the instance state.
     */
    volatile String lastBadHtml;
    /**
     * The view inflated for DIALOG_TRACK_INFO; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll offset.
     */
    private View trackInfoView;
    // Runnable that updates the progress bar.
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            // The service reference or the seek bar can be missing, for example after onStop
            // clears seekBar; the tick then ends without rescheduling itself.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // A position of -1 means the player reports none, so the label falls back to 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                String text = TimeFormatter.format(position);
                setCurrentTimeText(text);
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            boolean playing = audioService.isPlaying();
            // The tick reschedules itself once a second only while playing, so a pause or stop
            // ends the loop; refreshPlayback starts it again.
            if (playing) {
                seekBar.postDelayed(progressRunnable, 1000L);
            }
        }
    };
    private final SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(
                SeekBar seekBar,
                int progress,
                boolean fromUser) {
            // Only drags by the user act here; progress set from code, such as by the tick or by a
            // position broadcast, also arrives here with fromUser false and is ignored.
            if (fromUser && audioService != null) {
                // The service is asked to seek only when it is playing this playlist; otherwise
                // just the time label follows the thumb.
                if (isPlayingPlaylist()) {
                    audioService.seekTo(progress);
                }
                String text = TimeFormatter.format(progress);
                setCurrentTimeText(text);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    };
    /**
     * Calls the toggle on each tick while playback is paused; resetBlink stops it and leaves the
     * label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) {
                return;
            }
            currentTimeView.setVisibility(
                    blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    });

    private static String buildEventName() {
        // Yields "audio_event": the lowercased "Audio" followed by "_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // False tells the base activity not to handle a custom window colour for this screen.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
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
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested earlier, while refreshItem was still null, is started now that
            // the item exists.
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            // Clearing refreshItem keeps startRefreshSpinner and stopRefreshSpinner from acting on
            // an item that is about to be removed.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        boolean parentHandledIt = super.onCreateOptionsMenu(inflater, menu,
                false);
        if (parentHandledIt) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442219_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * With -1, the accent comes from the text colour of the toolbar theme when the theme defines
     * one and is otherwise left as it was; any other value is used as the accent directly.
     * dimColor is the theme's secondary text colour derived from the accent, or the accent itself
     * without a toolbar theme. Each control is tinted only if the layout contains it.
     */
    private void applyColors(int toolbarTheme) {
        if (toolbarTheme == -1) {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(
                        this, toolbarThemeId);
                toolbarTheme = ThemeUtils.getTextColor(toolbarContext);
                accentColor = toolbarTheme;
            }
        } else {
            accentColor = toolbarTheme;
        }
        // dimColor starts as the accent so it has a value even when no toolbar theme is defined.
        dimColor = accentColor;
        int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this,
                    toolbarThemeId);
            dimColor = ThemeUtils.getSecondaryTextColor(toolbarContext, accentColor);
        }
        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView) findViewById(
                R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
        return;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int titleAccentColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColors(titleAccentColor);
        return;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442219_activity_title);
        // With NO_ID as the inflated id, the inflated root keeps the id set in its own layout
        // instead of taking the stub's id.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields, which updatePlayPauseButtons also fills lazily; the
        // other buttons only need their click listener.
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
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is used without a null check, so the audio_main layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 means the label has not been resolved yet. It feeds the fallback share text through
        // ColorUtils.getLabel.
        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }
        // showingTrackInfoAtStart also becomes true when a fetch was still pending, so the
        // playlist load further down uses a max age of 0 in both cases.
        boolean showingTrackInfoAtStart = false;
        if (savedInstanceState != null) {
            showingTrackInfoAtStart = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            showingTrackInfo = showingTrackInfoAtStart;
            // Each key read here must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfoAtStart = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString(
                    "TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString(
                    "TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown right away, before the service reconnects and
            // refreshPlayback runs.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                    "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean(
                    "PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Launch extras are read only on a fresh start; a recreated activity takes its state from
        // the bundle instead.
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for. The track is played once, as soon as both the
            // service and the playlist are ready, by refreshList or by onServiceConnected; a
            // recreated activity does not take it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is made here and the
        // result arrives through PlaylistManagerReceiver. Expandability is computed from the
        // resource arrays only on a fresh start, since a recreated activity restored it, and the
        // spinner starts only while expanding.
        if (Audio442219_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442219_track_types,
                        R.array.Audio442219_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio442219_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            // Otherwise an expandable playlist is requested from the manager and arrives
            // asynchronously, while a fixed one is built here at once from the resource arrays and
            // shown with refreshList.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio442219_track_types,
                    R.array.Audio442219_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 0 while track info is showing or about to be reopened, and one
                // day otherwise.
                loadPlaylist(showingTrackInfo || showingTrackInfoAtStart ? 0
                                : DateUtils.DAY_IN_MILLIS);
            } else {
                // The expander gets the same path, source, modes and owner class as in
                // expandPlaylist, plus the track files, titles, descriptions and types from
                // resources.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.path = "Audio442219/playlist_867437_245788_442219";
                Playlist.PlaylistExpander filledExpander = expander.fromResources(this,
                        R.array.Audio442219_track_files,
                        R.array.Audio442219_track_titles,
                        R.array.Audio442219_track_descriptions,
                        R.array.Audio442219_track_types);
                filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                filledExpander.shuffleMode = getShuffleMode();
                filledExpander.repeatMode = getRepeatMode();
                filledExpander.ownerClassName = getClass().getName();
                playlist = filledExpander.build();
                refreshList();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        int adLayoutId = R.id.contentAdLayout;
        AdHelper.loadAd(this, (LinearLayout) findViewById(adLayoutId));
        // Records the default display's rotation at creation.
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // Passing -1 makes applyColors take the accent from the toolbar theme;
        // onToolbarSwatchReady may replace it later.
        applyColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        int adLayoutId = R.id.contentAdLayout;
        // Loads the ad into the same container that onCreate used.
        AdHelper.loadAd(this, (LinearLayout) findViewById(adLayoutId));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void loadPlaylist(long maxAge) {
        // Asks the playlist manager service to load the playlist JSON file with the given max age
        // in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
        // broadcast, and the latter makes PlaylistManagerReceiver call expandPlaylist.
        Intent intent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.action.LOAD",
                null, this,
                Audio442219_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442219_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void expandPlaylist() {
        // Builds a playlist carrying the current path, modes and owner class, hands it to the
        // manager, and starts the EXPAND action with the resource array ids and a request to save
        // afterwards. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
        // stops it.
        Intent intent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio442219_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442219/playlist_867437_245788_442219";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Playlist currentPlaylist = expander.build();
        // The playlist is handed over before the service is started, so it is in place when the
        // EXPAND intent is handled.
        Audio442219_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442219_track_files);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442219_track_titles);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442219_track_descriptions);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442219_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442219_playlist.json");
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshSpinner();
    }

    private void startRefreshSpinner() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady and
        // replayed by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshSpinner() {
        // The remembered request is cleared as well, so a later menu build does not start a
        // spinner for work that has already finished.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads the activity's playlist
        // and services through it.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    private void refreshList() {
        // Creates the adapter on first use and otherwise swaps in the current playlist, then
        // starts a cache sync, restores the saved scroll position and runs any pending autoplay.
        // Without a playlist or a bound service it returns before autoplay; onServiceConnected
        // performs the autoplay in that case.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio442219));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // The position written by savePreferences, or 0 when none was saved.
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist == null) {
            return;
        }
        if (audioService == null) {
            return;
        }
        // The requested track is consumed even when nothing starts, so it runs at most once.
        // Example: launched with AutoPlayTrack 3 while the service is paused on another playlist,
        // track 3 plays; if the service is paused on this same playlist, nothing starts and the
        // request is dropped.
        if (autoPlayTrack >= 0) {
            boolean actuallyIsPlaying = playlist.isSameAs(
                    audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() &&
                    !actuallyIsPlaying)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (autoPlayFirst) {
            boolean actuallyIsPlaying = playlist.isSameAs(
                    audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() &&
                    !actuallyIsPlaying)) {
                playTrack(0);
            }
        } else {
            return;
        }
        // Both autoplay branches reach this line and clear autoPlayFirst; with no autoplay pending
        // the method has already returned.
        autoPlayFirst = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(
                        R.layout.audio_track_info,
                        null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int which) {
                                        // OK and cancel both clear showingTrackInfo, so a
                                        // recreated activity does not show the dialog again.
                                        showingTrackInfo = false;
                                    }

                                }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           }
                        )
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(
                                    DialogInterface dialog) {
                                // Cancelling the progress dialog cancels the fetch and drops
                                // pendingItem, and removeDialog discards the dialog so the next
                                // request builds a fresh one; with no task running the dialog just
                                // closes.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                                return;
                            }

                        }
                );
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and its playlist isSameAs this activity's; most
        // controls forward commands to the service only in that case.
        return audioService != null && playlist != null && playlist.isSameAs(audioService
                .getPlaylist());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled when the dialog has been closed or its view was never
                // inflated.
                if (!showingTrackInfo) {
                    return;
                }
                if (trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(
                        R.id.title_text);
                if (titleText != null) {
                    // A null or empty title falls back to the track_has_no_title string.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(R.string.track_has_no_title);
                    }
                }
                View heading = trackInfoView.findViewById(
                        R.id.artist_heading);
                View divider = trackInfoView.findViewById(
                        R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(
                        R.id.artist_text);
                // Each section follows the same rule: a non-empty value shows its heading, divider
                // and text, while a null or empty value hides all three.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(
                        R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the ScrollView knows
                        // its content height; trackInfoScrollY is 0 for fresh info and the saved
                        // offset after recreation.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(
                                    new Runnable() {

                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0,
                                                    trackInfoScrollY);
                                        }

                                    }
                            );
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Picks the fetch by item kind: a live stream goes to MetadataFetchTask unless its
                // uri equals lastBadHtml, an asset is read through an asset file descriptor by
                // AssetInfoTask, and any other item is read from its uri by StreamInfoTask. Each
                // task is stored in trackInfoTask so it can be cancelled.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLive()) {
                        if (isDifferentFromLast(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask.DownloadListener callback = new Audio442219$16(this, item);
                            MetadataFetchTask task = new MetadataFetchTask(callback);
                            trackInfoTask = task;
                            String uri = item.uri;
                            task.execute(new String[]{uri});
                        } else {
                            // A live item whose uri is null or equal to lastBadHtml is shown at
                            // once with empty metadata, so only its own title and description
                            // appear.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback callback = new Audio442219$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist.folder;
                                // Asset names are relative to the playlist's folder when it has
                                // one: folder "music" and uri "a.mp3" open "music/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(
                                        fileName
                                );
                                task.execute(new AssetFileDescriptor[]{assetFileDescriptor});
                            } catch (IOException ioe) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a runnable built for the item is posted to the handler.
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio442219$18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            String uri = item.uri;
                            task.execute(new String[]{uri});
                        }
                    }
                } else {
                    // With no pending item, no fetch starts and a runnable is posted to the
                    // handler instead.
                    if (handler != null) {
                        handler.post(new Audio442219$19(this));
                    }
                }
                break;
        }
        return;
    }

    void showTrackInfo(final AudioItem item,
                       final TrackMetadata metadata) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String description = "";
                    // Metadata is compared by reference with TrackMetadata.empty(), the value
                    // passed when no fetch was made.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty(
                                "line.separator");
                        String title = metadata.getSongTitle();
                        if (title.length() > 0) {
                            // Example: item title "Radio X" and song title "Song" give "Radio X",
                            // two line separators, then "Song".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String status = "";
                        // Any non-zero status counts as online.
                        if (metadata.status != 0) {
                            status = getString(R.string.metadata_status_online);
                        } else {
                            status = getString(R.string.metadata_status_offline);
                        }
                        String statusText = status + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners)
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                        description = statusText;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result always starts at the top of the scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isDifferentFromLast(item.uri);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and drops the service reference; the services were already
        // unbound in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Saves the scroll position and player state each time the screen leaves the foreground.
        super.onPause();
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists reload here. EXPANDED status expands again; SAVED reloads with
        // a one-day max age; any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442219_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
        return;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is handing over a non-configuration instance; onPause clears the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the dialog, spinner, playlist and title state under the keys onCreate reads back.
        super.onSaveInstanceState(outState);
        // A pending item is saved so onCreate treats the info as still to be shown and
        // onPrepareDialog starts the fetch again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise no offset
        // is saved and onCreate falls back to 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady",
                startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        // Back from the write-settings screen: if writing is now allowed and an action is pending,
        // requestSetAudio continues to the storage permission step; otherwise the pending action
        // is dropped. Every result is also passed to the base class.
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        requestSetAudio(pendingType, pendingIndex);
                    }
                } else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the action type, so a grant runs setItemAs for the pending index
        // with the matching RingtoneManager type; a denial does nothing. The pending action is
        // cleared for every code, including those handed to the base class.
        switch (requestCode) {
            case SET_RINGTONE_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_PERMISSION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAs(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingIndex = -1;
    }

    @Override
    protected void onStart() {
        // Binds both services once per start, registers the three local receivers if they are not
        // registered, then refreshes the controls. Everything set up here is undone in onStop, so
        // broadcasts only arrive while the screen is visible.
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent(
                    "com.jalvomex.nadadering.mobilelegends.audio.action.START",
                    null, this,
                    AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(
                    intent,
                    playbackConnection,
                    Context.BIND_AUTO_CREATE
            );
            // The cache service is bound under the same guard as the playback service;
            // cacheConnection fills cacheService when it connects.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED"
            );
            audioFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            audioFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED"
            );
            audioFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED"
            );
            audioFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR"
            );
            audioFilter.addCategory(
                    Intent.CATEGORY_DEFAULT
            );
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver,
                        audioFilter
                );
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET"
            );
            ringtoneFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR"
            );
            ringtoneFilter.addCategory(
                    Intent.CATEGORY_DEFAULT
            );
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                        ringtoneReceiver,
                        ringtoneFilter
                );
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_LOADED"
            );
            playlistFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            playlistFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            playlistFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            playlistFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.ERROR"
            );
            playlistFilter.addCategory(
                    Intent.CATEGORY_DEFAULT
            );
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                        playlistReceiver,
                        playlistFilter
                );
            }
        }
        // Refreshes with whatever service reference remains from an earlier connection;
        // onServiceConnected refreshes again once the new binding completes.
        refreshPlayback();
        return;
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services and unregisters all receivers; audioService keeps
        // its reference until onDestroy.
        super.onStop();
        if (playlistExpandable) {
            if (!Audio442219_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The cached views are dropped so they are looked up again; with seekBar null, a pending
        // progress tick returns without rescheduling itself.
        titleView = null;
        seekBar = null;
        // onServiceConnected starts the blink again after the next onStart.
        resetBlink();
        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
        return;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An id of -1 carries no index, so the base class handles the item.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                if (showRingtoneOption) {
                    // With settings writable, the action goes straight to the storage permission
                    // step; otherwise the type and index stay pending while the write-settings
                    // screen is offered.
                    if (canWriteSettings()) {
                        requestSetAudio(SET_RINGTONE_PERMISSION_REQUEST,
                                index);
                        return true;
                    }
                    requestWriteSettings(SET_RINGTONE_PERMISSION_REQUEST,
                            index);
                    return true;
                }
                break;
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        requestSetAudio(
                                SET_NOTIFICATION_PERMISSION_REQUEST,
                                index);
                        return true;
                    }
                    requestWriteSettings(
                            SET_NOTIFICATION_PERMISSION_REQUEST,
                            index);
                    return true;
                }
                break;
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        requestSetAudio(SET_ALARM_PERMISSION_REQUEST,
                                index);
                        return true;
                    }
                    requestWriteSettings(SET_ALARM_PERMISSION_REQUEST,
                            index);
                    return true;
                }
                break;
            case 4:
                if (showShareOption) {
                    String text = null;
                    // With no playlist or no item at the index an error toast is shown and nothing
                    // is shared, but the item still counts as handled.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            text = describeItem(audioItem);
                            // An empty description falls back to the listening_to text built from
                            // ColorUtils.getLabel for labelResId.
                            if (text.length() == 0) {
                                text = getString(
                                        R.string.listening_to,
                                        ColorUtils.getLabel(this, labelResId));
                            }
                        } else {
                            text = null;
                            String errorMessage =
                                    getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, errorMessage,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String errorMessage = getString(R.string.error_no_playlist);
                        Toast.makeText(this, errorMessage,
                                Toast.LENGTH_LONG).show();
                    }
                    if (text != null) {
                        Intent shareIntent = new Intent(
                                android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(
                                android.content.Intent.EXTRA_TEXT, text);
                        startActivity(shareIntent);
                    }
                    return true;
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem infoItem = playlist.getItem(index);
                    if (infoItem != null) {
                        infoItem.type.isLive();
                        // pendingItem must be set before showDialog, because onPrepareDialog reads
                        // it to pick and start the fetch.
                        pendingItem = infoItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            case 11:
                if (playlist == null) {
                    break;
                }
                final AudioItem downloadAndPlayItem = playlist.getItem(index);
                // Only cacheable, non-live items are downloaded; any other item is still reported
                // as handled without doing anything.
                if (downloadAndPlayItem != null && downloadAndPlayItem.isCacheable() && !downloadAndPlayItem.type.isLive()) {
                    // The play intent is wrapped in a PendingIntent and handed to the download as
                    // its autoplay intent. Each PendingIntent gets a fresh request code from
                    // IdGenerator, since PendingIntents with an equal intent and request code
                    // would be returned as one existing instance.
                    int intentId = IdGenerator.next();
                    Playlist currentPlaylist = playlist;
                    String title = downloadAndPlayItem.title;
                    Intent playIntent = new Intent(
                            "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                            null, Audio442219.this,
                            AudioService.class);
                    playIntent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                            index);
                    int mode = 0;
                    playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", mode);
                    if (currentPlaylist != null) {
                        playIntent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                                currentPlaylist.id);
                    }
                    playIntent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio442219_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.TITLE",
                                title);
                    }
                    // The manager's load intent for the playlist JSON file rides along as a second
                    // PendingIntent under its own request code.
                    Intent loadIntent = Audio442219_PlaylistManager.createLoadIntent(Audio442219.this,
                            "Audio442219_playlist.json");
                    playIntent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this,
                                    IdGenerator.next(),
                                    loadIntent,
                                    0));
                    PendingIntent pendingIntent = PendingIntent.getService(
                            this,
                            intentId,
                            playIntent,
                            0);
                    // A null PendingIntent ends the action with an error toast before any download
                    // starts.
                    if (pendingIntent == null) {
                        String errorMessage = getString(
                                R.string.error_unable_to_start_audio_service);
                        Toast.makeText(this, errorMessage,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                    // A bound cache service is called directly; otherwise the same request goes to
                    // AudioCacheService as a DOWNLOAD intent on the application context, carrying
                    // autoplay true and the play PendingIntent.
                    if (cacheService != null) {
                        cacheService.download(downloadAndPlayItem.uri,
                                false, true, pendingIntent);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                downloadAndPlayItem.uri);
                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                                pendingIntent);
                        startService(cacheIntent);
                    }
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
                return true;
            case 12:
                if (playlist == null) {
                    break;
                }
                // Download.
                final AudioItem downloadItem = playlist.getItem(index);
                if (downloadItem != null && downloadItem.isCacheable() && !downloadItem.type.isLive()) {
                    // A bound cache service queues the download directly; otherwise a DOWNLOAD
                    // intent with autoplay false is sent.
                    if (cacheService != null) {
                        cacheService.queueDownload(
                                downloadItem.uri);
                    } else {
                        Intent cacheIntent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                null, this.getApplicationContext(),
                                AudioCacheService.class);
                        cacheIntent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                downloadItem.uri);
                        cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                    }
                }
                return true;
            case 13:
                if (playlist == null) {
                    break;
                }
                // Cancelling needs the bound cache service; without it, or without an item at the
                // index, the item is reported handled with nothing done.
                if (cacheService == null) {
                    break;
                }
                AudioItem cancelDownloadItem = playlist.getItem(index);
                if (cancelDownloadItem == null) {
                    break;
                }
                cacheService.cancelDownload(
                        cancelDownloadItem.uri);
                return true;
            case 14:
            // Both groups play the track, just as a tap on the row does.
            case 15:
                playTrack(index);
                buildEventName();
                getActivityTitleForAnalytics();
                return true;
            case 16:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                boolean areSame = playlist.isSameAs(
                        audioService.getPlaylist());
                // Pause applies only when the service plays this playlist and the chosen row is
                // its current track; any other row falls through with nothing sent.
                if (!areSame || !playlist.isCurrentIndex(index)) {
                    break;
                }
                // startIndex 0 and autoplay off are set on the service before each command sent
                // from this screen.
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null, this,
                        audioService.getClass());
                startService(pauseIntent);
                return true;
            case 17:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                boolean samePlaylist = playlist.isSameAs(
                        audioService.getPlaylist());
                // Stop follows the same rule as pause: only the current track of the playlist the
                // service is playing.
                if (!samePlaylist || !playlist.isCurrentIndex(index)) {
                    break;
                }
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null, this,
                        audioService.getClass());
                startService(stopIntent);
                return true;
            case 18:
                if (audioService == null) {
                    break;
                }
                if (playlist == null) {
                    break;
                }
                // For the current track of the playing playlist, the player seeks to 0 and the
                // value stored for the track's uri is reset to 0; for any other track only the
                // stored value is reset, which needs the cache service. A success redraws the
                // list.
                boolean isSuccessful = false;
                boolean isPlaying = playlist.isSameAs(
                        audioService.getPlaylist());
                if (isPlaying && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.setIntValue(
                                playlist.getUri(index), 0);
                    }
                    isSuccessful = true;
                } else {
                    if (cacheService != null) {
                        cacheService.setIntValue(
                                playlist.getUri(index), 0);
                        isSuccessful = true;
                    }
                }
                if (isSuccessful) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            case 19:
                if (playlist == null) {
                    break;
                }
                // Deletes the cached copy, directly through a bound cache service or otherwise
                // with a DELETE intent to AudioCacheService.
                AudioItem deleteItem = playlist.getItem(index);
                if (deleteItem == null) {
                    break;
                }
                if (cacheService != null) {
                    cacheService.deleteFromCache(
                            deleteItem.uri);
                } else {
                    Intent cacheIntent = new Intent(
                            "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                            null, getApplicationContext(),
                            AudioCacheService.class);
                    cacheIntent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                            deleteItem.uri);
                    startService(cacheIntent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        // Each action that breaks out of the switch still reports the item as handled.
        return true;
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so the text survives recreation;
        // titleView is looked up lazily and dropped by onStop and playTrack.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(
                    R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(
                    R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(
                    R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    void resetBlink() {
        // Stops the blinking and leaves the time label visible; before the label has been looked
        // up there is nothing to reset.
        if (blinkTimer == null) {
            return;
        }
        if (currentTimeView == null) {
            return;
        }
        blinkTimer.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private void playTrack(int index) {
        // Marks the index as current, then, only when the adapter has an item there and the
        // service is bound, hands the playlist to the service and sends its play action with the
        // index. Without a binding it binds with the same intent; with one it refreshes the
        // controls. Without a service only the current index changes.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null, this,
                    audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
            startService(intent);
            // Dropping titleView makes the next title update look the view up again.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(
                        intent,
                        playbackConnection,
                        Context.BIND_AUTO_CREATE
                );
            } else {
                refreshPlayback();
            }
        }
    }

    // Brings a newly loaded playlist in line with the one the service is playing.
    private void syncPlaylist(Playlist newPlaylist) {
        // Nothing happens until the service is bound. If the service holds a playlist that neither
        // matches the current one nor isSameAs the new one, the service keeps its own and the new
        // list is not handed over.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // When the service's list matches the current one, the index search is skipped and
            // only the player state is copied before the handover.
            if (!servicePlaylist.matches(playlist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // Keeps the service's index when it still points at the service's current item;
                // otherwise the item is looked up in the new list by item, then by uri. Example:
                // the service is on index 2 but its current item sits at 5 in the new list, so 5
                // becomes current; a failed lookup gives -1 and leaves the new list's index
                // unchanged.
                int index = servicePlaylist.getCurrentIndex();
                if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                        audioService.getCurrentItem())) {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        index = newPlaylist.indexOf(current);
                        if (index == -1) {
                            index = newPlaylist.indexOfUri(current.uri);
                        }
                    } else {
                        index = -1;
                    }
                }
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new list takes on the service's playback state before the service receives it.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    // True if the cached copy at the given path is still on disk.
    private boolean isCachedFileValid(String path) {
        // The argument is a track uri that cacheService.getPath turns into a file path; a null or
        // empty uri, or no bound cache service, counts as not valid.
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getPath(path)).exists();
    }

    private void refreshPlayback() {
        // Looks the seek bar up on each call. While the service plays this playlist, the bar is
        // enabled and, once prepared, gets the duration, position, labels and title, and the tick
        // starts if playing. Otherwise everything shows the stopped state and the list is redrawn
        // so row icons drop any playing state.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService != null && isPlayingPlaylist()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                int duration = audioService.getDuration();
                // The maximum is set before the progress so the position is not clamped to an old
                // maximum.
                seekBar.setMax(duration);
                // The now-playing text replaces the title only when no real title is shown, so
                // text set by a broadcast, such as an error message, stays.
                if (titleView == null || statusText == null || statusText
                        .equals(getString(R.string.no_track))) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                duration = audioService.getDuration();
                String totalTimeText = "0:00";
                if (duration != -1) {
                    totalTimeText = TimeFormatter.format(duration);
                }
                setTotalTimeText(totalTimeText);
                boolean playing = audioService.isPlaying();
                if (playing) {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(
                    seekBarListener);
            updatePlayPauseButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            String statusText = getString(R.string.no_track);
            setTrackTitle(statusText);
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // The manager receives the playlist through its static setter before the SAVE intent is
        // sent, so it saves this object; the PLAYLIST_SAVED reply is ignored.
        Intent intent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.action.SAVE",
                null, this,
                Audio442219_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442219_playlist.json");
        Audio442219_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private boolean isDifferentFromLast(String link) {
        // A null link never counts as different, so a live item without a uri is shown with empty
        // metadata instead of being fetched.
        return link != null && !link.equals(
                lastBadHtml);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the saved mode, defaulting to SEQUENTIAL when none is stored; the playlist,
        // service and fixed fallbacks are used only when no preferences are available. A stored
        // name that is not a constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String defaultValue = Playlist.ShuffleMode.SEQUENTIAL.name();
            mode = Playlist.ShuffleMode.valueOf(
                    preferences.getString(PREF_PLAYLIST_MODE,
                            defaultValue));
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

    private Playlist.RepeatMode getRepeatMode() {
        // Same rule as getShuffleMode, with OFF as the default and as the final fallback.
        Playlist.RepeatMode mode = null;
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            String defaultValue = Playlist.RepeatMode.OFF.name();
            mode = Playlist.RepeatMode.valueOf(
                    preferences.getString(PREF_REPEAT_MODE, defaultValue));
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

    private SharedPreferences getPrefs() {
        // A named preference file, separate from the per-activity file from getPreferences that
        // holds the list position and player state.
        return getSharedPreferences(
                "com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    private void savePreferences() {
        // Stores the first fully visible row, with -1 from an empty list becoming 0, plus the
        // playlist's player state and current index; commit writes synchronously.
        if (layoutManager == null) {
            return;
        }
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    String stateName = playlist.playerState.name();
                    editor.putString("playerState", stateName);
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    private boolean hasPhone() {
        // True when the telephony service is missing or reports a phone type other than NONE; the
        // ringtone menu entry and setItemAs both depend on it.
        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                int index = 0;
                if (playlist != null) {
                    // The current index can be -1 when no track is current; it is sent as it
                    // stands.
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
                int mode = 0;
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", mode);
                startService(intent);
                buildEventName();
                getActivityTitleForAnalytics();
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null, this,
                    audioService.getClass());
            startService(intent);
            return;
        } else if (id == R.id.stop) {
            if (audioService == null) {
                return;
            }
            Intent intent = new Intent(
                    audioService.getStopAction(),
                    null, this,
                    audioService.getClass());
            startService(intent);
            return;
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null, this,
                        audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null, this,
                        audioService.getClass());
                startService(intent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode) {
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
        return;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(index);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            menu.add(
                    6,
                    index,
                    0,
                    R.string.audio_context_menu_track_info
            );
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (showRingtoneOption && hasPhone()) {
            menu.add(
                    1,
                    index,
                    0,
                    R.string.audio_context_menu_ringtone
            );
        }
        if (showNotificationOption) {
            menu.add(
                    2,
                    index,
                    0,
                    R.string.audio_context_menu_notification_sound
            );
        }
        if (showAlarmOption) {
            menu.add(
                    3,
                    index,
                    0,
                    R.string.audio_context_menu_alarm_sound
            );
        }
        if (showShareOption) {
            menu.add(
                    4,
                    index,
                    0,
                    R.string.audio_context_menu_share
            );
        }
        return;
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as RecyclerView.NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        buildEventName();
        getActivityTitleForAnalytics();
        return;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 writing system settings needs no runtime grant, so it is treated as
        // allowed.
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    private void requestWriteSettings(int type, int index) {
        // Keeps the action pending and shows a confirm dialog; OK opens the system write-settings
        // screen for this package with the result handled in onActivityResult, while Cancel or
        // dismissing clears the pending action.
        pendingType = type;
        pendingIndex = index;
        String message =
                getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
        showConfirmDialog(message, listener, cancelListener);
    }

    private String getTypeLabel(int type) {
        // Maps a RingtoneManager type to its display label; any other value throws
        // IllegalArgumentException, so callers must pass one of the three types.
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    private String describeItem(AudioItem item) {
        // Example: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)",
        // followed by a space and the uri when the item has a web uri. With no title the uri alone
        // is used. The result is always formatted through listening_to, even when the description
        // is empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    private void requestSetAudio(int type, int index) {
        // Keeps the action pending; without the storage permission it asks for it, first
        // explaining when the system says so, using the type as request code so
        // onRequestPermissionsResult can finish. With the permission held, setItemAs runs at once
        // and the pending action is cleared.
        pendingType = type;
        pendingIndex = index;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            boolean showExplanation =
                    ActivityCompat.shouldShowRequestPermissionRationale(this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (showExplanation) {
                String title = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String[] requestParam =
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                        ActivityCompat.requestPermissions(Audio442219.this,
                                                requestParam,
                                                pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingIndex = -1;
                                        break;
                                }
                            }
                        };
                DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingIndex = -1;
                            }
                        };
                showConfirmDialog(title, listener, cancelListener);
            } else {
                String[] requestParam = new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this,
                        requestParam,
                        type);
            }
        } else {
            switch (type) {
                case SET_RINGTONE_PERMISSION_REQUEST:
                    setItemAs(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_PERMISSION_REQUEST:
                    setItemAs(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_PERMISSION_REQUEST:
                    setItemAs(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    private void setItemAs(int index, int what) {
        // Checks in order that external storage is mounted, a playlist exists, the index holds an
        // item, the item is not a live stream, and a ringtone has a phone; each failure shows a
        // toast. Otherwise SetRingtoneService receives the item, the playlist folder and the type,
        // and reports back through SetRingtoneReceiver.
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getTypeLabel(what)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        Playlist selectedPlaylist = playlist;
        if (selectedPlaylist == null) {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedPlaylist.isValidIndex(index)) {
            item = selectedPlaylist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLive()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream,
                            getTypeLabel(what)),
                    Toast.LENGTH_LONG).show();
            return;
        } else if (!hasPhone() && what == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,
                    R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        } else {
            Intent intent = new Intent(
                    this,
                    SetRingtoneService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE",
                    what);
            startService(intent);
        }
    }

    private void setShuffleMode(
            Playlist.ShuffleMode mode,
            String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local shadows the field, so this.playlist names the activity's list in the check
        // below.
        Playlist playlist = audioService == null ? null : audioService.getPlaylist();
        if (playlist != null) {
            playlist.shuffleMode = mode;
            boolean needsShuffle = mode == Playlist.ShuffleMode.SHUFFLE
                    && (this.playlist != null ? !playlist.hasSameOrder(this.playlist) : true);
            if (needsShuffle) {
                playlist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(
            Playlist.RepeatMode mode,
            String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE tints the current icon with the accent; SEQUENTIAL and any other mode reset the
        // plain icon and dim it.
        ImageButton shuffleIcon = (ImageButton) findViewById(
                R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        // OFF shows the plain icon dimmed, ONE_TRACK the repeat-one icon in the accent, and
        // ALL_TRACKS the plain icon in the accent.
        ImageView repeatIcon = (ImageView) findViewById(
                R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIcon.setColorFilter(color);
                    repeatIcon.setColorFilter(accentColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by its which argument;
        // dismissing the dialog without a button goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void showToast(String message) {
        // Empty or null messages are skipped; the toast is created once and then only has its text
        // replaced.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio442219.this, "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) id = R.id.shuffle_mode_off;
                MenuItem shuffleItem = subMenu.findItem(id);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem repeatItem = subMenu.findItem(id);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        String message = null;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                // Scrolls only when the service plays this playlist and is not stopped; otherwise
                // a toast says there is no current track.
                if (isPlayingPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                savePreferences();
                expandPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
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
            case R.id.share:
                String shareText = "";
                // A prepared player supplies the now-playing text, ignoring the no-track
                // placeholder, plus the item's uri when it has a link. Otherwise the playlist's
                // current item is described. As a last resort, the listening_to text with the
                // app's label is used.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0
                            && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText =
                                getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = describeItem(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            ColorUtils.getLabel(this, labelResId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT,
                        shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(
                            audioService.getStopAction(),
                            null, this,
                            audioService.getClass());
                    startService(serviceIntent);
                }
                handled = true;
                break;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void updatePlayPauseButtons(boolean playing) {
        // Pause shows only while playing and the service plays this playlist; in every other case
        // play shows.
        boolean usingPlaylist = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (usingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (usingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(
                ComponentName name,
                IBinder service) {
            // The service comes from the binder's reference, which can yield null; the checks
            // below allow for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlayback();
            // A service already paused on this playlist starts the time label blinking.
            if (audioService != null && isPlayingPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }
            // When the service already holds a non-empty playlist that isSameAs this one, the
            // activity switches to the service's instance. Both then work on one object and share
            // its current index and shuffle order. A non-empty playlist that is not the same is
            // left in place. An empty or missing one is replaced with the activity's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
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
                // Autoplay requested by the launching intent runs here when binding finished after
                // the playlist was ready; refreshList handles the opposite order. Like refreshList,
                // it plays only on a stopped service, or one paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() &&
                            !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators follow the saved modes once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; audioService keeps its reference.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Takes the cache service from the binder, selects audio_cache.dat as its cache file,
            // calls mergeCache with this screen's own cache file name, then starts a cache sync
            // now that cache state can be read.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442219_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clears the bound flag; cacheService keeps its reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Neither result is reported to the user.
            if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the activity's playlist is replaced: true when the service is
                // bound and either holds no playlist or one isSameAs the old list, in which case
                // the service is handed the new one below.
                boolean serviceUsesPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist test = Audio442219_PlaylistManager.getCurrentPlaylist();
                if (test != null) {
                    playlist = test;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The newly loaded list is written back through the manager right away.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayback();
                    if (audioService != null && isPlayingPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceUsesPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist test = Audio442219_PlaylistManager.getCurrentPlaylist();
                if (test != null) {
                    playlist = test;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshSpinner();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442219.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(
                            statusString);
                    switch (errorStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                    }
                }
            }
            return;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                switch (AudioService.PlaybackState.valueOf(stateName)) {

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // Stopping clears the title to an empty string unless it already shows the
                        // no_track text.
                        if (statusText != null && !statusText.equals(getString(
                                R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayback();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // We need to update the list view to show proper
                // icons.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(
                    action)) {
                String playingText = intent.getStringExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a text that arrives when the
                // title shows anything other than no_track is replaced by an empty string.
                if (playingText == null || playingText.length() == 0) {
                    playingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() ==
                        AudioService.PlaybackState.Stopped && statusText != null) {
                    if (!statusText.equals(getString(R.string.no_track))) {
                        playingText = "";
                    }
                }
                setTrackTitle(playingText);
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
                return;
            }
            return;
        }
    }

    // Reconciles the cache state of every track with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every field the task reads goes through it.
         */
        Audio442219 owner;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = owner.playlist;
            boolean changed = false;
            if (playlist != null && owner.cacheService != null) {
                // Both settings are read once per run and apply to every track.
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (owner.audioService != null) {
                    boolean playingThis = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    // When the service is on another list, AudioItem.empty() is used as the current
                    // item.
                    AudioItem current = playingThis ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(current);
                        if (owner.cacheService.contains(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            // A track marked cached whose file is gone, or whose storage setting
                            // is off, is unmarked; a DOWNLOADED track not yet marked is marked
                            // cached when its file exists and otherwise reset to NONE.
                            if (cacheItem.cached) {
                                if (!(storageAvailable && owner.isCachedFileValid(uri))) {
                                    owner.cacheService.setCached(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (storageAvailable && owner.isCachedFileValid(uri)) {
                                    owner.cacheService.setCached(uri, true);
                                } else {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED track is queued again when auto-download is on and the
                            // track is cacheable and not live; a PLAYING or STREAMING state on a
                            // track that is not the current item of this playlist becomes STOPPED.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (track.isCacheable() && !track.type.isLive()) {
                                    owner.cacheService.queueDownload(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playingThis || !isCurrent)) {
                                owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track follows the player: playing gives STREAMING or
                        // PLAYING, paused gives PAUSED, and any other state leaves the entry as it
                        // is.
                        if (playingThis && isCurrent) {
                            CacheItem.CacheState newState;
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!owner.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            owner.cacheService.setState(uri, newState);
                            changed = true;
                        }
                    }
                } else {
                    // Without a bound player only the cached flag and the DOWNLOADED state are
                    // reconciled, as in the branch above.
                    int count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = owner.playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        if (owner.cacheService.contains(uri)) {
                            CacheItem cacheItem = owner.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (storageAvailable && owner.isCachedFileValid(uri)) {
                                    continue;
                                }
                                owner.cacheService.setCached(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (storageAvailable && owner.isCachedFileValid(uri)) {
                                    owner.cacheService.setCached(uri, true);
                                } else {
                                    owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
