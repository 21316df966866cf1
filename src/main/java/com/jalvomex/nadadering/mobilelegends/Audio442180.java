/*
 * Runs a screen that lists an audio playlist and drives playback through a bound AudioService,
 * while AudioCacheService keeps per-track download and playback marks. onCreate either builds the
 * playlist at once from four resource arrays or asks Audio442180_PlaylistManager to load or expand
 * it, and the manager answers with local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds both services and registers three local receivers, and onStop unbinds and unregisters them
 * again. Playback changes come back from the service as broadcasts into AudioServiceReceiver,
 * which updates the seek bar, time labels, title and play/pause buttons. PlaylistCacheTask brings
 * cache marks in line with files on disk and with the playing track. Row taps and context menu
 * entries lead to playTrackAt, cache operations, a track info dialog, or setting a ringtone after
 * the write-settings and storage permissions are granted.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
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
 * The activity is its own click listener and PlaylistAdapter's item-click and context-menu
 * listener, so row taps arrive in onItemClick and row long-presses arrive in onCreateContextMenu
 * with the row's track index.
 */
public class Audio442180 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One static checker is shared by every instance of this screen and is consulted by
     * isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * -1 is replaced in onCreate with ColorUtils.getLabelResId. The share text uses it as a
     * fallback.
     */
    int labelResId = -1;
    /**
     * Both analytics constants are "Audio"; analyticsEventName lowercases the event type, giving
     * "audio_event".
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    private static final String ANALYTICS_EVENT_TYPE = "Audio";
    /**
     * Keys for the instance-state bundle, written in onSaveInstanceState and read back in
     * onCreate. STATE_GETTING_TRACK_INFO holds the parcelable pendingItem, not a flag, so its
     * presence means a track info fetch was under way.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_STATUS_TEXT = "StatusText";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    /**
     * Ids for the managed dialogs: showDialog builds them through onCreateDialog and refills them
     * through onPrepareDialog each time they are shown.
     */
    private static final int DIALOG_ID_TRACK_INFO = 2;
    private static final int DIALOG_ID_STATION_INFO = 3;
    /**
     * REQUEST_CODE_MANAGE_WRITE_SETTINGS is the startActivityForResult code for the system
     * write-settings screen. The three REQUEST_CODE_SET values also serve as runtime-permission
     * request codes, and onRequestPermissionsResult maps each back to a RingtoneManager type.
     * REQUEST_CODE_NOT_SET (-1) also marks pendingTrackIndex as empty.
     */
    private static final int REQUEST_CODE_MANAGE_WRITE_SETTINGS = 50;
    private static final int REQUEST_CODE_NOT_SET = -1;
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    private static final int REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_SET_ALARM_SOUND = 3;
    /**
     * Context menu group ids pick the action in onContextItemSelected, while the item id of every
     * entry carries the track index.
     */
    private static final int MENU_GROUP_ID_SET_RINGTONE = 1;
    private static final int MENU_GROUP_ID_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ID_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_ID_SHARE = 4;
    private static final int MENU_GROUP_ID_SHOW_TRACK_INFO = 6;
    private static final int MENU_GROUP_ID_CACHE_OP_DOWNLOAD = 11;
    private static final int MENU_GROUP_ID_CACHE_OP_PRIORITY = 12;
    private static final int MENU_GROUP_ID_CACHE_OP_CANCEL = 13;
    private static final int MENU_GROUP_ID_CACHE_OP_PLAY_FROM_CACHE = 14;
    private static final int MENU_GROUP_ID_CACHE_OP_PLAY_FROM_NETWORK = 15;
    private static final int MENU_GROUP_ID_CACHE_OP_PLAYBACK_PAUSE = 16;
    private static final int MENU_GROUP_ID_CACHE_OP_PLAYBACK_STOP = 17;
    private static final int MENU_GROUP_ID_CACHE_OP_PLAYBACK_GO_TO_BEGINNING = 18;
    private static final int MENU_GROUP_ID_CACHE_OP_DELETE = 19;
    /**
     * Name of the app-wide preferences file returned by getAppPreferences, which stores the
     * shuffle and repeat modes under PLAYLIST_MODE_KEY and REPEAT_MODE_KEY.
     */
    private static final String AUDIO_ACTIVITY_TITLE_KEY = "com.jalvomex.nadadering.mobilelegends.AudioActivity";
    /**
     * Intent actions and extras sent to AudioService and AudioCacheService. They are matched by
     * string, so each must equal the string the receiving service reads.
     */
    private static final String AUDIO_ACTION_START = "com.jalvomex.nadadering.mobilelegends.audio.action.START";
    private static final String AUDIO_ACTION_PLAY = "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY";
    private static final String AUDIO_EXTRA_TRACK_INDEX = "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX";
    private static final String AUDIO_EXTRA_PLAYER_TYPE = "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE";
    private static final String AUDIO_EXTRA_PLAYLIST_ID = "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID";
    private static final String AUDIO_EXTRA_MANAGER_PREFIX = "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String AUDIO_EXTRA_TITLE = "com.jalvomex.nadadering.mobilelegends.extra.TITLE";
    private static final String AUDIO_EXTRA_PLAYLIST_LOAD_INTENT = "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT";
    private static final String AUDIO_CACHE_ACTION_DOWNLOAD = "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD";
    private static final String AUDIO_CACHE_ACTION_DELETE = "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE";
    private static final String AUDIO_CACHE_EXTRA_FROM_URI = "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI";
    private static final String AUDIO_CACHE_EXTRA_AUTOPLAY = "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY";
    private static final String AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT = "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT";
    /**
     * Local broadcast actions from the playback service; onStart registers AudioServiceReceiver
     * for all five.
     */
    private static final String AUDIO_SERVICE_BROADCAST_STATE_CHANGED = "com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_POSITION_CHANGED = "com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_TRACK_CHANGED = "com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED";
    private static final String AUDIO_SERVICE_BROADCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR";
    private static final String AUDIO_SERVICE_EXTRA_STATE = "com.jalvomex.nadadering.mobilelegends.extra.STATE";
    private static final String AUDIO_SERVICE_EXTRA_NOW_PLAYING_TEXT = "com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT";
    private static final String AUDIO_SERVICE_EXTRA_SEEK_POSITION = "com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION";
    private static final String AUDIO_SERVICE_EXTRA_ERROR_MESSAGE = "com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE";
    /**
     * Broadcasts from SetRingtoneService and the extras setAsRingtoneOrSound puts on the intent it
     * starts.
     */
    private static final String SET_RINGTONE_SERVICE_BROADCAST_RINGTONE_SET = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET";
    private static final String SET_RINGTONE_SERVICE_BROADCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR";
    private static final String SET_RINGTONE_SERVICE_AUDIO_ITEM_EXTRA = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM";
    private static final String SET_RINGTONE_SERVICE_AUDIO_FOLDER_EXTRA = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER";
    private static final String SET_RINGTONE_SERVICE_RINGTONE_TYPE_EXTRA = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Extras understood by the playlist manager service: the file name for load and save, the
     * maximum age for load, the four resource array ids and save flag for expand, and the status
     * name carried on its error broadcast.
     */
    private static final String PLAYLIST_MANAGER_EXTRA_FILENAME = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_EXTRA_FILES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_MANAGER_EXTRA_STATUS = "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS";
    /**
     * FIRST_VISIBLE_INDEX_KEY, LAST_PLAYBACK_STATE_KEY and CURRENT_TRACK_KEY live in the
     * activity-private preferences from getPreferences, written by savePlaylistState;
     * refreshPlaylistView reads FIRST_VISIBLE_INDEX_KEY back to restore the scroll position.
     */
    private static final String FIRST_VISIBLE_INDEX_KEY = "listIndex";
    private static final String LAST_PLAYBACK_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    /**
     * Launch extras. onCreate reads EXTRA_AUTO_PLAY_TRACK only when the activity is not being
     * recreated from a saved bundle.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    /**
     * 86,400,000 ms is 24 hours. onCreate and onRestart pass it to loadPlaylist as the maximum age
     * of a saved playlist file.
     */
    private static final long RESOURCE_MAX_AGE_MILLISECONDS = 86400000L;
    /**
     * Tick of progressUpdater, which moves the seek bar once per second while the service is
     * playing.
     */
    private static final long AUDIO_HTTP_PLAYBACK_INDICATOR_INCREMENT_INTERVAL = 1000L;
    private static final int TOOLBAR_LAYOUT = R.layout.audio_main;
    /**
     * Tint used for the control icons until applyToolbarColor computes the theme-based accent and
     * secondary colors.
     */
    private static final int DFLT_AUDIO_ICON_COLOR = -536870913;
    /**
     * File name handed to the playlist manager for loading, saving and the save that follows an
     * expansion.
     */
    private static final String AUDIO_PLAYLIST_FILNAME = "Audio442180_playlist.json";
    private static final String AUDIO_PLAYLIST_MANAGER_ACTION_LOAD = "com.jalvomex.nadadering.mobilelegends.Audio442180.PlaylistManager.action.LOAD";
    private static final String AUDIO_PLAYLIST_MANAGER_ACTION_SAVE = "com.jalvomex.nadadering.mobilelegends.Audio442180.PlaylistManager.action.SAVE";
    private static final String AUDIO_PLAYLIST_MANAGER_ACTION_EXPAND = "com.jalvomex.nadadering.mobilelegends.Audio442180.PlaylistManager.action.EXPAND";
    private static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442180.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED = "com.jalvomex.nadadering.mobilelegends.Audio442180.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED = "com.jalvomex.nadadering.mobilelegends.Audio442180.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED = "com.jalvomex.nadadering.mobilelegends.Audio442180.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_MANAGER_BROADCAST_ERROR = "com.jalvomex.nadadering.mobilelegends.Audio442180.PlaylistManager.broadcast.ERROR";
    /**
     * Given to AudioCacheService on connection: the index file through useCache and the data file
     * through mergeCache.
     */
    private static final String AUDIO_CACHE_DATA_FILENAME = "Audio442180_cache.dat";
    private static final String AUDIO_CACHE_INDEX_FILENAME = "audio_cache.dat";
    /**
     * PLAYLIST_IDENTIFIER becomes "Audio442180/playlist_" followed by the key, and is set as
     * expander.path both in onCreate and in expandPlaylist, so both ways of building the list give
     * it the same path.
     */
    private static final String PLAYLIST_KEY = "867437_245788_442180";
    private static final String PLAYLIST_IDENTIFIER = "Audio442180/playlist_" + PLAYLIST_KEY;
    /**
     * Because this is white, the applyToolbarColor call at the end of onCreate takes the theme
     * lookup path for the accent color.
     */
    private static final int TOOLBAR_COLOR = Color.WHITE;
    /**
     * Content of the track info dialog. showTrackInfo fills these fields, onPrepareDialog copies
     * them into the views, and onSaveInstanceState and onCreate carry them across recreation so a
     * rotated dialog shows the same text.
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
     * The item whose info is being fetched. It is set before DIALOG_ID_STATION_INFO is shown,
     * saved in the bundle while non-null, and cleared when the fetch finishes, fails or is
     * cancelled.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * Compared by isDifferentHtml to skip a metadata fetch for a uri equal to it; volatile makes
     * the latest write visible to any thread that reads it.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Hold a ringtone request while the user goes through permission dialogs or the write-settings
     * screen, so the result callbacks know which track and which sound type to set. Both go back
     * to REQUEST_CODE_NOT_SET when the request ends in any way.
     */
    private int pendingTrackIndex = REQUEST_CODE_NOT_SET;
    private int requestCode = REQUEST_CODE_NOT_SET;
    /**
     * Last text given to setTrackTitle. It is saved across recreation and compared with the
     * no_track string to decide whether the service's now-playing text should replace it.
     */
    private String statusText;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioService audioService;
    protected RecyclerView playlistRecycler;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheBinding playbackHolder;
    private AudioCacheService audioCacheService;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tints computed by applyToolbarColor: play, pause, prev, next and the time and title labels
     * use accentColor, while the shuffle and repeat indicators use secondaryColor when their mode
     * is off.
     */
    private int accentColor = DFLT_AUDIO_ICON_COLOR;
    private int secondaryColor = DFLT_AUDIO_ICON_COLOR;
    private int toolbarColor;
    /**
     * serviceBound is set in onServiceConnected; serviceStarting is set before bindService so that
     * onStart does not bind again while a connection is pending. onStop clears both, but only when
     * the service had become bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Feature switches, checked both when the context menu is built and when one of its entries is
     * chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
     */
    private boolean showShareItem = true;
    private boolean blinkVisible = false;
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The cache task most recently started by startCacheSync; onStop cancels it.
     */
    private PlaylistCacheTask playlistTask;
    /**
     * Created with the activity and used to post dialog work, so removeDialog and showDialog run
     * after the code that is current when they are requested.
     */
    private final Handler handler = new Handler();
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when the refresh action
     * is removed; startRefreshAnimation checks it to decide whether it has to wait.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is asked for before the menu exists; onCreateOptionsMenu starts
     * the animation when it sees the flag. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu. It is set for expandable playlists and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Result of Playlist.isExpandable for this screen's resource arrays. It chooses between the
     * manager-based load and expand path and the direct build from resources, and decides whether
     * onStop and onRestart touch the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Display rotation recorded in onCreate; stays -1 when no display is returned.
     */
    private int rotationAtStart = -1;
    /**
     * Each tick flips currentTimeView between visible and invisible, so the time label blinks
     * while playback is paused. The null check lets a tick pass harmlessly before
     * setCurrentTimeText has looked the view up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration-change
     * teardown, and cleared in the next onPause.
     */
    private boolean configChanging;
    /**
     * autoPlayTrack holds a requested track index (-1 for none); autoPlayPending asks for track 0.
     * Whichever of onServiceConnected and refreshPlaylistView first sees both a playlist and a
     * service consumes them.
     */
    private int autoPlayTrack = -1;
    private boolean autoPlayPending;
    private static boolean enabled = true;
    /**
     * Example: "Audio" becomes "audio_event".
     */
    private static String analyticsEventName() {
        return ANALYTICS_EVENT_TYPE.toLowerCase() + "_event";
    }
    /**
     * Maps a RingtoneManager type to its display label for toast text; callers pass only the three
     * types below.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int resId;
        switch(ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
            // Any other type throws IllegalArgumentException.
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);                
            }
        }
        return getString(resId);
    }
    /**
     * Builds the share text for an item. Example: title "Song", no album, artist "Band", year
     * "1999" gives "Song (Band, 1999)"; a web uri then follows after a space. An item without a
     * title gives its uri alone, and a null item gives an empty inner text. The result is always
     * passed through the listening_to format.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            final String title = audioItem.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The brackets appear only when album, artist or year is non-empty, and the
                // present parts are joined by ", " in the order album, artist, year.
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying += " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                // The web address is appended only on the titled path; the untitled path below
                // already uses the uri as the whole text.
                if (audioItem.hasWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                // Without a title no bracket is built, so album, artist and year are ignored here.
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        // Both paths end in the listening_to format string, so even an empty inner text is
        // wrapped.
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }
    /**
     * The request is stored first because each later path (the rationale dialog, the system
     * permission prompt and onRequestPermissionsResult) needs it after this method returns. With
     * storage permission already granted the sound is set at once; otherwise a rationale dialog or
     * a direct permission request follows, using requestCode as the permission request code.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        int permissionCheck;
        this.requestCode = requestCode;
        pendingTrackIndex = trackIndex;
        permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            int type;
            switch (requestCode) {
                case REQUEST_CODE_SET_RINGTONE: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsRingtoneOrSound(trackIndex, type);
                    break;
                }
                case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsRingtoneOrSound(trackIndex, type);
                    break;
                }
                case REQUEST_CODE_SET_ALARM_SOUND: {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsRingtoneOrSound(trackIndex, type);
                    break;
                }
            }
            // Cleared at once, so a later permission result or dialog cannot repeat the request.
            this.requestCode = REQUEST_CODE_NOT_SET;
            pendingTrackIndex = REQUEST_CODE_NOT_SET;
            return;
        }
        // True after an earlier denial, so the user sees the reason first. OK leads to the system
        // prompt, while Cancel, any other button or backing out clears the pending request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code becomes the permission request code,
                                // which onRequestPermissionsResult maps back to a ringtone,
                                // notification or alarm type.
                                ActivityCompat.requestPermissions(Audio442180.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio442180.this.requestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio442180.this.requestCode = REQUEST_CODE_NOT_SET;
                                pendingTrackIndex = REQUEST_CODE_NOT_SET;
                                break;
                            }
                            default: {
                                Audio442180.this.requestCode = REQUEST_CODE_NOT_SET;
                                pendingTrackIndex = REQUEST_CODE_NOT_SET;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        Audio442180.this.requestCode = REQUEST_CODE_NOT_SET;
                        pendingTrackIndex = REQUEST_CODE_NOT_SET;
                    }
                });
        } else {
            // No rationale needed: the system prompt opens directly and its answer arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
        }
    }
    /**
     * Asks the playlist manager service to read the saved playlist file no older than
     * maxAgeMilliseconds. The answer comes back as PLAYLIST_LOADED, which installs the list, or as
     * PLAYLIST_NOT_LOADED, which starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        final Intent intent = new Intent(AUDIO_PLAYLIST_MANAGER_ACTION_LOAD, null,
                                         this, Audio442180_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, AUDIO_PLAYLIST_FILNAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
        startService(intent);
    }
    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }
    /**
     * Runs when AudioService is bound. It refreshes the controls, restarts the pause blink,
     * reconciles the screen's playlist with the service's, consumes any pending autoplay, and
     * finally redraws the shuffle and repeat icons from the stored modes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder exposes the service through serviceReference; if get() returns null,
                // the checks below skip the playlist work.
                ServiceBinder binder = (ServiceBinder) service;
                audioService = (AudioService) binder.serviceReference.get();
                serviceBound = true;
                // Runs before the playlist reconciliation below, so the controls first reflect
                // whatever the service is already doing.
                refreshPlaybackUi();
                // onStop stops the blink, so a service found paused on this playlist when the
                // screen returns starts blinking again here.
                if (audioService != null && isPlayingThisPlaylist()) {
                    AudioService.PlaybackState audioServiceState = audioService.getState();
                    if (audioServiceState == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
                if (playlist != null && audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // A service with no list, or an empty one, is given this screen's playlist
                    // without starting playback.
                    if (serviceList == null || serviceList.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else {
                        // A different list on the service is left alone; only a matching one is
                        // adopted, so that both sides work on one object.
                        final boolean listsMatch = playlist.isSameAs(serviceList);
                        if (listsMatch) {
                            // From here on playlist and the service list are the same object.
                            // setShuffleMode relies on hasSameOrder to avoid shuffling it twice.
                            playlist = serviceList;
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(serviceList);
                            }
                        }
                    }
                    // A pending autoplay runs only here or in refreshPlaylistView, whichever first
                    // sees both a playlist and a service. An explicit track wins over track 0, and
                    // both requests are consumed. As there, the track starts only when the service
                    // is stopped or paused on another list.
                    if (autoPlayTrack >= 0) {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
                // Icons are read from the stored preferences, which may differ from what the
                // service list carried.
                updateShuffleIcon(getShuffleMode());
                updateRepeatIcon(getRepeatMode());
            }
            // Only the flag is cleared; the audioService field keeps its last value.
            public void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
    /**
     * Runs when AudioCacheService is bound. It selects the index file, merges in this screen's
     * data file, and then starts a cache sync so that the rows show the merged cache state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) {
                ServiceBinder binder = (ServiceBinder) service;
                audioCacheService = (AudioCacheService) binder.serviceReference.get();
                cacheBound = true;
                // useCache runs before mergeCache, so the merge is applied to the index that was
                // just selected.
                audioCacheService.useCache(AUDIO_CACHE_INDEX_FILENAME);
                audioCacheService.mergeCache(AUDIO_CACHE_DATA_FILENAME);
                startCacheSync();
            }
            // The audioCacheService field is kept; only the bound flag and playbackHolder are
            // cleared.
            public void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                playbackHolder = null;
            }
        };
    /**
     * Uses the audio_main layout, which holds the music_controls stub and the recycler looked up
     * in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(TOOLBAR_LAYOUT);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return ANALYTICS_ACTIVITY_TYPE;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442180_activity_title);
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    /**
     * Asks the shared checker whether a parent screen can be reached, under the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    /**
     * Candidate parent activity class names, taken from a string-array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Builds the controls, restores saved state, reads the launch autoplay request, and then gets
     * a playlist. An expandable list is loaded through the manager unless the manager is already
     * busy; a fixed list is built at once from resources. Ads, the music volume stream, the start
     * rotation and the toolbar tint are set last.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442180_activity_title);
        // The stub is filled with the music_controls layout; View.NO_ID keeps the inflated root's
        // own id, and the stub is hidden if inflation returns nothing.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            final View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is looked up and wired only when the layout contains it, so a layout
        // without some buttons still works.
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
        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        // The recycler gets a fixed size and a vertical LinearLayoutManager; its adapter is
        // created later in refreshPlaylistView, once a playlist exists.
        playlistRecycler = (RecyclerView) findViewById(R.id.recycler);
        playlistRecycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistRecycler.setLayoutManager(layoutManager);
        // Resolved only once, while still at the -1 default; the share text falls back to this
        // label.
        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }
        boolean configChanged = false;
        // configChanged becomes true when the bundle shows the info dialog was open or a fetch was
        // pending. That value later picks a maximum age of 0 instead of one day for the playlist
        // reload.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(STATE_SHOWING_TRACK_INFO);
            configChanged = showingTrackInfo;
            lastBadHtml = bundle.getString(STATE_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) bundle.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                configChanged = true;
            }
            trackInfoTitle = bundle.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = bundle.getString(STATE_STATUS_TEXT);
            // A saved status line is put back into the title view at once, before the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = bundle.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        final Intent intent = getIntent();
        // A recreated screen does not play the launch intent's track again.
        if (intent != null && bundle == null) {
            // -1 (no extra) leaves no explicit track to play.
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            final boolean fromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        // Cleared on every creation, so only autoPlayTrack can carry an autoplay request out of
        // onCreate.
        autoPlayPending = false;
        // When the manager is not already loading or expanding, this screen decides how to get its
        // list. If the manager is busy, the flags come from the bundle, or are recomputed on a
        // fresh start, and the manager's later broadcast delivers the list.
        if (!Audio442180_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442180_track_types, R.array.Audio442180_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch loads with a maximum age of 86,400,000 ms, while a
                // recreation with the info dialog open or a fetch pending passes 0L.
                final boolean shouldReload = !showingTrackInfo && !configChanged;
                final long maxAgeMilliseconds;
                if (shouldReload) {
                    maxAgeMilliseconds = RESOURCE_MAX_AGE_MILLISECONDS;
                } else {
                    maxAgeMilliseconds = 0L;
                }
                loadPlaylist(maxAgeMilliseconds);
            } else {
                // A fixed list is built here with the same path, source and stored modes as
                // expandPlaylist uses, then shown at once without the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_IDENTIFIER;
                final Playlist.PlaylistExpander withResources = expander.fromResources(this, R.array.Audio442180_track_files,
                                   R.array.Audio442180_track_titles,
                                   R.array.Audio442180_track_descriptions,
                                   R.array.Audio442180_track_types);
                withResources.source = Playlist.PlaylistSource.AUTOMATIC;
                withResources.shuffleMode = getShuffleMode();
                withResources.repeatMode = getRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshPlaylistView();
            }
        } else {
            // On a recreation, playlistExpandable and needRefreshAction were restored from the
            // bundle, so they are recomputed only on a fresh start.
            if (bundle == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442180_track_types, R.array.Audio442180_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows that a running expansion is still in progress; the animation waits for the
            // menu if it does not exist yet.
            if (Audio442180_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Records the rotation at creation time.
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotationAtStart = display.getRotation();
        }
        // White sends applyToolbarColor down its theme path to derive the icon tints;
        // onToolbarSwatchReady may later tint again.
        applyToolbarColor(TOOLBAR_COLOR);
    }
    /**
     * Reloads the ad into the same container onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    /**
     * Reads the player type, binds the playback and cache services unless a binding exists or is
     * pending, registers the three local receivers if absent, and shows the current playback
     * state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound under the same guard, so they are bound together once per start.
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            final Intent intent = new Intent(AUDIO_ACTION_START, null, this, AudioService.class);
            intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null; onStop unregisters it and nulls
        // the field, so one start registers each once. LocalBroadcastManager delivers only
        // broadcasts sent inside this app's process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AUDIO_SERVICE_BROADCAST_STATE_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_POSITION_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_TRACK_CHANGED);
            filter.addAction(AUDIO_SERVICE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(SET_RINGTONE_SERVICE_BROADCAST_RINGTONE_SET);
            filter.addAction(SET_RINGTONE_SERVICE_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED);
            filter.addAction(AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED);
            filter.addAction(AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(PLAYLIST_MANAGER_BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Before the service connects, audioService may still be null, and the controls show the
        // no-track state.
        refreshPlaybackUi();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Saves the scroll position, playback state and current index on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configChanging = false;
    }
    /**
     * Writes the playlist file, cancels the cache task, unbinds both services, unregisters all
     * receivers, drops cached view references, and stops the refresh animation and blink.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Saving is skipped while the manager is already saving or expanding.
        if (playlistExpandable && !Audio442180_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        // The task reads activity fields from a worker thread, so it is cancelled before the
        // services go away.
        if (playlistTask != null) {
            playlistTask.cancel(true);
            playlistTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // With trackTitleView null, the next refreshPlaybackUi looks the view up again and takes
        // the service's now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
        // Started again in onServiceConnected when the next start finds the service paused.
        stopBlinking();
    }
    /**
     * Cancels any track info fetch before teardown and drops the references to the pending item
     * and the service.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
    /**
     * For expandable lists it follows the manager's status: EXPANDED starts a new expansion, SAVED
     * reloads the file with a one-day maximum age, and any other status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            final PlaylistStatus status = Audio442180_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                final long milliseconds = Audio442180.RESOURCE_MAX_AGE_MILLISECONDS;
                loadPlaylist(milliseconds);
            }
        }
    }
    /**
     * Marks a configuration-change teardown before deferring to the base class.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Stores the dialog content, flags and status line. The scroll offset is written only while
     * the info dialog is shown and its scroll view exists; otherwise onCreate reads the default 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        bundle.putString(STATE_LAST_BAD_7_HTML, lastBadHtml);
        bundle.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // Example: a dialog scrolled to 240 px saves 240, and onPrepareDialog posts scrollTo(0,
        // 240) after the restore.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        bundle.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(STATE_STATUS_TEXT, statusText);
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    /**
     * A non-white swatch becomes the background of the controls bar, and the icons are tinted with
     * the toolbar color that is passed in.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int toolbarColor) {
        if (color != Color.WHITE) {
            this.toolbarColor = color;
            final LinearLayout buttons = (LinearLayout) findViewById(R.id.music_controls);
            if (buttons != null) {
                buttons.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColor(toolbarColor);
    }
    /**
     * White takes the accent color from the toolbar theme's text color; any other color is used as
     * the accent directly. The secondary color comes from the theme's secondary text color derived
     * from the accent, or equals the accent if the theme attribute is missing. The icons are
     * tinted with SRC_IN and the labels are recolored.
     */
    private void applyToolbarColor(int toolbarColor) {
        if (toolbarColor == Color.WHITE) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                toolbarColor = accentColor;
            }
        } else {
            accentColor = toolbarColor;
        }
        // Stays equal to the accent when the theme has no toolbar_theme attribute.
        secondaryColor = accentColor;
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }
        final ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        final TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(accentColor);
        }
        final ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(accentColor);
        }
    }
    @Override
    protected void onUserLeaveHint() {
    }
    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown; any repeat value outside the three known ones checks "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem shuffleitem = menu.findItem(R.id.shuffle_mode);
        if (shuffleitem != null) {
            final SubMenu subMenu = shuffleitem.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode currentMode = getShuffleMode();
                final int id;
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                final MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        final MenuItem repeatitem = menu.findItem(R.id.repeat_mode);
        if (repeatitem != null) {
            final SubMenu subMenu = repeatitem.getSubMenu();
            if (subMenu != null) {
                int id = 0;
                final Playlist.RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    } case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    } case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    } default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                final MenuItem item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Inflates the options menu, then keeps the share action as a permanent toolbar icon or
     * removes it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareItem) {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    final Drawable shareIcon = getResources().getDrawable(R.drawable.ic_share_black_24dp);
                    shareItem.setIcon(shareIcon);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Keeps the refresh item for expandable lists and starts any animation asked for before
        // the menu existed; otherwise the item is removed and refreshMenuItem is set to null.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Calls the base class's three-argument variant with the inflater and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    /**
     * Each case sets handled; items left unhandled go to super.onOptionsItemSelected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Scrolls only when the service is playing or paused on this playlist; otherwise a
            // toast says there is no current track.
            case R.id.goto_current_track: {
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the scroll position and state first, because expansion replaces the playlist
            // and refreshPlaylistView then restores the saved first row.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();
                final String eventName = analyticsEventName();
                final String categoryName = getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // With a prepared service, the text is "listening to" the now-playing text, skipped
            // when that text is empty or equals no_track, followed by the current item's web uri.
            // Otherwise the screen's current item is used. An empty result falls back to the app
            // label.
            case R.id.share: {
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    final String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, trackTitle);
                    }
                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Example: with no service and no current track, text stays empty and the share
                // reads "listening to" plus the label.
                final String shareText = text.length() == 0
                        ? getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId)) : text;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                handled = true;
                break;
            }
            // These two shuffle cases leave handled false, so the item also reaches
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Sends the service's own stop action through startService; without a service the item
            // is still treated as handled.
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        // Every case sets handled before this point.
        if (!handled) {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    /**
     * Returning from the system write-settings screen, a pending ringtone request continues to the
     * storage-permission step if the setting is now allowed; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_CODE_MANAGE_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (this.requestCode != REQUEST_CODE_NOT_SET && pendingTrackIndex != REQUEST_CODE_NOT_SET) {
                        setRingtoneWithPermission(this.requestCode, pendingTrackIndex);
                    }
                } else {
                    this.requestCode = REQUEST_CODE_NOT_SET;
                    pendingTrackIndex = REQUEST_CODE_NOT_SET;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    /**
     * A granted result sets the sound for the stored track; a denied one does nothing more. The
     * stored request is cleared afterwards for every code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_CODE_SET_NOTIFICATION_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_CODE_SET_ALARM_SOUND: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // Cleared whatever the outcome, so a later permission result for another feature cannot
        // reuse this track.
        this.requestCode = REQUEST_CODE_NOT_SET;
        pendingTrackIndex = REQUEST_CODE_NOT_SET;
    }
    /**
     * Builds an empty expander with the stored modes as the manager's current playlist, then
     * passes the four resource array ids and asks for a save after expanding. The manager answers
     * with PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both stop the animation started
     * here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent(AUDIO_PLAYLIST_MANAGER_ACTION_EXPAND,
                                                null, getApplicationContext(), Audio442180_PlaylistManager.class);
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_IDENTIFIER;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442180_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILES_RES_ID, R.array.Audio442180_track_files);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TITLES_RES_ID, R.array.Audio442180_track_titles);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio442180_track_descriptions);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_TRACK_TYPES_RES_ID, R.array.Audio442180_track_types);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, AUDIO_PLAYLIST_FILNAME);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(intent);
        startRefreshAnimation();
    }
    /**
     * Starts a PlaylistCacheTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // The activity field is set before execute because doInBackground reads the playlist and
        // both services through it.
        playlistTask = new PlaylistCacheTask();
        playlistTask.activity = this;
        playlistTask.execute();
    }
    /**
     * Creates the adapter on first use or swaps in the current playlist, then starts a cache sync,
     * restores the saved first visible row, and consumes any pending autoplay when a service is
     * present.
     */
    private void refreshPlaylistView() {
        if (playlistRecycler == null) {
            return;
        }
        final RecyclerView.Adapter<?> currentAdapter = playlistRecycler.getAdapter();
        if (currentAdapter == null) {
            final int layoutId = R.layout.audio_list_row_audio442180;
            // This activity is passed for the context and listener arguments, matching the adapter
            // interfaces it implements.
            playlistRecycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutId));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) currentAdapter;
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // Example: a saved first row of 12 scrolls the list back to row 12; without a saved value
        // it goes to row 0.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int firstPosition = preferences.getInt(FIRST_VISIBLE_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstPosition);
            }
        }
        // Without a service the autoplay requests stay pending until onServiceConnected handles
        // them.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());
                // The explicit autoplay plays only if the service is stopped, or is paused on a
                // different list. Otherwise the request is dropped without playing.
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }
    /**
     * Runs on every showDialog, after onCreateDialog on first use. For track info it copies the
     * stored fields into the views; for station info it starts the fetch that fills them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Only fills the views while the info flag is set and the view from onCreateDialog
            // exists.
            case DIALOG_ID_TRACK_INFO: {
                if (showingTrackInfo && trackInfoView != null) {
                    final TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        String title = trackInfoTitle;
                        if (title == null || title.length() <= 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleView.setText(title);
                    }
                    final View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section has a heading, a separator line and a text view that are shown
                    // together when their field is non-empty and hidden together when it is empty.
                    // The album, year, station and description sections below follow the same
                    // rule.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeadingView != null) {
                            artistHeadingView.setVisibility(View.GONE);
                        }
                        if (artistLineView != null) {
                            artistLineView.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLineView = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeadingView != null) {
                            albumHeadingView.setVisibility(View.GONE);
                        }
                        if (albumLineView != null) {
                            albumLineView.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLineView = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeadingView != null) {
                            yearHeadingView.setVisibility(View.GONE);
                        }
                        if (yearLineView != null) {
                            yearLineView.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeadingView != null) {
                            shoutcastHeadingView.setVisibility(View.GONE);
                        }
                        if (shoutcastLineView != null) {
                            shoutcastLineView.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after the new text has been
                            // laid out; trackInfoScrollY is 0 for a fresh dialog and the saved
                            // offset after recreation.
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
                    } else {
                        if (descriptionHeadingView != null) {
                            descriptionHeadingView.setVisibility(View.GONE);
                        }
                        if (descriptionLineView != null) {
                            descriptionLineView.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // Live items fetch metadata from their uri, unless the uri equals lastBadHtml, in
            // which case the dialog opens with empty metadata. Asset items are read through a file
            // descriptor by AssetInfoTask, and other items by StreamInfoTask on their uri. Each
            // task is kept in currentTask so that cancelling the dialog can stop it.
            case DIALOG_ID_STATION_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    final boolean isLive = item.type.isLive();
                    if (isLive) {
                        final String uri = item.uri;
                        // isDifferentHtml is false for a null uri as well, so that case also shows
                        // empty metadata.
                        if (isDifferentHtml(uri)) {
                            pendingItem = item;
                            MetadataFetchTask.DownloadListener listener = new Audio442180$16(this, item);
                            final MetadataFetchTask task = new MetadataFetchTask(listener);
                            currentTask = task;
                            task.execute(uri);
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        // pendingItem is set again so that the fetch survives recreation through
                        // the bundle.
                        pendingItem = item;
                        TrackInfoCallback listener = new Audio442180$17(this, item);
                        final boolean isAssetFile = item.isAsset();
                        if (isAssetFile) {
                            final AssetInfoTask task = new AssetInfoTask(listener);
                            currentTask = task;
                            try {
                                String filename = item.uri;
                                // Example: folder "sounds" and uri "a.mp3" open the asset
                                // "sounds/a.mp3"; a null or empty folder leaves "a.mp3".
                                final String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    // The fallback is posted rather than run here, because this
                                    // code runs while showDialog is still showing this dialog.
                                    handler.post(new Audio442180$18(this, item));
                                }
                            }
                        } else {
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            currentTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // A restore without a pending item has nothing to fetch, so the dialog is
                    // dismissed with the error toast.
                    if (handler != null) {
                        handler.post(new Audio442180$19(this));
                    }
                }
                break;
            }
        }
    }
    /**
     * Track info inflates its view once and keeps it in trackInfoView for onPrepareDialog; OK or
     * cancel clears showingTrackInfo, so a later save does not reopen the dialog. Station info is
     * an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_ID_TRACK_INFO: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {public void onClick(DialogInterface dialog, int which) {showingTrackInfo = false;}}).setOnCancelListener(new DialogInterface.OnCancelListener() {public void onCancel(DialogInterface dialog) {showingTrackInfo = false;}});
                return builder.create();
            } case DIALOG_ID_STATION_INFO: {
                final ProgressDialog dialog = new ProgressDialog(Audio442180.this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling cancels the fetch and removes the dialog, so the next showDialog
                // builds a new one. This happens only when a task is running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_ID_STATION_INFO);
                        }
                    }
                });
                return dialog;
            }
        }
        return super.onCreateDialog(id);
    }
    /**
     * Dispatches the control buttons by view id; clicks without a bound service have no effect on
     * playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            if (viewId == R.id.play) {
                // Play hands this screen's playlist to the service and plays its current index (0
                // when there is no playlist) through the service's play action.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(AUDIO_EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
                    startService(intent);
                    final String eventName = analyticsEventName();
                    final String categoryName = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service plays another list, prev and next only move this list's cursor
                // and redraw the rows, without playing anything.
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter<?> adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter<?> adapter = playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        final String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle; the toast names the new state.
                final Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final String message = getString(R.string.audio_shuffle_is_on);
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(newMode, message);
                } else {
                    final String message = getString(R.string.audio_shuffle_is_off);
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(newMode, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step with its
                // own toast.
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF: {
                        final String text = getString(R.string.repeating_current_song);
                        final Playlist.RepeatMode nextMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(nextMode, text);
                        break;
                    }
                    case ONE_TRACK: {
                        final String text = getString(R.string.repeating_all_songs);
                        final Playlist.RepeatMode nextMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(nextMode, text);
                        break;
                    }
                    case ALL_TRACKS: {
                        final String text = getString(R.string.repeat_is_off);
                        final Playlist.RepeatMode nextMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(nextMode, text);
                        break;
                    }
                }
            }
        }
    }
    /**
     * The view is made visible at once, so a stopped blink never leaves it hidden.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * Shows progress by expanding the refresh item's action view.
     */
    private void startRefreshAnimation() {
        boolean startWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startWhenReady = false;
        } else {
            // menu not created yet, start once it is
            startWhenReady = true;
        }
        startProgressWhenReady = startWhenReady;
    }
    /**
     * Collapses the action view if it exists and also drops any animation waiting for the menu.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, because onCreateContextMenu adds every entry
        // with itemId = trackIndex. The group id selects the action. An id of -1 is passed to
        // super untouched.
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            // Pause and stop check that the service plays this list and that the row is its
            // current track before sending the action.
            final int groupId = item.getGroupId();
            switch (groupId) {
                case MENU_GROUP_ID_CACHE_OP_PLAYBACK_PAUSE : {
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the service is playing this playlist and
                        // the track is its current one. Otherwise they fall out of the switch.
                        final boolean availableFound = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (availableFound) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                case MENU_GROUP_ID_CACHE_OP_PLAYBACK_STOP : {
                    if (audioService != null && playlist != null) {
                        final boolean availableFound = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (availableFound) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                }
                // On the current playing row, the service seeks to 0 and the stored per-uri value
                // is reset; on any other row, only the stored value is reset, and only when the
                // cache service is bound. The rows are then redrawn.
                case MENU_GROUP_ID_CACHE_OP_PLAYBACK_GO_TO_BEGINNING : {
                    if (audioService != null && playlist != null) {
                        final boolean availableFound = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean refresh = false;
                        if (availableFound) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIntValue(playlist.getUri(trackIndex), 0);
                            }
                            refresh = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setIntValue(playlist.getUri(trackIndex), 0);
                                refresh = true;
                            }
                        }
                        if (refresh) {
                            final RecyclerView.Adapter<?> adapter = playlistRecycler.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Downloads a cacheable, non-live item and attaches a PendingIntent that plays it
                // on this playlist once the download is done. Fresh request codes from IdGenerator
                // keep each PendingIntent separate, since intents with the same request code and
                // equal contents resolve to the same PendingIntent.
                case MENU_GROUP_ID_CACHE_OP_DOWNLOAD : {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            final int nextId = IdGenerator.next();
                            final Playlist listForItem = playlist;
                            final String itemTitle = audioItem.title;
                            final Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this, AudioService.class);
                            playIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX, trackIndex);
                            playIntent.putExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
                            if (listForItem != null) {
                                final String listKey = listForItem.id;
                                playIntent.putExtra(AUDIO_EXTRA_PLAYLIST_ID, listKey);
                            }
                            // The manager's extra prefix and a PendingIntent that reloads the
                            // playlist file travel with the play intent.
                            final String prefix = Audio442180_PlaylistManager.getExtraPrefix();
                            playIntent.putExtra(AUDIO_EXTRA_MANAGER_PREFIX, prefix);
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra(AUDIO_EXTRA_TITLE, itemTitle);
                            }
                            final Intent loadIntent = Audio442180_PlaylistManager.createLoadIntent(this, AUDIO_PLAYLIST_FILNAME);
                            final int loadRequestCode = IdGenerator.next();
                            final PendingIntent loadPendingIntent =
                                    PendingIntent.getService(this, loadRequestCode, loadIntent, 0);
                            playIntent.putExtra(AUDIO_EXTRA_PLAYLIST_LOAD_INTENT, loadPendingIntent);
                            final PendingIntent pendingIntent =
                                    PendingIntent.getService(this, nextId, playIntent, 0);
                            // The bound cache service is called directly; without it, a DOWNLOAD
                            // intent with autoplay starts the service instead.
                            if (pendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent svcIntent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                    svcIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, audioItem.uri);
                                    svcIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, true);
                                    svcIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY_INTENT, pendingIntent);
                                    startService(svcIntent);
                                }
                                final String eventName = analyticsEventName();
                                final String categoryName = getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                }
                // Queues a cacheable, non-live item for download without autoplay, using the bound
                // cache service or a DOWNLOAD intent.
                case MENU_GROUP_ID_CACHE_OP_PRIORITY : {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                final Intent svcIntent = new Intent(AUDIO_CACHE_ACTION_DOWNLOAD, null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, audioItem.uri);
                                svcIntent.putExtra(AUDIO_CACHE_EXTRA_AUTOPLAY, false);
                                startService(svcIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // Cancelling needs the bound cache service; without it the case falls out of the
                // switch.
                case MENU_GROUP_ID_CACHE_OP_CANCEL : {
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;
                }
                // Both the cache and network entries call playTrackAt; the source is not chosen
                // here.
                case MENU_GROUP_ID_CACHE_OP_PLAY_FROM_CACHE : {
                    playTrackAt(trackIndex);
                    final String eventName = analyticsEventName();
                    final String categoryName = getActivityTitleForAnalytics();
                    return true;
                }
                case MENU_GROUP_ID_CACHE_OP_PLAY_FROM_NETWORK : {
                    playTrackAt(trackIndex);
                    final String eventName = analyticsEventName();
                    final String categoryName = getActivityTitleForAnalytics();
                    return true;
                }
                // Deletes the cached copy through the bound service, or through a DELETE intent
                // when it is not bound.
                case MENU_GROUP_ID_CACHE_OP_DELETE : {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                final Intent svcIntent = new Intent(AUDIO_CACHE_ACTION_DELETE, null, getApplicationContext(), AudioCacheService.class);
                                svcIntent.putExtra(AUDIO_CACHE_EXTRA_FROM_URI, audioItem.uri);
                                startService(svcIntent);
                            }
                            return true;
                        }
                    }
                    break;
                }
                // If the app may already write system settings, the flow goes straight to the
                // storage-permission step; otherwise the user is first sent to the write-settings
                // screen, and onActivityResult continues from there.
                case MENU_GROUP_ID_SET_RINGTONE: {
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_RINGTONE, trackIndex);
                        }
                        return true;
                    }
                    break;
                }
                case MENU_GROUP_ID_SET_NOTIFICATION_SOUND: {
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_NOTIFICATION_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                }
                case MENU_GROUP_ID_SET_ALARM_SOUND: {
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
                        } else {
                            requestWriteSettingsPermission(REQUEST_CODE_SET_ALARM_SOUND, trackIndex);
                        }
                        return true;
                    }
                    break;
                }
                // Shares the row's text. A missing playlist or item shows an error toast instead.
                case MENU_GROUP_ID_SHARE : {
                    if (shareEnabled) {
                        int itemTextId = 0;
                        Intent createChooserIntent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(trackIndex);
                            if (playlistItem != null) {
                                String text = buildNowPlayingText(playlistItem);
                                if (text.length() == 0) {
                                    final String label = ColorUtils.getLabel(this, labelResId);
                                    text = getString(R.string.listening_to, label);
                                }
                                final Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                                createChooserIntent = intent;
                            } else {
                                itemTextId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            itemTextId = R.string.error_no_playlist;
                        }
                        if (createChooserIntent != null) {
                            startActivity(createChooserIntent);
                            return true;
                        }
                        Toast.makeText(this, itemTextId, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // pendingItem is set before showDialog, because onPrepareDialog reads it to start
                // the info fetch.
                case MENU_GROUP_ID_SHOW_TRACK_INFO: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            final boolean isStream = audioItem.type.isLive();
                            pendingItem = audioItem;
                            showDialog(DIALOG_ID_STATION_INFO);
                        }
                    }
                    return true;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        // Cases that break out of the switch still arrive here, so every group except the default
        // one reports the item as handled.
        return true;
    }
    /**
     * Negative indexes are ignored; any other row plays at once.
     */
    @Override
    public void onItemClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        final String eventName = analyticsEventName();
        final String categoryName = getActivityTitleForAnalytics();
    }
    /**
     * Builds the row menu only for a valid index; every entry's item id is the track index, which
     * onContextItemSelected reads back.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            final AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_ID_SHOW_TRACK_INFO, trackIndex, Menu.NONE,
                         R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only on devices with a phone radio; notification and
            // alarm entries depend only on their switches.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_GROUP_ID_SET_RINGTONE, trackIndex, Menu.NONE,
                         R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_GROUP_ID_SET_NOTIFICATION_SOUND, trackIndex, Menu.NONE,
                         R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_GROUP_ID_SET_ALARM_SOUND, trackIndex, Menu.NONE,
                         R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_GROUP_ID_SHARE, trackIndex, Menu.NONE,
                         R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * True only with a service, a playlist, and the service playing a list that isSameAs this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }
    /**
     * Resets the controls when this list is not the one playing. Otherwise it enables seeking,
     * loads duration, position and title from a prepared service, starts the progress ticker while
     * playing, and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                final String text = getString(R.string.no_track);
                setTrackTitle(text);
                stopBlinking();
                final RecyclerView.Adapter<?> adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when the view reference was dropped
                    // or the title is empty or no_track, so a status line or error already shown
                    // stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        final String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }
                    final int seekTimeMilliseconds = audioService.getCurrentPosition();
                    final String seekTime;
                    // The service reports -1 when it has no position; the label then shows "0:00".
                    if (seekTimeMilliseconds != -1) {
                        seekBar.setProgress(seekTimeMilliseconds);
                        seekTime = TimeFormatter.format(seekTimeMilliseconds);
                    } else {
                        seekBar.setProgress(0);
                        seekTime = "0:00";
                    }
                    setCurrentTimeText(seekTime);
                    final int totalTimeMilliseconds = audioService.getDuration();
                    final String totalTime;
                    if (totalTimeMilliseconds != -1) {
                        totalTime = TimeFormatter.format(totalTimeMilliseconds);
                    } else {
                        totalTime = "0:00";
                    }
                    setTotalTimeText(totalTime);
                    if (audioService.isPlaying()) {
                        // One tick is posted here; progressUpdater then posts the next one while
                        // playback continues.
                        seekBar.postDelayed(progressUpdater, AUDIO_HTTP_PLAYBACK_INDICATOR_INCREMENT_INTERVAL);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A user drag seeks the service only when it plays this list; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            final String seekTime = TimeFormatter.format(progress);
                            setCurrentTimeText(seekTime);
                        }
                    }
                    public void onStartTrackingTouch(SeekBar seekBar) {}
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }
    /**
     * Moves the seek bar and the time label, then posts itself again only while the service is
     * playing, so the ticks end on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null) {
                    if (seekBar != null) {
                        int newTime = audioService.getCurrentPosition();
                        if (newTime != -1) {
                            seekBar.setProgress(newTime);
                            String text = TimeFormatter.format(newTime);
                            setCurrentTimeText(text);
                        } else {
                            seekBar.setProgress(newTime);
                            setCurrentTimeText("0:00");
                        }
                        // Without a seek bar, for example after onStop dropped it, no further tick
                        // is posted.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, AUDIO_HTTP_PLAYBACK_INDICATOR_INCREMENT_INTERVAL);
                        }
                    }
                }
            }
        };
    /**
     * Pause is shown only when playing is true and the service is playing this list; in every
     * other case play is shown.
     */
    private void updatePlayPauseButtons(boolean playing) {
        final boolean isPlayingThisPlaylist = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * statusText is recorded even when no title view exists, so the text can still be saved and
     * restored.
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
     * The view is looked up once and then cached; onStop does not drop this reference.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
     * The playlist is published to the manager's static holder before the service starts, because
     * the intent carries only the file name.
     */
    private void savePlaylistToFile() {
        final Intent intent = new Intent(AUDIO_PLAYLIST_MANAGER_ACTION_SAVE,
                                         null, this, Audio442180_PlaylistManager.class);
        intent.putExtra(PLAYLIST_MANAGER_EXTRA_FILENAME, AUDIO_PLAYLIST_FILNAME);
        Audio442180_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    /**
     * Marks the track current, then hands the playlist to the service and starts the play action
     * with the index. Nothing is sent unless the adapter has an item at that index and the service
     * exists.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) playlistRecycler.getAdapter();
        // The item is read through the adapter, so an index outside the shown rows sends nothing
        // to the service.
        final AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra(AUDIO_EXTRA_TRACK_INDEX, trackIndex);
            startService(startIntent);
            // With the view reference dropped, the next refreshPlaybackUi takes the new track's
            // title from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarting = true;
                bindService(startIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }
    /**
     * An index of -1 means no row is fully visible, and it is stored as 0. playlist.playerState
     * must be non-null whenever a playlist exists, or name() throws.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt(FIRST_VISIBLE_INDEX_KEY, index);
                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playerState;
                        editor.putString(LAST_PLAYBACK_STATE_KEY, state.name());
                        int currentIndex = playlist.getCurrentIndex();
                        editor.putInt(CURRENT_TRACK_KEY, currentIndex);
                    }
                    // commit writes synchronously, so the values are on disk before the pause
                    // finishes.
                    editor.commit();
                }
            }
        }
    }
    /**
     * Checks, in order: mounted external storage, a playlist, a valid item, a non-live item, and a
     * phone radio for the ringtone type. Passing all of them starts SetRingtoneService with the
     * item, the playlist folder and the type; each failure shows its own toast.
     */
    private void setAsRingtoneOrSound(int trackIndex, int ringtoneType) {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        final String message = getString(R.string.unable_to_set_live_stream,
                                                         getRingtoneTypeLabel(ringtoneType));
                        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            final Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra(SET_RINGTONE_SERVICE_AUDIO_ITEM_EXTRA, item);
                            intent.putExtra(SET_RINGTONE_SERVICE_AUDIO_FOLDER_EXTRA, playlist.folder);
                            intent.putExtra(SET_RINGTONE_SERVICE_RINGTONE_TYPE_EXTRA, ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    final String message = getString(R.string.error_could_not_get_selected_item);
                    final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final String message = getString(R.string.error_no_playlist);
                final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
            final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }
    /**
     * Stores the request, then asks the user; OK opens the system write-settings screen for this
     * package, and its result returns to onActivityResult as REQUEST_CODE_MANAGE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.requestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // Opens the per-app page for this package name.
                            final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                            startActivityForResult(intent, REQUEST_CODE_MANAGE_WRITE_SETTINGS);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE: {
                            Audio442180.this.requestCode = REQUEST_CODE_NOT_SET;
                            pendingTrackIndex = REQUEST_CODE_NOT_SET;
                            break;
                        }
                        default: {
                            Audio442180.this.requestCode = REQUEST_CODE_NOT_SET;
                            pendingTrackIndex = REQUEST_CODE_NOT_SET;
                            break;
                        }
                    }
                }
            }, new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Audio442180.this.requestCode = REQUEST_CODE_NOT_SET;
                    pendingTrackIndex = REQUEST_CODE_NOT_SET;
                }
            });
    }
    /**
     * True for any non-null uri that differs from lastBadHtml; with lastBadHtml null, every
     * non-null uri counts as different.
     */
    private boolean isDifferentHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }
    /**
     * One Toast is reused so that a new message replaces the last one; null or empty text shows
     * nothing, as with the menu's shuffle and repeat items.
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
    /**
     * Our list is shuffled first. The service list is reshuffled only when hasSameOrder says it
     * differs from ours, and the two may be one object after onServiceConnected.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceList = audioService != null ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = newMode;
            if (newMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean playlistsMatch = playlist != null ? serviceList.hasSameOrder(playlist) : false;
                if (!playlistsMatch) {
                    serviceList.shuffle();
                }
            }
        }
        // The mode is stored in app preferences, which getShuffleMode reads as the main source.
        updateShuffleIcon(newMode);
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                final String modeName = newMode.name();
                editor.putString(PLAYLIST_MODE_KEY, modeName);
                editor.commit();
            }
        }
        showToast(message);
    }
    /**
     * Sequential resets the shuffle drawable and uses the secondary tint; shuffle keeps the
     * current drawable and uses the accent tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon;
        int shuffleColor = 0;
        shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (shuffleMode) {
                case SEQUENTIAL : {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleColor = secondaryColor;
                    break;
                }
                case SHUFFLE : {
                    shuffleColor = accentColor;
                    break;
                }
                default : {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleIcon.setColorFilter(shuffleColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Applies the mode to the service and the playlist, redraws the icon, stores the mode and
     * shows the message.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIcon(newMode);
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                final String modeName = newMode.name();
                editor.putString(REPEAT_MODE_KEY, modeName);
                editor.commit();
            }
        }
        showToast(message);
    }
    /**
     * ONE_TRACK uses the repeat-one drawable, while OFF and ALL_TRACKS use the plain repeat
     * drawable. OFF is tinted with the secondary color and the other two with the accent.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            int repeatColor = 0;
            switch (mode) {
            	case OFF : {
            		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		repeatColor = secondaryColor;
            		break;
            	} case ONE_TRACK : {
            		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            		repeatColor = accentColor;
            		break;
            	} case ALL_TRACKS : {
            		// The colorPrimary filter set here is replaced by the SRC_IN accent filter set
            		// after the switch.
            		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		repeatColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
            		repeatView.setColorFilter(repeatColor);
            		repeatColor = accentColor;
            		break;
            	} default : {
            		repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            		repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
            		return;
            	}
            }
            repeatView.setColorFilter(repeatColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * The stored name is the main source, defaulting to OFF. The playlist, then the service, is
     * consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final String repeatModeName = preferences.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            // A stored name that matches no constant makes valueOf throw IllegalArgumentException.
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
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
     * Same order as getRepeatMode: the stored name (default SEQUENTIAL), then the playlist, then
     * the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        final SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            final String shuffleModeName = preferences.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    /**
     * A named preferences file shared by every screen that opens the same name, unlike
     * getPreferences, which is private to this activity.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences(AUDIO_ACTIVITY_TITLE_KEY, MODE_PRIVATE);
    }
    /**
     * From API 23 the system grant is checked; older versions report true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    /**
     * Counts as present when no TelephonyManager is returned; otherwise a phone type of NONE means
     * there is no telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        final TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            hasTelephony = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return hasTelephony;
    }
    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(Playlist newList) {
        // Both callers assign playlist = newList before calling, so the matches test below
        // compares the service list with the new list itself. When they do not match, the new
        // list is handed over only if it is the same list as the service's. Otherwise the method
        // returns early and the service keeps playing its own list untouched.
        if (audioService != null && newList != null) {
            // When the service has a list, its current track is carried into the new list where
            // possible; in every case the new list is then handed to the service.
            final Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    // Example: the service's index is 3, but its item there differs from the item
                    // it is playing; the playing item is then found in the new list by indexOf, or
                    // by uri, say at 5, and index 5 becomes current.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newList.indexOf(currentItem);
                            if (index == -1) {
                                index = newList.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its current index
                    // unchanged.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, which savePlaylistState later
                // stores by name.
                newList.playerState = audioService.getState();
            }
            // Also reached when the service had no list, so a fresh service receives the list
            // directly.
            audioService.setPlaylist(newList);
            audioService.startIndex = 0;
        }
    }
    /**
     * Applies playback broadcasts to the controls; broadcasts about a list other than this
     * screen's are dropped before any work.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // The check runs against the service's current list at the time the broadcast is
            // received.
            final boolean currentList = isPlayingThisPlaylist();
            if (!currentList) {
                return;
            }
            if (AUDIO_SERVICE_BROADCAST_STATE_CHANGED.equals(action)) {
                final String stateName = intent.getStringExtra(AUDIO_SERVICE_EXTRA_STATE);
                final int playerTypeExtra = intent.getIntExtra(AUDIO_EXTRA_PLAYER_TYPE, 0);
                // A missing state extra makes valueOf throw NullPointerException; a name that is
                // not a PlaybackState constant throws IllegalArgumentException.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing: {
                        if (audioService != null) {
                            final String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    } case Stopped: {
                        // The seek bar is looked up again if onStop dropped it.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        final String text = statusText;
                        final String defaultText = getString(R.string.no_track);
                        // A real title is replaced by an empty string, while the no_track text
                        // stays in place.
                        if (text != null && !text.equals(defaultText)) {
                            setTrackTitle("");
                        }
                        break;
                    } case Playing: {
                        // A full refresh loads duration and position and starts the progress
                        // ticker.
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    } case Paused: {
                        // The blink marks a paused track until the next Preparing, Stopped or
                        // Playing broadcast stops it.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    } default: {
                        break;
                    }
                }
                // Every state change redraws the rows and starts a cache sync, so the rows'
                // playing and paused marks follow the service.
                final RecyclerView.Adapter<?> adapter = playlistRecycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if (AUDIO_SERVICE_BROADCAST_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = null;
                nowPlayingText = intent.getStringExtra(AUDIO_SERVICE_EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes no_track. A stopped service with a real title showing clears
                // the title instead of showing the new text.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    final AudioService.PlaybackState audioServiceState = audioService != null ? audioService.getState() : null;
                    final String currentState = statusText;
                    final String noTrack = getString(R.string.no_track);
                    final boolean shouldShowEmpty = audioServiceState == AudioService.PlaybackState.Stopped && currentState != null && !currentState.equals(noTrack);
                    if (shouldShowEmpty) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (AUDIO_SERVICE_BROADCAST_POSITION_CHANGED.equals(action)) {
                // Updates from the broadcast position only while the seek bar reference is held.
                if (seekBar != null) {
                    int seekTimeMilliseconds = 0;
                    seekTimeMilliseconds = intent.getIntExtra(AUDIO_SERVICE_EXTRA_SEEK_POSITION, 0);
                    seekBar.setProgress(seekTimeMilliseconds);
                    String seekTimeText = TimeFormatter.format(seekTimeMilliseconds);
                    setCurrentTimeText(seekTimeText);
                }
            } else if (AUDIO_SERVICE_BROADCAST_TRACK_CHANGED.equals(action)) {
            } else if (AUDIO_SERVICE_BROADCAST_ERROR.equals(action)) {
                String messageText = null;
                // The error text replaces the title line until the next title update.
                messageText = intent.getStringExtra(AUDIO_SERVICE_EXTRA_ERROR_MESSAGE);
                if (messageText != null) {
                    setTrackTitle(messageText);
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
        public SetRingtoneReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (SET_RINGTONE_SERVICE_BROADCAST_RINGTONE_SET.equals(action)) {
            } else if (SET_RINGTONE_SERVICE_BROADCAST_ERROR.equals(action)) {
            }
        }
    }
    /**
     * Installs playlists delivered by the manager, expands when loading failed, and ends the
     * refresh animation on expansion or its error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_LOADED.equals(action)) {
                // The match is taken before playlist is replaced, so it compares the service list
                // with the old list; a service without a list counts as a match.
                boolean listsMatch = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        listsMatch = true;
                    } else {
                        listsMatch = servicePlaylist.isSameAs(playlist);
                    }
                }
                // The stored modes are read first and override whatever modes the loaded list
                // carries.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio442180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is written back to the file right after it is installed.
                    savePlaylistToFile();
                    // listsMatch can be true only when audioService was non-null, so it is safe to
                    // call here.
                    if (listsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState audioServiceState = audioService.getState();
                        if (audioServiceState == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if (AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // A failed or stale load falls back to building the list from resources.
                expandPlaylist();
            } else if (AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                boolean listsMatch = false;
                if (audioService != null) {
                    final Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        listsMatch = true;
                    } else {
                        listsMatch = servicePlaylist.isSameAs(playlist);
                    }
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio442180_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Unlike the load path, the expansion path neither saves nor refreshes
                    // playback here, since expandPlaylist already asked the manager to save.
                    if (listsMatch) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the manager has no list, so the spinner always stops.
                stopRefreshAnimation();
            } else if (AUDIO_PLAYLIST_MANAGER_BROADCAST_PLAYLIST_SAVED.equals(action)) {
            } else if (PLAYLIST_MANAGER_BROADCAST_ERROR.equals(action)) {
                // A status extra must be present; ERROR_LOADING falls through into ERROR_SAVING's
                // break, and only ERROR_EXPANDING stops the animation.
                final String statusName = intent.getStringExtra(PLAYLIST_MANAGER_EXTRA_STATUS);
                if (statusName != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw
                    // IllegalArgumentException.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_LOADING: {
                        } case ERROR_SAVING: {
                            break;
                        } case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        } default: {
                        }
                    }
                }
            }
        }
    }
    /**
     * Runs on a worker thread, comparing each row's cache entry with the files on disk and with
     * the service's current track, and returns whether any entry changed. onPostExecute redraws
     * the rows only when something changed and the task was not cancelled.
     */
    final class PlaylistCacheTask extends AsyncTask<Object, Object, Object> {
        Audio442180 activity;
        @Override
        protected final Object doInBackground(Object... params) {
            boolean modified = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // The cache and auto-download settings are read once for the whole pass.
                final boolean cacheEnabled = CacheSettings.isCacheEnabled();
                final boolean prefetchEnabled = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // On another list, a placeholder from AudioItem.empty() stands in for the
                    // current item, and listsMatch false keeps every row from being marked as
                    // current.
                    final boolean listsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem currentItem = listsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int count = activity.playlist.size();
                    playlist:
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break playlist;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue playlist;
                        }
                        final String uri = item.uri;
                        // The cancellation check at the top of each row lets onStop end a long
                        // pass between rows.
                        final boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.contains(uri)) {
                            final CacheItem file = activity.audioCacheService.getItem(uri);
                            // A row flagged as cached keeps the flag only while caching is enabled
                            // and the file exists; otherwise the flag is cleared.
                            if (file.cached) {
                                boolean cacheEnabledAndAvailable = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    String path = uri;
                                    if (path != null && path.length() > 0) {
                                        final String fullPath = activity.audioCacheService.getPath(path);
                                        final File localFile = new File(fullPath);
                                        final boolean exists = localFile.exists();
                                        if (exists) {
                                            cacheEnabledAndAvailable = true;
                                        } else {
                                            cacheEnabledAndAvailable = false;
                                        }
                                    } else {
                                        cacheEnabledAndAvailable = false;
                                    }
                                } else {
                                    cacheEnabledAndAvailable = false;
                                }
                                if (cacheEnabledAndAvailable) {
                                } else {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            } else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheEnabledAndAvailable = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    String path = uri;
                                    if (path != null && path.length() > 0) {
                                        final String fullPath = activity.audioCacheService.getPath(path);
                                        final File localFile = new File(fullPath);
                                        final boolean exists = localFile.exists();
                                        if (exists) {
                                            cacheEnabledAndAvailable = true;
                                        } else {
                                            cacheEnabledAndAvailable = false;
                                        }
                                    } else {
                                        cacheEnabledAndAvailable = false;
                                    }
                                } else {
                                    cacheEnabledAndAvailable = false;
                                }
                                if (cacheEnabledAndAvailable) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            // With auto-download on, QUEUED rows are queued again if cacheable and
                            // not live. A PLAYING or STREAMING mark on any row that is not the
                            // service's current item on this list becomes STOPPED.
                            final CacheItem.CacheState state = file.state;
                            if (prefetchEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLive()) {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!listsMatch || !isCurrent) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }
                        // The current row takes the service's state: STREAMING or PLAYING while
                        // playing, PAUSED while paused. A stopped service leaves the mark
                        // unchanged.
                        if (listsMatch && isCurrent) {
                        	CacheItem.CacheState cacheState = null;
                        	if (activity.audioService.isPlaying()) {
                        		if (activity.audioService.isStreaming()) {
                        			cacheState = CacheItem.CacheState.STREAMING;
                        		} else {
                        			cacheState = CacheItem.CacheState.PLAYING;
                        		}
                        	} else if (activity.audioService.isPaused()) {
                        		cacheState = CacheItem.CacheState.PAUSED;
                        	} else {
                        		continue playlist;
                        	}
                            activity.audioCacheService.setState(uri, cacheState);
                            modified = true;
                        }
                    }
                } else {
                    // Without a playback service, only the file checks run; no playback marks are
                    // touched.
                    final int count = activity.playlist.size();
                    playlist:
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break playlist;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue playlist;
                        }
                        final String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            final CacheItem file = activity.audioCacheService.getItem(uri);
                            if (file.cached) {
                                boolean cacheEnabledAndAvailable = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    String path = uri;
                                    if (path != null && path.length() > 0) {
                                        final String fullPath = activity.audioCacheService.getPath(path);
                                        final File localFile = new File(fullPath);
                                        final boolean exists = localFile.exists();
                                        if (exists) {
                                            cacheEnabledAndAvailable = true;
                                        } else {
                                            cacheEnabledAndAvailable = false;
                                        }
                                    } else {
                                        cacheEnabledAndAvailable = false;
                                    }
                                } else {
                                    cacheEnabledAndAvailable = false;
                                }
                                if (cacheEnabledAndAvailable) {
                                } else {
                                    activity.audioCacheService.setCached(uri, false);
                                    modified = true;
                                }
                            } else if (file.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cacheEnabledAndAvailable = false;
                                if (cacheEnabled && activity.audioCacheService != null) {
                                    String path = uri;
                                    if (path != null && path.length() > 0) {
                                        final String fullPath = activity.audioCacheService.getPath(path);
                                        final File localFile = new File(fullPath);
                                        final boolean exists = localFile.exists();
                                        if (exists) {
                                            cacheEnabledAndAvailable = true;
                                        } else {
                                            cacheEnabledAndAvailable = false;
                                        }
                                    } else {
                                        cacheEnabledAndAvailable = false;
                                    }
                                } else {
                                    cacheEnabledAndAvailable = false;
                                }
                                if (cacheEnabledAndAvailable) {
                                    activity.audioCacheService.setCached(uri, true);
                                } else {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }
            // The modified flag is returned boxed for onPostExecute.
            return new Boolean(modified);
        }
        @Override
        protected final void onCancelled() {
        }
        @Override
        protected final void onPostExecute(Object params) {
            final Boolean modified = (Boolean) params;
            // A cancelled task leaves the rows alone even if it changed entries.
            if (!isCancelled()) {
                if (modified) {
                    if (activity.playlistRecycler != null) {
                        final RecyclerView.Adapter<?> adapter = activity.playlistRecycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
    /**
     * Clears the fetch state at once, then posts the dialog swap: the progress dialog is removed,
     * the info fields are filled from the item and the metadata, and the info dialog is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
        	// Posting runs the dialog changes on the handler's thread after the current work
        	// finishes.
        	handler.post(new Runnable() {
        		@Override
        		public void run() {
        			removeDialog(DIALOG_ID_STATION_INFO);
        			// The comparison with TrackMetadata.empty() is by reference, so only that
        			// exact object counts as empty.
        			if (metadata != null && metadata != TrackMetadata.empty()) {
        				String newline = System.getProperty("line.separator");
        				// Example: item "Radio One" with song "Tune" gives "Radio One", two line
        				// breaks, then "Tune"; an empty song title leaves just "Radio One".
        				if (metadata.getSongTitle().length() > 0) {
        					trackInfoTitle = audioItem.title + newline + newline + metadata.getSongTitle();
        				} else {
        					trackInfoTitle = audioItem.title;
        				}
        				String status;
        				// A non-zero status shows the online text, zero shows offline; listener
        				// counts and bitrate follow, one per line.
        				if (metadata.status != 0) {
        					status = getString(R.string.metadata_status_online);
        				} else {
        					status = getString(R.string.metadata_status_offline);
        				}
        				String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
        				String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
        				String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
        				String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
        				trackInfoShoutcast = status + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
        			} else {
        				trackInfoTitle = audioItem.title;
        				trackInfoShoutcast = "";
        			}
        			// Artist, album and year are cleared, so those sections are hidden; the
        			// description comes from the item, and the scroll starts at the top.
        			trackInfoArtist = "";
        			trackInfoAlbum = "";
        			trackInfoYear = "";
        			trackInfoDescription = audioItem.description;
        			trackInfoScrollY = 0;
        			showingTrackInfo = true;
        			showDialog(DIALOG_ID_TRACK_INFO);
        			final String uri = audioItem.uri;
        			isDifferentHtml(uri);
        		}
        	});
        }
    }
}
