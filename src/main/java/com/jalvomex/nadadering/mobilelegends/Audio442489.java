/*
 * Shows a track list in a RecyclerView and drives a bound AudioService for play, pause, seek and
 * skip, while a bound AudioCacheService keeps track of downloaded copies. On create the list is
 * either built directly from resource arrays or, when it is expandable, requested from
 * Audio442489_PlaylistManager, whose load, expand, save and error results come back as local
 * broadcasts to PlaylistManagerReceiver. Shuffle and repeat modes are stored in SharedPreferences
 * and applied to both the activity's playlist and the service's playlist. onStart binds both
 * services and registers three local receivers, and onStop unbinds and unregisters them, so player
 * and manager callbacks arrive only while the screen is started. Long-pressing a row opens a
 * context menu for a track info dialog, for setting a ringtone after permission checks, for
 * sharing and for cache actions.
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
 * Acts as the playlist adapter's row-click and context-menu listener and as the click listener of
 * the transport buttons. Row taps, long-press menus and button presses therefore all arrive in
 * this one class, which dispatches them by position or view id.
 */
public class Audio442489 extends AndromoActivity implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener, View.OnClickListener {
    private static boolean initialized = true;
    /**
     * One checker is shared by every instance, and isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The activity's own track list. It is replaced by the list from the playlist manager, or by
     * the service's object when onServiceConnected finds that both hold the same list. Comparisons
     * with the service's list go through isSameAs.
     */
    private Playlist playlist;
    /**
     * Set only while the cache service is bound. cacheBound tells onStop whether unbindService is
     * needed.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * These two fields hold a ringtone request while the rationale dialog, the system permission
     * prompt or the write-settings screen is open. The code is 1, 2 or 3, the same as the context
     * menu group id. A value of -1 in either field means nothing is pending, and every outcome
     * resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    private SeekBar progressBar;
    private TextView totalTimeView;
    /**
     * Last text put in the title slot by setTrackTitle. It survives recreation through the
     * instance state and is compared with the no_track placeholder to tell whether a real title is
     * already shown.
     */
    private String statusText;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * True when the playlist manager expands the track list rather than the list being built
     * directly from resources. It gates saving in onStop and the reload or re-expand in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainedConfig;
    private Toast toast = null;
    private boolean autoPlayPending;
    /**
     * refreshInProgress records a request to show the refresh animation that arrived before the
     * refresh menu item existed, and onCreateOptionsMenu honours it later. needRefresh decides
     * whether the refresh item stays in the menu at all.
     */
    private boolean refreshInProgress;
    private boolean needRefresh;
    private MenuItem refreshItem;
    private boolean canRingtone = true;
    private boolean canNotification = true;
    private boolean canAlarm = true;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Starting tint values for inactiveColor and activeColor. applyThemeColors, which runs at the
     * end of onCreate and again from onToolbarSwatchReady, overwrites both.
     */
    private int inactiveColor = -536870913;
    private int rotation = -1;
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra, or -1 for none. Whichever
     * of refreshAdapter and onServiceConnected first has both a playlist and a service consumes it
     * and sets it back to -1, so it is acted on at most once.
     */
    private int autoPlayTrack = -1;
    private CacheBinding cacheEntry;
    private AudioService audioService;
    private CacheSyncTask cacheTask;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;
    /**
     * True while the track info dialog is open, and cleared by its OK button or by cancelling. It
     * is saved with the instance state so that onPrepareDialog refills the dialog after
     * recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState captures it and
     * onPrepareDialog reapplies it, and showTrackInfo resets it to 0 for each new track.
     */
    int infoScrollY;
    /**
     * Texts of the track info dialog's sections. onPrepareDialog hides every section whose text is
     * null or empty, and showTrackInfo always sets album, artist and year to empty strings.
     */
    String infoTitle;
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * The item whose details are being fetched and the task fetching them. pendingItem is
     * parcelled into the saved state, so onCreate treats a fetch cut short by recreation as still
     * in progress. Both are cleared when showTrackInfo runs, when the spinner is cancelled, or
     * when an asset cannot be opened.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    /**
     * String resource id of the label used in the fallback share text. It stays -1 until onCreate
     * resolves it.
     */
    int labelResId = -1;
    /**
     * Compared with a live item's uri by hasTrackHtmlChanged and carried through the instance
     * state bundle.
     */
    volatile String lastHtml;
    /**
     * serviceBound turns true in onServiceConnected. serviceBinding turns true as soon as a bind
     * is requested, so onStart does not issue a second bind before the first connection arrives.
     * onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private int activeColor = -536870913;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Cached title view. playTrack and onStop set it to null, so the next setTrackTitle looks the
     * view up again, and updateControls treats null as "no title shown yet".
     */
    private TextView trackTitleView;
    /**
     * blinkView caches the current-time label, which is also the view the blink timer hides and
     * shows. blinkState says whether the next tick shows the label (true) or hides it (false).
     */
    private TextView blinkView;
    private boolean blinkState = false;
    /**
     * The handler is created on the thread that constructs the activity. Runnables posted to it
     * therefore run on the UI loop, even when showTrackInfo is called from a task callback.
     */
    private final Handler handler = new Handler();

    /**
     * Concatenates "Audio" and "_event" and lower-cases the result, giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio" + "_event").toLowerCase();
    }

    /**
     * Every instance shares one private preferences file, named from the package plus
     * ".AudioActivity", which holds only the repeat and shuffle mode names. The list position and
     * track state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends" + "." + "AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Resolves the repeat mode from the stored enum name and defaults to OFF when the key is
     * absent. A stored name that matches no constant makes valueOf throw. When no preferences
     * object is returned, it falls back to the activity's playlist, then to the service, then to
     * OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeString);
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
     * Applies a repeat mode to the service, the activity's playlist, the indicator button and the
     * preferences file. commit writes synchronously, so a later getRepeatMode sees the new value.
     * A null or empty message shows no toast: the menu path passes null and stays silent, while
     * the indicator button announces the change.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks up the shuffle mode the same way getRepeatMode looks up the repeat mode, defaulting to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeString);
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
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, reshuffling
     * each one when switching to SHUFFLE. Switching to SEQUENTIAL only changes the mode field, and
     * neither list is reordered here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // This local variable shadows the field. Below, the service's list is reached through the
        // local name and the activity's list through this.playlist.
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service may hold the very same Playlist object as the activity. That object
                // was already shuffled just above, so it is shuffled here only when its order
                // differs; otherwise it would be reordered twice.
                if ((this.playlist == null) || (!playlist.hasSameOrder(this.playlist))) {
                    playlist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442489_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Local broadcasts from the player, the ringtone service and the playlist manager all
        // arrive through this manager, and onStart registers the receivers on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442489_activity_title);
        // The transport bar lives in a ViewStub. With the inflated id set to NO_ID, the inflated
        // root keeps the id from its own layout instead of taking one from the stub.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }
        // Each button is wired only if the layout contains it, so a layout without some control
        // still works. The play and pause buttons are kept in fields because
        // updatePlayPauseButtons toggles their visibility later.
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
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size. Row
        // updates, which here always go through notifyDataSetChanged, then do not relayout the
        // parent.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // labelResId stays -1 until this point. It feeds the fallback share text.
        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }
        boolean gettingTrackInfo;
        // On recreation, the track info state, the title text and the refresh flags come back from
        // the bundle. gettingTrackInfo becomes true when the dialog was open or an item was still
        // being fetched, and that changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A saved title is shown at once, before any service connects, and updateControls may
            // replace it later.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen does not read the launch request again, so it is not replayed.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // The screen starts with no pending generic auto-play; only a track index supplied at
        // launch can request playback.
        autoPlayPending = false;
        // When the playlist manager is idle, the list is either fetched through it (the expandable
        // case) or built here from resources. When the manager is already loading or expanding,
        // its result will arrive as a broadcast, so nothing new is started.
        if (!Audio442489_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442489_track_types,
                    R.array.Audio442489_track_files);
            // An expandable list always shows the refresh action.
            if (playlistExpandable) {
                needRefresh = true;
                // This accepts a stored playlist up to one day old. While track
                // info is shown or being fetched after recreation, a max age of 0 is passed
                // instead.
                loadPlaylist(!showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A non-expandable list is built synchronously from four parallel resource arrays:
                // files, titles, descriptions and types. It is tagged AUTOMATIC, given the stored
                // shuffle and repeat modes and this class as owner, and shown right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442489/playlist_867437_245788_442489";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio442489_track_files,
                        R.array.Audio442489_track_titles,
                        R.array.Audio442489_track_descriptions,
                        R.array.Audio442489_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // Only a fresh launch recomputes expandability and the refresh flag here. A recreated
            // screen keeps the values it restored from the bundle.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio442489_track_types,
                        R.array.Audio442489_track_files);
            }
            // An expansion that is already running gets the refresh animation. If the menu is not
            // built yet, startRefreshAnimation only records the request.
            if (Audio442489_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Display rotation at creation time. It stays -1 when no default display is returned.
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // Passing -1 tells applyThemeColors to take the active color from the toolbar theme, since
        // no toolbar swatch is known yet.
        applyThemeColors(-1);
    }

    /**
     * When the screen returns from the stopped state, an expandable list is refreshed according to
     * the manager's last status. EXPANDED starts a new expansion, and SAVED reloads the stored
     * copy if it is at most a day old. Any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442489_PlaylistManager.getStatus(this);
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
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks the instance as retained across a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the share text for one item. After a title, any nonempty album, artist and year
     * follow in parentheses, separated by commas. For example, title "Song" with an empty album,
     * artist "Band" and year "1999" gives "Song (Band, 1999)". Without a title the uri stands
     * alone, and a null item or missing uri gives an empty string. The result is always wrapped in
     * the listening_to format.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            if ((text != null) && (text.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String date = item.year;
                boolean haveAlbum = false;
                boolean haveArtist = false;
                boolean haveDate = false;
                if ((album != null) && (album.length() > 0)) {
                    haveAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
                    haveArtist = true;
                }
                if ((date != null) && (date.length() > 0)) {
                    haveDate = true;
                }
                if (haveAlbum || haveArtist || haveDate) {
                    text = text + " (";
                    if (haveAlbum) {
                        text = text + album;
                        if (haveArtist) {
                            text = text + ", " + artist;
                        }
                        if (haveDate) {
                            text = text + ", " + date;
                        }
                    } else if (haveArtist) {
                        text = text + artist;
                        if (haveDate) {
                            text = text + ", " + date;
                        }
                    } else if (haveDate) {
                        text = text + date;
                    }
                    text = text + ")";
                }
                // Only items whose hasWebUri is true get their uri appended after the title part.
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                text = item.uri;
                if ((text == null) || (text.length() == 0)) {
                    text = "";
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * The share action is pinned to the toolbar with its icon, or removed when showShareAction is
     * off. The refresh item survives only when needRefresh is set. A refresh animation requested
     * before the menu existed starts now, because the item can now be found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu entries matching the stored modes are checked. Any
        // shuffle mode other than SEQUENTIAL checks the "on" entry. Any repeat mode other than
        // ONE_TRACK and ALL_TRACKS checks "off".
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                MenuItem subItem;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    subItem = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    subItem = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subItem;
                Playlist.RepeatMode mode = getRepeatMode();
                int subId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        subId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                subItem = subMenu.findItem(subId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;
        // Shuffle choices leave handled false, so after the mode is applied the item is still
        // passed to the superclass. Repeat choices are applied only when a playlist exists;
        // otherwise they also fall through to the superclass.
        switch (id) {
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            // Stop is sent as a start request carrying the service's own stop action, so the
            // service handles it in its command path. Without a bound service nothing is sent, but
            // the item still counts as handled.
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";
                // The share text is chosen in this order. First comes the service's now-playing
                // text, when it has a prepared track and the text is not the no_track placeholder,
                // followed by the current item's web uri. Otherwise the activity's current item is
                // used, if one is selected.
                if ((audioService != null) && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null) {
                        if ((nowPlayingText.length() > 0) && !nowPlayingText.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlayingText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.hasWebUri())) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += audioItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem current = playlist.getCurrentItem();
                    text = getNowPlayingText(current);
                }
                // If nothing else is available, the text is R.string.listening_to filled with the
                // label.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                // Scrolls only when the service is playing this activity's list and is not
                // stopped. The row index comes from the activity's playlist.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The list position and player state are saved first because refreshAdapter, which
                // runs when PLAYLIST_EXPANDED arrives, scrolls back to the stored listIndex.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Selects the row, hands the activity's playlist to the service and sends a play request for
     * that index. If the adapter or the service is missing, only the playlist's current index
     * changes. When the service is not bound yet, the same intent is used to bind, and
     * updateControls then runs from onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView recyclerView = this.recyclerView;
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem titleItem = null;
        if (adapter != null) {
            titleItem = (AudioItem) adapter.getItem(position);
        }
        if ((titleItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Starts SetRingtoneService for one row after local checks. External storage must be mounted
     * and the playlist and item must exist. Live streams are refused, and so is the phone ringtone
     * type on devices without telephony. Each refusal shows a toast naming the sound type, and the
     * service's answer arrives on SetRingtoneReceiver.
     */
    private void setAsRingtone(final int position, final int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Context context = this;
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String text = getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType));
                        Toast.makeText(context, text, Toast.LENGTH_LONG)
                                .show();
                    } else if (!isPhoneAvailable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(context, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(context, SetRingtoneService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        context.startService(intent);
                    }
                } else {
                    Toast.makeText(context, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(context, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String text = getString(
                    R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A primary color of -1 means the swatch has none, so the transport bar keeps its background.
     * The action color is applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int actionColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(actionColor);
    }

    /**
     * Takes activeColor from the given action color, or from the toolbar theme's text color when
     * -1 is passed. inactiveColor then becomes that theme's secondary text color, or stays equal
     * to activeColor when the theme attribute is absent. The transport buttons and time labels get
     * the active tint. The shuffle and repeat indicators start inactive until
     * updateShuffleIndicator and updateRepeatIndicator recolor them by mode.
     */
    private void applyThemeColors(int actionColor) {
        if (actionColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = actionColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * A device counts as a phone unless TelephonyManager reports PHONE_TYPE_NONE. When no
     * TelephonyManager is returned, it is also treated as a phone.
     */
    private boolean isPhoneAvailable() {
        boolean phoneAvailable = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            phoneAvailable = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return phoneAvailable;
    }

    /**
     * From Android 6.0 on, writing system settings needs a user grant, which
     * Settings.System.canWrite reports. Older releases need no runtime check, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted, and any other value throws
     * IllegalArgumentException. Every caller here passes one of those three.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resourceId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resourceId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resourceId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resourceId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resourceId);
    }

    /**
     * Saves what onCreate reads back. The info dialog's scroll offset is read from its scroll view
     * only while the dialog is showing. Otherwise no offset is written, and onCreate falls back to
     * 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                int scrollY = view.getScrollY();
                infoScrollY = scrollY;
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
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
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saving here keeps the list position and track state current whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainedConfig = false;
    }

    /**
     * Asks the playlist manager service to load the stored JSON list, accepting it only if it is
     * no older than maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter makes PlaylistManagerReceiver start an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.action.LOAD",
                null,
                this,
                Audio442489_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442489_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The list is handed over through the manager's static setLoadedPlaylist before the SAVE
     * request starts, so the service finds it there rather than in the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.action.SAVE",
                null,
                this,
                Audio442489_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442489_playlist.json");
        Audio442489_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Requests a fresh expansion. A list built from an expander with only the path, source, modes
     * and owner set is placed in the manager through setLoadedPlaylist, and the four resource
     * array ids travel as extras. SAVE_AFTER_EXPANDING is set, and the PLAYLIST_EXPANDED handler,
     * unlike the loaded handler, does not call savePlaylist. The intent targets the application
     * context, and the refresh animation starts at once.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio442489_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442489/playlist_867437_245788_442489";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442489_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442489_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442489_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442489_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442489_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442489_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        cacheTask = new CacheSyncTask(this);
        cacheTask.execute();
    }

    /**
     * Shows the current playlist. The adapter is created on first use and pointed at the new list
     * afterwards. A cache sync is started, and the list scrolls to the position that
     * savePlaybackState stored under listIndex, or to 0 when none is stored.
     */
    @SuppressWarnings("ConstantConditions")
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio442489);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Auto-play needs both a playlist and a bound service. It starts only when the service is
        // stopped, or is paused on a different list, so a service that is already playing is never
        // interrupted. Both requests are consumed whether or not they played. Example: launched
        // with AutoPlayTrack 3 while the service is paused on this same list, nothing plays and
        // autoPlayTrack returns to -1.
        if ((playlist != null) && (audioService != null)) {
            boolean autoPlay = false;
            if (autoPlayTrack >= 0) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        autoPlay = true;
                    }
                }
                if (autoPlay) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    autoPlay = true;
                } else if (audioService.isPaused()) {
                    if (!sameList) {
                        autoPlay = true;
                    }
                }
                if (autoPlay) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play restarts from the activity's current index, or 0 without a playlist. The
            // playlist is handed to the service first so that the index refers to this list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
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
                // When the service is playing this list, prev and next go to the service.
                // Otherwise only the activity's playlist cursor moves and the rows are redrawn, so
                // the next play starts from the new position.
                boolean playingCurrent = isPlayingCurrentPlaylist();
                if (playingCurrent) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                boolean playingCurrent = isPlayingCurrentPlaylist();
                if (playingCurrent) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        Playlist.AdvanceReason reason = Playlist.AdvanceReason.MANUAL;
                        playlist.next(reason);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
                // mode in a toast.
                String message = null;
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(mode, message);
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. An unknown
                // mode returns without changing anything.
                String message = null;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        message = getString(R.string.repeating_current_song);
                        break;
                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        message = getString(R.string.repeating_all_songs);
                        break;
                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        message = getString(R.string.repeat_is_off);
                        break;
                    default:
                        return;
                }
                setRepeatMode(mode, message);
            }
        }
    }

    /**
     * One Toast is created lazily and reused, so quick repeated taps replace the visible text
     * instead of queueing several toasts. Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            Context context = this;
            if (toast == null) {
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }
            Toast toast = this.toast;
            if (toast != null) {
                toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * The current-time view is cached in blinkView, which is also the view the blink timer hides
     * and shows.
     */
    private void setCurrentTimeText(String text) {
        TextView timeView = blinkView;
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
            blinkView = timeView;
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Caches the total-time view on first use.
     */
    private void setTotalTimeText(String text) {
        TextView timeView = totalTimeView;
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_total);
            totalTimeView = timeView;
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the text is still saved
     * with the instance state.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        TextView titleView = trackTitleView;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
            trackTitleView = titleView;
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * True only when the service is bound, the activity has a playlist, and isSameAs reports the
     * two as the same list. Seeking, the prev and next routing, the play/pause toggle and every
     * AudioServiceReceiver broadcast are gated on this.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playingCurrent = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist playing = audioService.getPlaylist();
                playingCurrent = playlist.isSameAs(playing);
            }
        }
        return playingCurrent;
    }

    /**
     * Binds again each time the screen becomes visible, since onStop unbinds. The player is bound
     * with its START action and player type 0, and the cache service under the same guard. Each
     * receiver is registered only if onStop cleared it. updateControls then refreshes the
     * transport bar from whatever service reference is held.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            // The player broadcasts changes of state, now-playing text, position and track, plus
            // errors. AudioServiceReceiver ignores all of them unless the service is playing this
            // activity's list.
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
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        updateControls();
    }

    /**
     * An expandable list is saved unless the manager is already saving or expanding. Then the
     * cache sync is cancelled, both services are unbound, the three receivers are unregistered and
     * the cached views are dropped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && (!Audio442489_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Clearing progressBar also ends progressUpdater's once-per-second loop, which runs only
        // while progressBar is set.
        trackTitleView = null;
        progressBar = null;
        stopRefreshAnimation();
        // The blink starts again from onServiceConnected after the next onStart binds.
        resetBlink();
    }

    /**
     * Cancels an outstanding track info fetch so that no fetch outlives the activity.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Codes 1, 2 and 3 are the ringtone, notification and alarm requests started in
     * checkRingtonePermission. A grant in the first result entry continues with the stored row
     * index. A denial, or an empty result as when the request is interrupted, does nothing. The
     * pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the request first so that the rationale dialog's callback and
     * onRequestPermissionsResult can reach it. Without the storage permission, it either explains
     * first, when the system says a rationale should be shown, or asks directly with requestCode.
     * With the permission, it maps code 1, 2 or 3 to a RingtoneManager type, sets the sound at
     * once and clears the pending request.
     */
    private void checkRingtonePermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String text = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        // One listener serves both OK and Cancel. Only the positive button asks
                        // for the permission, using the stored code, and any other button clears
                        // the request.
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio442489.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showConfirmDialog(text, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            int type;
            switch (requestCode) {
                case 1: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtone(itemIndex, type);
                    break;
                }
                case 2: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtone(itemIndex, type);
                    break;
                }
                case 3: {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtone(itemIndex, type);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Fills the info dialog's fields and opens it. The work is posted to the handler so that it
     * runs on the UI loop even when a fetch task calls back from another thread, and the spinner
     * dialog is removed first.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String infoScText = "";
                    String separator;
                    String infoText;
                    // Metadata counts only when it is not null and not the shared empty instance,
                    // compared by reference. The title then becomes the item title, two line
                    // separators and the reported song title: for example "Station", a blank line,
                    // then "Song". An empty song title leaves just the item title. The second text
                    // lists status, current, peak and maximum listeners and bitrate on separate
                    // lines, and the status reads online when it is nonzero.
                    if ((metadata != null) && (metadata != TrackMetadata.empty())) {
                        separator = System.getProperty("line.separator");
                        infoText = metadata.getSongTitle();
                        if (infoText.length() > 0) {
                            infoText = item.title + separator + separator + infoText;
                        } else {
                            infoText = item.title;
                        }
                        infoTitle = infoText;
                        int resId = R.string.metadata_status_offline;
                        if (metadata.status != 0) {
                            resId = R.string.metadata_status_online;
                        }
                        infoScText = getString(resId) + separator +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    } else {
                        infoTitle = item.title;
                    }
                    // Album, artist and year are not filled on this path, so those sections stay
                    // hidden. The description comes from the playlist item.
                    infoAlbum = "";
                    infoArtist = "";
                    infoYear = "";
                    infoShoutcast = infoScText;
                    infoDescription = item.description;
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasTrackHtmlChanged(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null string that differs from lastHtml; null always gives false.
     */
    private boolean hasTrackHtmlChanged(String htmlString) {
        return (htmlString != null) && !htmlString.equals(lastHtml);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stops the blink and forces the time label visible, so stopping in the middle of a blink
     * never leaves the label hidden. Nothing happens before the label has been cached.
     */
    void resetBlink() {
        if ((blinkTimer != null) && (blinkView != null)) {
            blinkTimer.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rebuilds the transport bar from the service. When the service plays this activity's list,
     * the seek bar is enabled with the track duration as its maximum, and TimeFormatter formats
     * both times, showing -1 as 0:00. The title is filled only if none is shown yet or the
     * placeholder is showing. Otherwise everything resets to the idle state with the no_track
     * title.
     */
    private void updateControls() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    progressBar.setMax(audioService.getDuration());
                    if ((trackTitleView == null) || (statusText == null) ||
                            (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String timeText = "0:00";
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        timeText = TimeFormatter.format(progress);
                    } else {
                        progressBar.setProgress(0);
                    }
                    setCurrentTimeText(timeText);
                    timeText = "0:00";
                    progress = audioService.getDuration();
                    if (progress != -1) {
                        timeText = TimeFormatter.format(progress);
                    }
                    setTotalTimeText(timeText);
                    boolean playing = audioService.isPlaying();
                    // While playing, progressUpdater takes over the once-per-second refresh of the
                    // seek bar and time.
                    if (playing) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                // Only user drags seek, and only while the service plays this list; the time label
                // follows the thumb either way. Progress changes made by code arrive with fromUser
                // false and are ignored.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                boolean playingCurrent = isPlayingCurrentPlaylist();
                                if (playingCurrent) {
                                    audioService.seekTo(progress);
                                }
                                String timeText = TimeFormatter.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // In the idle case the rows are redrawn, so that no row keeps showing a playing
                // state.
                RecyclerView recycler = this.recyclerView;
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stores the first fully visible row as listIndex, with -1 (no such row) stored as 0. When a
     * playlist exists, it also stores the player state name and the current index, all in the
     * activity's own preferences file. refreshAdapter reads listIndex back to restore the scroll
     * position.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState",  playlist.playerState.name());
                        editor.putInt("currentTrack",  playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Request code 50 is the write-settings screen opened from checkWriteSettingsPermission. The
     * result code is not used; canWriteSettings checks the grant directly. If the grant is
     * present, the stored request continues to the storage permission check; otherwise it is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingItemIndex != -1)) {
                    checkRingtonePermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * First step for setting a sound on systems that need a write-settings grant. It stores the
     * request, explains why, and on OK opens the system screen for this package with request code
     * 50. Cancelling or dismissing clears the request.
     */
    private void checkWriteSettingsPermission(final int requestCode, final int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;
        String text = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int button) {
                switch (button) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showConfirmDialog(text, listener, cancelListener);
    }

    /**
     * OK and Cancel share one listener, which tells them apart by the button constant. Dismissing
     * with back or an outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String text, DialogInterface.OnClickListener listener,
                                          DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create();
        alertDialog.show();
    }

    /**
     * Managed dialogs: id 2 is the track info view, and id 3 is the indeterminate spinner shown
     * while details are fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so that onPrepareDialog can fill it
                // and onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = dialogBuilder.create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and removes the dialog, so the next
                // showDialog(3) builds a new one. When no fetch task exists, nothing is cleared.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Runs every time a managed dialog is shown, including after recreation.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // Each section (artist, album, year, the infoShoutcast text and the description)
                // is shown with its heading and divider only when its text is nonempty, and is
                // hidden entirely otherwise. An empty title shows the track_has_no_title string
                // instead.
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    TextView infoView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (infoView != null) {
                        String text;
                        if ((infoTitle != null) && (infoTitle.length() > 0)) {
                            text = infoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        infoView.setText(text);
                    }
                    View headerView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((infoArtist != null) && (infoArtist.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(infoArtist);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((infoAlbum != null) && (infoAlbum.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(infoAlbum);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((infoYear != null) && (infoYear.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(infoYear);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((infoShoutcast != null) && (infoShoutcast.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(infoShoutcast);
                            infoView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                    headerView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((infoDescription != null) && (infoDescription.length() > 0)) {
                        if (headerView != null) {
                            headerView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (infoView != null) {
                            infoView.setText(infoDescription);
                            infoView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the dialog has laid out
                            // its contents, when the saved offset can be reached.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerView != null) {
                            headerView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (infoView != null) {
                            infoView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Showing the spinner starts the fetch that fits the item. A live item whose uri
            // differs from lastHtml gets a MetadataFetchTask, while an unchanged one shows the
            // dialog at once with empty metadata. Other items get an AssetInfoTask on an asset
            // file descriptor or a StreamInfoTask on the uri. Each task is stored in pendingTask
            // so that cancelling the spinner can stop it.
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (hasTrackHtmlChanged(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask proxyTask = new MetadataFetchTask(new Audio442489$16(this, item));
                            pendingTask = proxyTask;
                            proxyTask.execute(new String[]{item.uri});
                        } else {
                            TrackMetadata metadata = TrackMetadata.empty();
                            showTrackInfo(item, metadata);
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback trackInfoListener = new Audio442489$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                            pendingTask = assetInfoTask;
                            try {
                                String path = item.uri;
                                // Asset paths are joined to a nonempty playlist folder: for
                                // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3". If
                                // opening fails, the pending state is cleared and a runnable built
                                // around the item is posted.
                                String assetFolder = (this.playlist != null) ? this.playlist.folder : null;
                                if ((assetFolder != null) && (!"".equals(assetFolder))) {
                                    path = assetFolder + "/" + path;
                                }
                                AssetFileDescriptor assetFd = getAssets().openFd(path);
                                assetInfoTask.execute(new AssetFileDescriptor[]{assetFd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                Handler handler = this.handler;
                                if (handler != null) {
                                    handler.post(new Audio442489$18(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                            pendingTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Without a pending item there is nothing to fetch, so the spinner is
                    // dismissed, with an error toast, on the next loop pass.
                    Handler handler = this.handler;
                    if (handler != null) {
                        handler.post(new Audio442489$19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
     */
    @Override
    public void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Track info is offered only when the row's item exists. The ringtone entry appears only on
     * devices with telephony, and each sound and share entry only while its can flag is true. An
     * invalid row gets no entries at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canRingtone) {
                if (isPhoneAvailable()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (canNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuActionItem) {
        int position = menuActionItem.getItemId();
        // An item id of -1 carries no row position, so the superclass handles the item.
        if (position == -1) {
            return super.onContextItemSelected(menuActionItem);
        }
        // The group id selects the action and the item id carries the row position, both set in
        // onCreateContextMenu. Group ids 1 to 3 also serve as permission request codes.
        switch (menuActionItem.getGroupId()) {
            // Showing dialog 3 makes onPrepareDialog start the fetch for the stored pendingItem.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLive();
                        pendingItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Each sound type first checks the write-settings grant. Without it, the settings
            // screen opens, and onActivityResult later resumes with the storage permission check
            // for the same code and row.
            case 1: {
                if (canRingtone) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(1, position);
                    } else {
                        checkWriteSettingsPermission(1, position);
                    }
                }
                return true;
            }
            case 2: {
                if (canNotification) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(2, position);
                    } else {
                        checkWriteSettingsPermission(2, position);
                    }
                }
                return true;
            }
            case 3: {
                if (canAlarm) {
                    if (canWriteSettings()) {
                        checkRingtonePermission(3, position);
                    } else {
                        checkWriteSettingsPermission(3, position);
                    }
                }
                return true;
            }
            // Shares the text that getNowPlayingText builds for one row. A missing playlist or
            // item shows a toast and starts nothing.
            case 4: {
                if (canShare) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String text = getNowPlayingText(selectedItem);
                            // An empty share text falls back to the label text, as in the
                            // toolbar share action.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                return true;
            }
            // Download-then-play. A PLAY intent for this row carries the playlist id, the manager
            // prefix, the title and a pending intent that reloads the stored playlist, and it is
            // wrapped in a PendingIntent handed to the cache service as the auto-play intent.
            // Separate IdGenerator values give the two PendingIntents different request codes, so
            // the system keeps them apart. A bound cache service is called directly; otherwise a
            // DOWNLOAD intent carries the same data. Live and non-cacheable items are ignored.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        int id = IdGenerator.next();
                        Playlist selectedList = playlist;
                        String title = selectedItem.title;
                        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        if (selectedList != null) {
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", selectedList.id);
                        }
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442489_PlaylistManager.getPrefix());
                        if ((title != null) && (!title.isEmpty())) {
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio442489_PlaylistManager.createLoadIntent(this,
                                "Audio442489_playlist.json");
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));
                        PendingIntent startPendingIntent = PendingIntent.getService(this, id, intent, 0);
                        if (startPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri, false, true, startPendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", startPendingIntent);
                                startService(cacheIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            }
            // Queues a download without playing; the same rule applies, so only cacheable,
            // non-live items are queued.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if ((selectedItem != null) && selectedItem.isCacheable() && !selectedItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs a bound cache service, since no intent path exists for it.
            case 13: {
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }
            // Both ids play the row exactly as a tap does.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing; other rows are ignored.
            case 16: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            case 17: {
                if ((audioService != null) && (playlist != null)
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                return true;
            }
            // Rewinds a row. For the current track, the service seeks to 0 and the cache service's
            // stored int value for the row's uri is set to 0. For any other row only the stored
            // value changes, and only with a bound cache service. The rows are redrawn when
            // something changed.
            case 18: {
                if ((audioService != null) && (playlist != null)) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Deletes the row's cached copy, directly through a bound cache service or with a
            // DELETE intent otherwise.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(selectedItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            }
            default:
                return super.onContextItemSelected(menuActionItem);
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection() {

        // The binder exposes the service through serviceReference. Once it is bound, the controls
        // are refreshed and the blink starts if the service is paused on this list.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if ((audioService != null) && isPlayingCurrentPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // When the service already holds a nonempty list that is the same as this one, the
            // activity adopts the service's object, so both share one instance and the adapter
            // shows it. When the service holds no list or an empty one, it is given the activity's
            // list instead. A different nonempty list is left untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist service_playlist = audioService.getPlaylist();
                if ((service_playlist != null) && (service_playlist.size() != 0)) {
                    if (playlist.isSameAs(service_playlist)) {
                        playlist = service_playlist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(service_playlist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A track requested through the launch intent takes priority over the generic
                // start at track 0. As in refreshAdapter, it never interrupts active playback.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // A generic auto-play request starts track 0 without checking the service
                    // state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The indicators are repainted from the stored modes with the current colors.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only serviceBound is cleared; audioService keeps its last reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at the shared audio_cache.dat file and merges in this screen's
        // Audio442489_cache.dat, then starts a sync of the rows.
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442489_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheBound and cacheEntry are reset, while audioCacheService keeps its reference.
            cacheBound = false;
            cacheEntry = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the label. Starting with blinkState false, the first tick hides it
            // and the next shows it again. resetBlink stops the timer and leaves the label
            // visible.
            if (blinkView != null) {
                if (blinkState) {
                    blinkView.setVisibility(View.VISIBLE);
                } else {
                    blinkView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Expands the refresh item's action view when the menu exists. Otherwise it sets
     * refreshInProgress, so that onCreateOptionsMenu starts the animation once the item is
     * created.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the action view if there is one and always clears the deferred request, so a
     * pending animation does not start later.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service plays this list, so playback of another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingCurrentPlaylist();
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
     * Refreshes the seek bar and current time once per second, rescheduling itself only while the
     * service reports that it is playing. It stops when playback stops or when onStop clears
     * progressBar.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if ((audioService != null) && (progressBar != null)) {
                int progress = audioService.getCurrentPosition();
                if (progress != -1) {
                    progressBar.setProgress(progress);
                    String timeText;
                    timeText = TimeFormatter.format(progress);
                    setCurrentTimeText(timeText);
                } else {
                    progressBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * SHUFFLE keeps the current icon and gives it the active tint. SEQUENTIAL and any other mode
     * reset the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon. ALL_TRACKS and OFF share the repeat icon and differ only
     * in tint: active for ALL_TRACKS, inactive for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case ONE_TRACK: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case OFF: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * True only when a cache service is bound, the name is nonempty, and a file exists at the path
     * the service gives for that name.
     */
    private boolean hasCachedFile(String fileName) {
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    // Hands a freshly loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist tempList) {
        // When the service has no list, tempList is handed over as it is. Otherwise, if the
        // service's list does not match the activity's, the service's current track is located in
        // tempList. The service's own index is kept when it still points at the service's current
        // item; otherwise the item is searched with indexOf and then indexOfUri. An index of -1
        // leaves tempList's selection unchanged. The service's playback state is copied onto
        // tempList before the handover.
        if ((audioService != null) && (tempList != null)) {
            Playlist service_playlist = audioService.getPlaylist();
            if (service_playlist != null) {
                Playlist.prepare();
                if (!service_playlist.matches(playlist)) {
                    // If the service holds a different playlist, the method returns before
                    // setPlaylist, so the service keeps its own list and startIndex is left alone.
                    if (!service_playlist.isSameAs(tempList)) {
                        return;
                    }
                    int tempIndex = service_playlist.getCurrentIndex();
                    if ((tempIndex == -1)
                            || !AudioItem.areSame(service_playlist.getItem(tempIndex), audioService.getCurrentItem())) {
                        AudioItem tempItem = audioService.getCurrentItem();
                        if (tempItem != null) {
                            tempIndex = tempList.indexOf(tempItem);
                            if (tempIndex == -1) {
                                tempIndex = tempList.indexOfUri(tempItem.uri);
                            }
                        } else {
                            tempIndex = -1;
                        }
                    }
                    if (tempList.isValidIndex(tempIndex)) {
                        tempList.setCurrentIndex(tempIndex);
                    }
                }
                tempList.playerState = audioService.getState();
            }
            audioService.setPlaylist(tempList);
            audioService.startIndex = 0;
        }
    }

    /**
     * Brings each row's cache entry in line with the files on disk and the player's state, and
     * redraws the rows if anything changed. It reads activity fields from a background thread.
     * startCacheSync starts a new task and onStop cancels the current one.
     */
    final class CacheSyncTask extends AsyncTask<Object, String, Boolean> {
        Audio442489 activity;

        CacheSyncTask(Audio442489 parent) {
            activity = parent;
        }

        @Override
        protected Boolean doInBackground(Object... args) {
            Playlist localList = activity.playlist;
            boolean modified = false;
            if ((localList != null) && (activity.audioCacheService != null)) {
                // Both settings are read once per pass.
                boolean allowCaching = CacheSettings.isCacheEnabled();
                boolean allowAutoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Only the service's current item can be the selected row, and only when the
                    // service plays this list; otherwise a placeholder item is compared instead.
                    AudioItem selection = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int j = 0; (j < size) && !isCancelled(); ++j) {
                        AudioItem titleItem = activity.playlist.getItem(j);
                        if (titleItem != null) {
                            String url = titleItem.uri;
                            boolean songSelected = titleItem.isSameAs(selection);
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(url);
                                // The cached flag is cleared when caching is off or the file is
                                // gone. A DOWNLOADED entry without the flag gets it when caching
                                // is on and the file exists, and falls back to NONE otherwise.
                                // Either change marks the pass as modified.
                                if (cacheEntry.cached) {
                                    if (!(allowCaching && activity.hasCachedFile(url))) {
                                        activity.audioCacheService.setCached(url, false);
                                        modified = true;
                                    }
                                } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCaching && activity.hasCachedFile(url)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                // The state was read before the updates above, so an entry just
                                // reset to NONE is still judged by its old state here.
                                CacheItem.CacheState state = cacheEntry.state;
                                // With auto-download on, QUEUED entries for cacheable, non-live
                                // items are queued again. A PLAYING or STREAMING entry that is not
                                // the selected track of this list becomes STOPPED.
                                if ((allowAutoDownload) && (state == CacheItem.CacheState.QUEUED)) {
                                    if ((titleItem.isCacheable()) && (!titleItem.type.isLive())) {
                                        activity.audioCacheService.queueDownload(titleItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) && (!samePlaylist || !songSelected)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The selected track's state mirrors the service. While playing it is
                            // STREAMING or PLAYING, depending on isStreaming, and while paused it
                            // is PAUSED. The state is set even when the row had no cache entry.
                            if ((samePlaylist) && (songSelected)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    modified = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached flag and DOWNLOADED entries are checked.
                    // Rows that are already consistent are skipped with continue and do not count
                    // as modified.
                    int size = activity.playlist.size();
                    for (int j = 0; (j < size) && !isCancelled(); ++j) {
                        AudioItem titleItem = activity.playlist.getItem(j);
                        if (titleItem != null) {
                            String url = titleItem.uri;
                            if (activity.audioCacheService.contains(url)) {
                                CacheItem cacheEntry = activity.audioCacheService.getItem(url);
                                if (cacheEntry.cached) {
                                    if (allowCaching && activity.hasCachedFile(url)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCaching && activity.hasCachedFile(url)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread. The rows are redrawn only for a pass that was not cancelled
            // and changed something.
            if (!isCancelled() && result && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Mirrors player broadcasts into the transport bar, but only while the service plays this
     * activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast_action = intent.getAction();
            boolean fromCurrentContext = isPlayingCurrentPlaylist();
            if (!fromCurrentContext) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(broadcast_action)) {
                String stateName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name. After any state change, the rows are redrawn
                // and a cache sync is started.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // On stop the time resets, and a real title is cleared to an empty string
                    // while the no_track placeholder is left as it is.
                    case Stopped: {
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Paused shows the play button and starts the blinking time label, which the
                    // Playing case stops again through resetBlink.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    case Playing: {
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(broadcast_action)) {
                if (progressBar != null) {
                    // The seek position extra defaults to 0, and the broadcast is ignored while no
                    // seek bar is cached.
                    int progress = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    String timeText = TimeFormatter.format(progress);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(broadcast_action)) {
                // An empty or missing text shows the no_track placeholder. A nonempty text is
                // blanked while the service is stopped and a real title is already shown.
                String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                if ((text != null) && (text.length() != 0)) {
                    if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)) {
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(broadcast_action)) {
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(broadcast_action)) {
                // Error messages take the title slot; a missing message changes nothing.
                String error = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast_action = intent.getAction();
            if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(broadcast_action)) {
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(broadcast_action);
            }
        }
    }

    /**
     * Applies the playlist manager's results. For a loaded or expanded list, canPlayList is
     * decided before the swap: it is true when a service is bound and holds either no list or the
     * same list as the activity.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String broadcast_action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast_action)) {
                boolean canPlayList = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    canPlayList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The list comes from the manager's static slot, and the stored repeat and shuffle
                // modes override whatever modes it carries. The service is synced, the rows and
                // indicators are redrawn, and the list is saved back. A service that held no list
                // or this list then receives it.
                Playlist tempList = Audio442489_PlaylistManager.getLoadedPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    savePlaylist();
                    if (canPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast_action)) {
                expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast_action)) {
                boolean canPlayList = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().isSameAs(playlist))) {
                    canPlayList = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist tempList = Audio442489_PlaylistManager.getLoadedPlaylist();
                if (tempList != null) {
                    playlist = tempList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (canPlayList) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast_action)) {
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442489.PlaylistManager.broadcast.ERROR".equals(broadcast_action)) {
                // The status name maps to PlaylistStatus. Only an expansion error needs action,
                // which is stopping the animation.
                String error = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (error != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(error);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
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

}
