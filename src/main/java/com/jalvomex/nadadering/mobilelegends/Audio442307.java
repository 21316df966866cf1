/*
 * Shows a list of audio tracks with a control bar and drives playback through a bound
 * AudioService, while a bound AudioCacheService tracks each row's download state. The playlist is
 * either built at once from resource arrays or, when expandable, loaded, expanded and saved by
 * Audio442307_PlaylistManager, which reports back through local broadcasts. onStart binds both
 * services and registers three receivers; onStop saves, unbinds and unregisters them, so the
 * service fields are only filled between those two calls. Broadcasts from the audio service update
 * the seek bar, time labels, title and play/pause buttons, and a CacheSyncTask brings the rows'
 * cache states in line with the player. Row context menus set ringtones after a write-settings and
 * storage permission step, share a track, show a track info dialog, and start, cancel or delete
 * downloads.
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
 * The activity is its own listener for the control buttons, row clicks and row context menus, so
 * onClick, onItemClick and onCreateContextMenu all act on the activity's playlist field.
 */
public class Audio442307 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean ready = true;
    /**
     * -1 means the label resource has not been looked up yet; onCreate fills it from
     * ColorUtils.getLabelResId, and both share paths use it for the fallback text when no track
     * text is available.
     */
    int labelResId = -1;

    /**
     * Shared by every instance; isParentReachable asks it whether a parent screen can be reached
     * for the "material" style.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Lowercasing the fixed word "Audio" and adding a suffix gives the event name "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio442307_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * These request codes do double duty: each is stored in pendingType, passed as the permission
     * request code, and mapped back to a RingtoneManager type (1 ringtone, 2 notification, 3
     * alarm) in requestStoragePermissionAndSet and onRequestPermissionsResult.
     */
    private static final int REQUEST_RINGTONE_PERMISSIONS = 1;
    private static final int REQUEST_NOTIFICATION_PERMISSIONS = 2;
    private static final int REQUEST_ALARM_PERMISSIONS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult uses it to resume the
     * pending ringtone request once the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * -1 when no ringtone request is waiting; otherwise one of the three REQUEST_*_PERMISSIONS
     * codes. Every result, cancel or negative button puts it back to -1.
     */
    private int pendingType = -1;

    /**
     * Ids for the showDialog and onCreateDialog mechanism: the spinner is shown first while the
     * info is fetched, then removed and replaced by the track info dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS_SPINNER = 3;

    /**
     * Intent extras read in onCreate; the auto-play track is read only on a fresh start, never
     * when the activity is recreated from a saved bundle.
     */
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys for onSaveInstanceState; each one is written there and read back into the field of the
     * same meaning in onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * Keys in the activity's own private preferences: the list scroll position, the playlist's
     * player state name and its current track index.
     */
    private static final String LIST_INDEX_VALUE = "listIndex";
    private static final String PLAYER_STATE_VALUE = "playerState";
    private static final String CURRENT_TRACK_VALUE = "currentTrack";

    /**
     * Row index for the ringtone request stored with pendingType; -1 when nothing is pending.
     */
    private int pendingArg = -1;
    /**
     * Compared with a live item's uri in hasNewMetadata; when they match, the metadata fetch is
     * skipped. Declared volatile so a write from another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Both colors are replaced by applyThemeColors, which onCreate calls before any indicator is
     * drawn; active marks an enabled mode, inactive a disabled one.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * The activity's own playlist. It may be a different object from the service's list; isSameAs
     * comparisons decide whether the controls reflect the service.
     */
    private Playlist playlist;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect; serviceBinding
     * stops onStart from binding a second time while a bind it started is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Gate the entries added in onCreateContextMenu and the matching actions in
     * onContextItemSelected; all start true.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True when the playlist is built through the playlist manager; it is kept in the saved bundle
     * so a recreated activity takes the same path.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to play once both the service and the playlist are ready; onCreate clears
     * it, and the connection callback and refreshList clear it after use.
     */
    private boolean autoPlayPending;
    private boolean configRetained;
    /**
     * When true the share item is pinned to the toolbar with an icon; when false it is removed
     * from the options menu.
     */
    private boolean shareActionShown = true;
    /**
     * Flipped on every BlinkTimer tick to alternate the current-time label between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created with no looper argument, so it posts to the thread that constructs the activity, the
     * main thread; dialog work from the track info callbacks goes through it.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * -1 means no auto-play is requested; otherwise the index taken from the launching intent,
     * played at most once and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Null when the refresh item was removed or the menu does not exist yet; startRefreshing then
     * records the request in progressActive instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh spinner was requested before the menu existed, so onCreateOptionsMenu can
     * start it later; saved across recreation.
     */
    private boolean progressActive;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable and saved in
     * the bundle.
     */
    private boolean needRefreshAction;

    /**
     * Each receiver field is non-null exactly while it is registered: onStart registers it only
     * when null, and onStop unregisters it and sets it to null.
     */
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * View references looked up lazily by the setters; onStop sets trackTitleView and seekBar to
     * null so they are found again after a restart.
     */
    private TextView currentTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView totalTimeView;

    /**
     * One Toast is reused so that quick taps on the shuffle or repeat buttons replace the text
     * instead of queueing several toasts.
     */
    private Toast toast = null;

    /**
     * Filled in onServiceConnected and set to null in onDestroy; many paths check it for null
     * because clicks and broadcasts can come before the connection.
     */
    private AudioService audioService;

    /**
     * Read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    /**
     * Filled when the cache service connects; cacheBound follows that connection and cacheBinding
     * is cleared on disconnect.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding cacheBinding;

    /**
     * metadataTask is the running track info fetch, so cancel paths can stop it;
     * pendingTrackInfoItem is the item being described, saved in the bundle so a recreated spinner
     * restarts the fetch.
     */
    TrackInfoTask metadataTask;
    AudioItem pendingTrackInfoItem;

    /**
     * The latest CacheSyncTask; onStop cancels it so no background sync outlives the visible
     * activity.
     */
    private CacheSyncTask cacheTask;

    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle; saved in the bundle and compared with the no_track string
     * to decide whether a title may be overwritten.
     */
    private String statusText;

    /**
     * Binding callback for the audio service: it stores the service, refreshes the controls,
     * resolves which playlist the service should hold, and consumes any pending auto-play request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is the project's ServiceBinder, whose serviceReference gives the service
            // instance; the result may be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Controls are refreshed before the playlist handover so the seek bar and buttons
            // reflect what the service is already doing.
            updateControls();
            if (audioService != null) {
                // Blinking starts only when the service holds this activity's list and is paused,
                // matching the Paused case in AudioServiceReceiver.
                if (isPlaylistPlaying()) {
                    if (audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // Three cases: a service with no tracks gets this list; a service holding the same
            // list is adopted, so the activity and adapter share the service's instance and its
            // current index; a service holding a different list is left untouched.
            if (playlist != null) {
                if (audioService != null) {
                    Playlist newPlaylist = audioService.getPlaylist();
                    if (newPlaylist == null || newPlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        PlaylistAdapter playlistAdapter;
                        if (adapter != null) {
                            playlistAdapter = (PlaylistAdapter)adapter;
                            playlistAdapter.setPlaylist(newPlaylist);
                        }
                    }
                    // Example: service paused on this same list, so samePlaylist is true and
                    // nothing plays; service stopped, so the requested index plays. Either way the
                    // request is used up.
                    if (autoPlayTrack >= 0) {
                        // As in the list refresh, auto-play never interrupts this list's playback.
                        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                            playTrackAt(autoPlayTrack);
                        }
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if (autoPlayPending) {
                        playTrackAt(0);
                        autoPlayPending = false;
                    }
                }
            }
            // Indicators are redrawn after the connection because the mode getters can fall back
            // to the service's modes.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callback for the cache service; once connected, the rows' download states can be
     * read and corrected.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The shared cache file is selected first and this activity's own file is merged into
            // it, then a sync runs so the rows show the merged states.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442307_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Tick action for the paused display: toggles the current-time label's visibility;
     * stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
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

    /**
     * Updates the seek bar and time label from the service once a second. It reposts itself only
     * while the service reports it is playing, so the loop ends on its own when playback stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            int position;

            if (audioService != null) {
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar gets -1, which ProgressBar
                    // clamps to its minimum, and the label shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each entry's item id is the row position and its group id names the action;
     * onContextItemSelected reads both back. Invalid positions get no menu at all.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    menu.setHeaderTitle(audioItem.title);
                    // The track info entry is offered only when the row has an item; the ringtone
                    // entry also needs a phone, since isPhoneAvailable is checked.
                    menu.add(TRACK_INFO_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && isPhoneAvailable()) {
                    menu.add(RINGTONE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled) {
                    menu.add(NOTIFICATION_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(ALARM_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(SHARE_GROUP_ID, position, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored; any other position starts playback through playTrackAt.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Looks the view up on first use; if the layout has no such view the call does nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * The pause button is shown only when playback is on and the service holds this activity's
     * list; otherwise the play button is shown. Exactly one of the two is visible after each call.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean doPause;

        // Example: the service plays another activity's list, so isPlaylistPlaying is false and
        // the play button stays visible even though playing is true.
        if (playing && isPlaylistPlaying()) {
            doPause = true;
        } else {
            doPause = false;
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (doPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (doPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches the tint to activeColor; SEQUENTIAL and
     * any other value reset the shuffle icon and tint it with inactiveColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        int color;

        if (button != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    color = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    color = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon and ALL_TRACKS to the plain repeat icon, both
     * tinted active; OFF and other values use the plain icon tinted inactive. In the ALL_TRACKS
     * case the final setColorFilter after the switch applies activeColor in place of the
     * colorPrimary filter.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        int color;

        if (indicator  != null) {
            switch (repeatMode) {
                case OFF:
                    color = inactiveColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    color = activeColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    color = inactiveColor;
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is stored even when the view is missing, so the saved state and the no_track
        // comparisons still see the latest text.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels for error toasts; any other value
     * throws IllegalArgumentException, so callers pass only those three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid item, not a live
     * stream, and a phone for the ringtone type. Each failed check shows its own toast; on success
     * SetRingtoneService gets the item, folder and type.
     */
    private void setRingtone(int index, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Only the ringtone type needs a phone; notification and alarm sounds can
                        // be set on any device.
                        if (isPhoneAvailable() || type != RingtoneManager.TYPE_RINGTONE) {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager is fetched first because onStart registers all receivers through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442307_activity_title);

        // The control bar is inflated from its stub; NO_ID lets the inflated layout keep its own
        // id, which onToolbarSwatchReady looks up as music_controls.
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.music_controls);
            vs.setInflatedId(View.NO_ID);
            if (vs.inflate() == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their click listener.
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

        // The recycler is used without a null check here and later, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }

        boolean playing = false;

        // A non-null pendingTrackInfoItem means a track info fetch was running when the activity
        // was destroyed; it sets playing so the playlist load below asks for a fresh copy.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingTrackInfoItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingTrackInfoItem != null) {
                playing = true;
            }
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            // The saved title is shown at once so the control bar is not blank until the service
            // connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // A recreated activity has already had its auto-play track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }
        autoPlayPending = false;

        // Three paths: with the manager idle and an expandable list, the saved copy is loaded;
        // with the manager idle and a fixed list, the playlist is built here from resource arrays;
        // with the manager busy, its broadcasts are awaited and the refresh progress shows while
        // it expands.
        if (!Audio442307_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442307_track_types, R.array.Audio442307_track_files);
            if (playlistExpandable) {

                // Load the saved copy of the playlist through the playlist manager;
                // a restored dialog state forces a fresh copy.

                needRefreshAction = true;

                // One day.
                long maxAgeMillisecs = DateUtils.DAY_IN_MILLIS;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms; with a dialog state restored the limit
                // becomes 0 ms.
                if (showingTrackInfo || playing) {
                    maxAgeMillisecs = 0L;
                }
                loadPlaylistCache(maxAgeMillisecs);
            } else {
                // The fixed list is built synchronously with the stored shuffle and repeat modes,
                // then refreshList creates the adapter and handles auto-play.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio442307/playlist_867437_245788_442307";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this, R.array.Audio442307_track_files, R.array.Audio442307_track_titles, R.array.Audio442307_track_descriptions, R.array.Audio442307_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Only a fresh start decides expandability here; a recreated activity already took
            // both flags from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442307_track_types, R.array.Audio442307_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio442307_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        // The hardware volume keys then adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to take colors from the toolbar theme until
        // onToolbarSwatchReady supplies a text color.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both OK and cancel clear showingTrackInfo, so a recreated
                                // activity does not show the dialog again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        });
                return builder.create();
            case DIALOG_PROGRESS_SPINNER:
                ProgressDialog spinner = new ProgressDialog(this);
                spinner.setMessage(getString(R.string.getting_track_info));
                spinner.setIndeterminate(true);
                // Cancelling the spinner stops the fetch and clears the pending item; removeDialog
                // makes the next showDialog build a fresh spinner. Nothing happens if no task is
                // running.
                spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_PROGRESS_SPINNER);
                        }
                    }
                });
                return spinner;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        boolean handled;
        MenuItem shareItem;

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When shown, the share item is pinned to the toolbar with an icon; otherwise it is
        // removed.
        if (shareActionShown) {
            shareItem = menu.findItem(R.id.share);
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
        // The refresh item stays only for an expandable list; a refresh requested before the menu
        // existed is started now that the item can show it.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Menu creation finishes in the base class's three-argument variant, with false as its
        // last argument.
        handled = super.onCreateOptionsMenu(inflater, menu, false);
        return handled;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels a running fetch so its callback does not act on this destroyed activity;
        // unbinding was already done in onStop.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                // isPlaylistPlaying is checked first, so audioService is non-null when isStopped
                // is called; the list scrolls to the playing row, otherwise a toast says there is
                // no current track.
                if (isPlaylistPlaying() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the expansion so refreshList can restore it
                // when the new list arrives.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Shuffle items change the mode but report false, so the base class also receives the
            // item.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                // Repeat items act only when a playlist exists; without one they fall through to
                // the base class.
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
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            // The message is the service's now-playing text (unless empty or no_track), followed
            // by the current item's web uri. If the service is not prepared, the activity's
            // current item is described instead. An empty result falls back to listening_to filled
            // with ColorUtils.getLabel for labelResId.
            case R.id.share: {
                String message;
                Intent shareIntent;

                message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    // The no_track text is skipped so the placeholder is never shared as if it
                    // were a track.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = nowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    // Stop goes through startService with the service's own class and stop action
                    // rather than a direct call.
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
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }

        return handled;
    }


    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position and player state are stored on every pause so refreshList can
        // restore them later.
        savePlaybackState();

        configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each of the five sections is shown only when its text is non-empty; otherwise its
        // heading, divider line and text are all hidden together. An empty title shows
        // track_has_no_title instead.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText.setText(trackInfoTitle);
                        } else {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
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
                    View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumTextLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTextHeading != null) {
                            albumTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumTextLine != null) {
                            albumTextLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTextHeading != null) {
                            albumTextHeading.setVisibility(View.GONE);
                        }
                        if (albumTextLine != null) {
                            albumTextLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearTextLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTextHeading != null) {
                            yearTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearTextLine != null) {
                            yearTextLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTextHeading != null) {
                            yearTextHeading.setVisibility(View.GONE);
                        }
                        if (yearTextLine != null) {
                            yearTextLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTextHeading != null) {
                            shoutcastTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextLine != null) {
                            shoutcastTextLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTextHeading != null) {
                            shoutcastTextHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastTextLine != null) {
                            shoutcastTextLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTextHeading != null) {
                            descriptionTextHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextLine != null) {
                            descriptionTextLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has been laid out;
                            // scrolling before layout would have no content height to move
                            // through.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionTextHeading != null) {
                            descriptionTextHeading.setVisibility(View.GONE);
                        }
                        if (descriptionTextLine != null) {
                            descriptionTextLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS_SPINNER) {
            // The item to describe comes from pendingTrackInfoItem, which is set before showDialog
            // or restored from the bundle. If none is left, the spinner is removed and the error toast shown on the next
            // handler turn.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                // A live item whose uri equals lastBadHtml is shown at once with empty metadata
                // instead of being fetched again.
                if (item.type.isLive()) {
                    if (hasNewMetadata(item.uri)) {
                        pendingTrackInfoItem = item;
                        // The task is kept in metadataTask so the spinner's cancel listener and
                        // onDestroy can stop it.
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio442307$16(this, item));
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] {item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    TrackInfoCallback listener = new Audio442307$17(this, item);

                    // Asset tracks are opened from the app's assets, prefixed with the playlist
                    // folder when one is set. Example: folder "f" and uri "a.mp3" open "f/a.mp3";
                    // a null or empty folder opens "a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        metadataTask = assetTask;
                        try {
                            String trackName = item.uri;
                            String folderName = playlist != null ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                trackName = folderName + "/" + trackName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(trackName);

                            assetTask.execute(new AssetFileDescriptor[] {afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio442307$18(this, item));
                            }
                        }
                    } else {
                        // Other non-live tracks are read by a StreamInfoTask from their uri.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        metadataTask = task;
                        task.execute(new String[] {item.uri});
                    }
                }
            } else {
                // With no pending item, for example after a cancel, the error path is posted to
                // the handler rather than run during dialog preparation.
                if (handler != null) {
                    handler.post(new Audio442307$19(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu;
        MenuItem modeItem;
        SubMenu submenu;
        Playlist.ShuffleMode shuffleMode;
        int itemId;
        Playlist.RepeatMode repeatMode;

        // Marks the submenu entry that matches the stored shuffle mode: SEQUENTIAL checks "off"
        // and anything else checks "on".
        modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            submenu = modeMenu.getSubMenu();
            if (submenu != null) {
                shuffleMode = getShuffleMode();
                itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            submenu = modeMenu.getSubMenu();
            if (submenu != null) {
                repeatMode = getRepeatMode();
                // Starts at the "off" entry, so an unmatched repeat mode still checks a valid
                // item.
                itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                modeItem = submenu.findItem(itemId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request code is the pendingType given to requestPermissions; a grant sets the sound for
     * the row in pendingArg, a denial does nothing, and both pending values reset afterwards.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_RINGTONE_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingArg, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case REQUEST_NOTIFICATION_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingArg, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case REQUEST_ALARM_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingArg, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingType = -1;
        pendingArg = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only the expandable list depends on the manager: an EXPANDED status triggers another
        // expansion, and a SAVED status reloads the saved copy.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442307_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // The same one-day limit as in onCreate.
                loadPlaylistCache(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    @SuppressWarnings("deprecation")
    public Object onRetainCustomNonConfigurationInstance() {
        // Sets configRetained during a configuration change; onPause resets it.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a running fetch is saved, so a recreated activity with a null item does not restart
        // one.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackInfoItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it shows; otherwise no value
        // is written and onCreate reads the default 0.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
                }
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressActive);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type is read again on every start, so a change in its setting applies on
        // return.
        playbackSource = PodcastPreferences.getPlayerType(this);

        // Both services are bound in one block guarded only by the audio service flags, so the
        // cache service is bound whenever the audio bind starts.
        if (!serviceBound && !serviceBinding) {
            Intent intent;
            serviceBinding = true;
            // The START action and a player type of 0 are carried on the binding intent itself.
            intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver filter lists the exact actions its onReceive compares with; an action
        // added to a sender must also be added here.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Called before the connection exists, so the controls first show the no-track state until
        // onServiceConnected refreshes them.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is handed to the manager for saving unless a save is already running.
        if (playlistExpandable && !Audio442307_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before the services are unbound, since it reads both service
        // fields from a background thread.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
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

        // These view references are cleared so the next updateControls and setTrackTitle look them
        // up again.
        trackTitleView = null;
        seekBar = null;

        // Clears any refresh spinner and the blink timer while the activity is not visible.
        stopRefreshing();
        // The service connection starts the blink again when playback is still paused.
        stopBlinking();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the manager to load the saved JSON file, accepting a copy no older than
     * maxAgeMillisecs; the answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED through
     * PlaylistManagerReceiver.
     */
    private void loadPlaylistCache(long maxAgeMillisecs) {
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.action.LOAD", null, this, Audio442307_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442307_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.action.SAVE", null, this, Audio442307_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442307_playlist.json");
        // The static current-playlist slot is filled before the SAVE intent is sent.
        Audio442307_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Builds a template playlist carrying the path, source, modes and owner class, puts it in the
     * manager's static slot, and sends the resource array ids so the manager can build and save
     * the full list. The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
     * arrives.
     */
    private void expandPlaylist() {
        // The application context is used to address the manager service for this intent.
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442307_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio442307/playlist_867437_245788_442307";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio442307_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442307_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442307_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442307_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442307_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442307_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }

    /**
     * Repeat and shuffle modes live in a preferences file with a fixed name that does not include
     * this class's name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to OFF; Enum.valueOf throws IllegalArgumentException if the stored
     * string is not a mode name. The playlist and service fallbacks are used only when no
     * preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode appMode;

        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            appMode = Playlist.RepeatMode.valueOf(modeName);
        } else {
            appMode = null;
        }

        if (appMode == null) {
            if (playlist != null) {
                appMode = playlist.repeatMode;
            } else if (audioService != null) {
                appMode = audioService.getRepeatMode();
            } else {
                appMode = Playlist.RepeatMode.OFF;
            }
        }

        return appMode;
    }

    /**
     * Same lookup as getRepeatMode with the "PLAYLIST_MODE" key and a SEQUENTIAL default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode appMode;
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            appMode = Playlist.ShuffleMode.valueOf(modeName);
        } else {
            appMode = null;
        }

        if (appMode == null) {
            if (playlist != null) {
                appMode = playlist.shuffleMode;
            } else if (audioService != null) {
                appMode = audioService.getShuffleMode();
            } else {
                appMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return appMode;
    }

    /**
     * Sets the mode on the activity's list and, in shuffle mode, shuffles it; the service's list
     * is shuffled too only when its order differs from the activity's list or there is no activity
     * list. The mode is then saved and optionally toasted.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist audioPlaylist = null;
        if (audioService == null) {
            audioPlaylist = null;
        } else {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean serviceHasNew;
                if (playlist != null) {
                    // When the orders already match, the service list is left as it is so the two
                    // lists stay in step.
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        serviceHasNew = true;
                    } else {
                        serviceHasNew = false;
                    }
                } else {
                    serviceHasNew = true;
                }
                if (serviceHasNew) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getShuffleMode call reads the new
                // value.
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the activity's list, redraws the indicator, stores the
     * name under "REPEAT_MODE" and shows the toast when one is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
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
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void showToast(String message) {
        // Empty or null messages are ignored; otherwise the shared toast's text is replaced and
        // shown.
        if (message != null && message.length() > 0) {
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
     * Stores the first fully visible row, or 0 when none is (for example an empty list), plus the
     * playlist's player state name and current index when a playlist exists.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        int currentPos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (currentPos == RecyclerView.NO_POSITION) {
            currentPos = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt(LIST_INDEX_VALUE, currentPos);
        if (playlist != null) {
            editor.putString(PLAYER_STATE_VALUE, playlist.playerState.name());
            editor.putInt(CURRENT_TRACK_VALUE, playlist.getCurrentIndex());
        }
        editor.commit();
    }

    /**
     * True when the service holds a list that isSameAs this activity's; paused and stopped
     * playback still count, so this says whose list is loaded, not whether audio is sounding.
     */
    private boolean isPlaylistPlaying() {
        boolean playlistIsPlaying;

        if (audioService != null && playlist != null) {
            if (playlist.isSameAs(audioService.getPlaylist())) {
                playlistIsPlaying = true;
            } else {
                playlistIsPlaying = false;
            }
        } else {
            playlistIsPlaying = false;
        }
        return playlistIsPlaying;
    }

    // Hands the given playlist to the audio service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers assign the activity's playlist to newPlaylist just before this call, so the
        // matches check compares the service's list with the incoming one. When they differ, the
        // incoming list replaces the service's only if isSameAs says they are the same list. Any
        // other playlist in the service is left in place, and the method returns without calling
        // setPlaylist.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.matches(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's current index is kept unless it is -1 or points at an
                    // item other than the service's current item; then the new list is searched by
                    // item, then by uri. Example: the item is missing from both searches, track
                    // stays -1, and the new list's index is left unchanged.
                    int track = oldPlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(oldPlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            track = newPlaylist.indexOf(item);
                            if (track == -1) {
                                track = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(track)) {
                        newPlaylist.setCurrentIndex(track);
                    }
                }
                // The new list takes over the service's playback state so its player state agrees
                // with the service.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service had no list, when the lists are equal, or when they are the
            // same list. startIndex resets on every handover.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the audio service's broadcasts; everything is ignored unless the service holds this
     * activity's list, so another activity's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusString;

            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                AudioService.PlaybackState status;

                statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the state extra is missing or not a PlaybackState name,
                // so senders must always include it.
                status = AudioService.PlaybackState.valueOf(statusString);
                switch (status) {
                    // Preparing shows the service's text, switches to the pause button and resets
                    // the bar and time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused switches to the play button and starts the blink timer on the current
                    // time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets position and buttons and clears the title, except when
                        // the title is already the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows and starts a cache sync so the row states
                // follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar only when it has been looked up; the label
                // follows the same value.
                if (seekBar != null) {
                    int position;

                    position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped, a non-empty text
                // is replaced by "" unless the title is currently no_track; example: title "Song
                // A", service stopped, new text "Song B", so the title becomes "".
                if (trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackTitle = "";
                        }
                    }
                }
                setTrackTitle(trackTitle);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                // The error message replaces the title; a missing message leaves the title as it
                // was.
                statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (statusString != null) {
                    setTrackTitle(statusString);
                }
            }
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
     * Handles the playlist manager's results; the load and expansion branches both install the
     * manager's list, keep the stored modes, and hand the list to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Successfully loaded the playlist.

                boolean wasPlaying;
                // wasPlaying is false without a service, true when the service has no list or
                // holds the list being replaced, and false when it holds another list.
                if (audioService != null) {
                    Playlist temp = audioService.getPlaylist();
                    if (temp != null && !temp.isSameAs(playlist)) {
                        wasPlaying = false;
                    } else {
                        wasPlaying = true;
                    }
                } else {
                    wasPlaying = false;
                }
                // The modes are read before the playlist is replaced, because the getters can fall
                // back to the playlist's own modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio442307_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    // Restore saved repeat / shuffle settings.

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist may leave the service's list unchanged; when wasPlaying
                    // is true the new list is then set on the service anyway.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is saved back so the saved copy carries the restored modes.
                    savePlaylist();
                    // wasPlaying is only true when audioService was non-null, so the calls below
                    // have a service to act on.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();
                    if (audioService != null) {
                        if (isPlaylistPlaying()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                if (blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // Unable to load the playlist. Initiate a playlist
                // expansion.

                expandPlaylist();

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // The playlist was expanded. Make the new playlist
                // current and refresh the list.

                boolean wasPlaying;
                if (audioService != null) {
                    Playlist oldPlaylist = audioService.getPlaylist();
                    if (oldPlaylist != null && !oldPlaylist.isSameAs(playlist)) {
                        wasPlaying = false;
                    } else {
                        wasPlaying = true;
                    }
                } else {
                    wasPlaying = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio442307_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {

                    playlist = newPlaylist;

                    // Restore saved repeat / shuffle settings.

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The spinner stops even when the manager returned no list, so a failed expansion
                // does not leave it running.
                stopRefreshing();

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // The playlist was saved.

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442307.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString;

                // Only ERROR_EXPANDING changes anything, by stopping the spinner; valueOf throws
                // if the status is not a PlaylistStatus name.
                statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // Each call creates a new task; its activity field is set before execute because
        // doInBackground reads it.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, starts a cache sync,
     * scrolls to the saved row, then runs any pending auto-play once the service is bound.
     */
    private void refreshList() {
        RecyclerView.Adapter adapter;

        if (recyclerView == null) {
            return;
        }

        adapter = recyclerView.getAdapter();
        if (adapter == null) {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442307);
            recyclerView.setAdapter(playlistAdapter);
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            playlistAdapter.setPlaylist(playlist);
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The saved scroll index defaults to 0 when none was stored.
            int currentIndex = prefs.getInt(LIST_INDEX_VALUE, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(currentIndex);
            }
        }
        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Auto-play of track 0 here requires the service to be stopped, or paused on a
                    // different list, as for autoPlayTrack.
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    /**
     * Returns false for a null source or one equal to lastBadHtml, true otherwise; example: a uri
     * different from lastBadHtml returns true and a fetch starts.
     */
    private boolean hasNewMetadata(String source) {
        boolean gotNew;

        if (source == null) {
            gotNew = false;
        } else {
            if (source.equals(lastBadHtml)) {
                gotNew = false;
            } else {
                gotNew = true;
            }
        }
        return gotNew;
    }

    /**
     * A download counts as present only with a bound cache service, a non-empty path, and an
     * existing file at the path the service maps it to.
     */
    private boolean isDownloadedFileAvailable(String downloadPath) {
        return audioCacheService != null && downloadPath != null && downloadPath.length() > 0
                && new File(audioCacheService.getPath(downloadPath)).exists();
    }

    /**
     * From API 23 the app needs the user's write-settings grant; earlier versions grant it with
     * the install, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean canWrite;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * Stores the pending request, then explains the need in a dialog; OK opens the system
     * write-settings screen for this package, whose result arrives in onActivityResult, while
     * cancel or the negative button drops the request.
     */
    private void requestWriteSettingsAndSet(final int type, final int arg) {
        pendingType = type;
        pendingArg = arg;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                Intent intent;
                switch (button) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingType = -1;
                        pendingArg = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_POSITIVE: {
                        intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    }
                    default: {
                        pendingType = -1;
                        pendingArg = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingArg = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * Three outcomes: already granted, so the sound is set at once and the pending values reset; a
     * rationale is due, so a dialog asks first; otherwise the permission is requested directly.
     * The last two finish in onRequestPermissionsResult.
     */
    private void requestStoragePermissionAndSet(int type, int arg) {
        boolean haveAccess;

        pendingType = type;
        pendingArg = arg;

        haveAccess = false;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingType = -1;
                                pendingArg = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The listener runs later, so it reads the request code from
                                // pendingType instead of the argument.
                                ActivityCompat.requestPermissions(Audio442307.this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            }
                            default: {
                                pendingType = -1;
                                pendingArg = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingArg = -1;
                    }
                };
                showPermissionDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            haveAccess = true;
        }
        if (haveAccess) {
            switch (type) {
                case REQUEST_RINGTONE_PERMISSIONS: {
                    setRingtone(arg, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_NOTIFICATION_PERMISSIONS: {
                    setRingtone(arg, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_ALARM_PERMISSIONS: {
                    setRingtone(arg, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingType = -1;
            pendingArg = -1;
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the button constant;
     * dismissing the dialog calls the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder;

        builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * After the write-settings screen the grant is checked again; with a grant and a complete
     * pending request the flow moves on to the storage permission step, and without one the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingArg  != -1) {
                        requestStoragePermissionAndSet(pendingType, pendingArg);
                    }
                } else {
                    pendingType = -1;
                    pendingArg = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, extras);
    }

    /**
     * A missing TelephonyManager is treated as a phone; only PHONE_TYPE_NONE counts as no phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        boolean phoneAvailable;
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            phoneAvailable = true;
        } else {
            phoneAvailable = false;
        }
        return phoneAvailable;
    }

    /**
     * Builds the share text: the title with non-empty album, artist and year in parentheses, then
     * a web uri after a space, all placed in listening_to. Example: title "T", album "A", no
     * artist, year "Y" gives "T (A, Y)". An untitled item uses its uri alone.
     */
    private String nowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String shoutcastTitle = item.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artistName != null && artistName.length() > 0;
                boolean hasShoutcast = shoutcastTitle != null && shoutcastTitle.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast) {
                    title = trackTitle + " (";
                    if (hasAlbum) {
                        title = title + albumName;
                        if (hasArtist) {
                            title = title + ", " + artistName;
                        }
                        if (hasShoutcast) {
                            title = title + ", " + shoutcastTitle;
                        }
                    } else {
                        if (hasArtist) {
                            title = title + artistName;
                            if (hasShoutcast) {
                                title = title + ", " + shoutcastTitle;
                            }
                        } else if (hasShoutcast) {
                            title = title + shoutcastTitle;
                        }
                    }
                    title = title + ")";
                } else {
                    title = trackTitle;
                }
                // Only items with a web uri get the uri appended.
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            } else {
                title = item.uri;
                if (title == null || title.length() == 0) {
                    title = "";
                }
            }
        }
        title = getString(R.string.listening_to, title);
        return title;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * -1 means no background color was found; otherwise the control bar takes the toolbar color.
     * Text colors are reapplied in both cases.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        LinearLayout controlsLayout;

        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * With -1, activeColor comes from the toolbar theme's text color and stays unchanged if the
     * theme attribute is 0; inactiveColor is the theme's secondary text color derived from it, or
     * equal to it. Shuffle and repeat start tinted inactive until their update methods run.
     */
    private void applyThemeColors(int toolbarTextColor) {
        int theme;

        if (toolbarTextColor == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            activeColor = toolbarTextColor;
        }
        inactiveColor = activeColor;
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }

        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView view = (TextView)findViewById(R.id.track_title);
        if (view != null) {
            view.setTextColor(activeColor);
        }

        view = (TextView)findViewById(R.id.time_current);
        if (view != null) {
            view.setTextColor(activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (TextView)findViewById(R.id.time_total);
        if (view != null) {
            view.setTextColor(activeColor);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared ParentChecker for this activity with the
        // "material" style.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent screens are listed in the activity_000_classes string array.
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it records the
     * request for onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressActive = false;
        } else {
            progressActive = true;
        }
    }

    /**
     * Collapses the refresh item when it exists and always clears the pending request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressActive = false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int itemId = view.getId();
            // Play hands the activity's list to the service and plays its current index, or index
            // 0 when there is no list.
            if (itemId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio442307.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (itemId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, Audio442307.this, audioService.getClass()));
                }
            } else if (itemId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio442307.this, audioService.getClass()));
                }
            } else if (itemId == R.id.prev) {
                // When the service holds this list, prev and next go to the service; otherwise
                // only the activity's own current index moves and the rows redraw, without
                // starting playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, Audio442307.this, audioService.getClass()));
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
            } else if (itemId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, Audio442307.this, audioService.getClass()));
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (itemId == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE and toasts the new
                // state.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (itemId == R.id.indicator_repeat) {
                // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // toasting each step.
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
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled;
        // Entries from onCreateContextMenu carry the row position as item id; -1 means an entry
        // with no row, handled by the base class.
        int index = item.getItemId();
        if (index == -1) {
            handled = super.onContextItemSelected(item);
        } else {
            AudioItem audioItem = null;

            handled = true;
            switch (item.getGroupId()) {
                case RINGTONE_GROUP_ID:
                    // If write-settings access is missing, that grant is asked for first; the
                    // storage permission step follows in both cases.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_RINGTONE_PERMISSIONS, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_RINGTONE_PERMISSIONS, index);
                        }
                    }
                    break;
                case NOTIFICATION_GROUP_ID:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_NOTIFICATION_PERMISSIONS, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_NOTIFICATION_PERMISSIONS, index);
                        }
                    }
                    break;
                case ALARM_GROUP_ID:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionAndSet(REQUEST_ALARM_PERMISSIONS, index);
                        } else {
                            requestWriteSettingsAndSet(REQUEST_ALARM_PERMISSIONS, index);
                        }
                    }
                    break;
                case SHARE_GROUP_ID:
                    if (shareMenuEnabled) {
                        // Same share text as the options menu, but for the chosen row instead of
                        // the playing track.
                        if (playlist != null) {
                            audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = nowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                                }
                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                startActivity(shareIntent);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case TRACK_INFO_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLive();
                            // The fetch itself starts in onPrepareDialog, which reads
                            // pendingTrackInfoItem when the spinner is shown.
                            pendingTrackInfoItem = audioItem;
                            showDialog(DIALOG_PROGRESS_SPINNER);
                        }
                    }
                    break;
                case BUFFER_GROUP_ID:
                case FORCE_BUFFER_GROUP_ID:
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case PAUSE_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only on the row that is the current track of the list
                        // the service holds.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio442307.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case STOP_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio442307.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case RESUME_DOWNLOAD_GROUP_ID:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Resets the stored value for the row's uri to 0; when the row is the
                        // service's current track, playback also seeks to the start. Rows redraw
                        // only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setIntValue(playlist.getUri(index), 0);
                            }
                            changed = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setIntValue(playlist.getUri(index), 0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case DOWNLOAD_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        // Only cacheable, non-live items are downloaded; a bound cache service
                        // queues the download, otherwise a DOWNLOAD intent starts the service with
                        // autoplay off.
                        if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLive())) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case DOWNLOAD_AND_PLAY_GROUP_ID: {
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && (!audioItem.type.isLive())) {
                            // Builds the PLAY intent for the service with the row, playlist id,
                            // manager prefix, optional title and a pending load intent for the
                            // saved playlist; the PendingIntents use separate request codes from
                            // IdGenerator.
                            int requestId = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = audioItem.title;
                            final Intent audioIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                            audioIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
                            audioIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                audioIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            audioIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442307_PlaylistManager.getPackagePrefix());
                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                audioIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", trackTitle);
                            }

                            Intent loadIntent = Audio442307_PlaylistManager.createLoadIntent(Audio442307.this, "Audio442307_playlist.json");
                            audioIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestId, audioIntent, 0);
                            if (pendingIntent != null) {
                                // The wrapped play intent goes with the download request, directly
                                // to a bound cache service or as the AUTOPLAY_INTENT extra of a
                                // DOWNLOAD intent.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, Audio442307.this.getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Audio442307.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case CANCEL_DOWNLOAD_GROUP_ID:
                    // Cancelling needs a bound cache service; without one the selection is
                    // ignored.
                    if (playlist != null && audioCacheService != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case DELETE_DOWNLOAD_GROUP_ID:
                    if (playlist != null) {
                        audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletion goes directly to a bound cache service, otherwise through a
                            // DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    audioItem = null;
                    handled = super.onContextItemSelected(item);
                    break;
            }
        }
        return handled;
    }

    /**
     * Menu group ids dispatched by onContextItemSelected; onCreateContextMenu adds entries with
     * the ringtone, notification, alarm, share and track info groups.
     */
    static final int RINGTONE_GROUP_ID = 1;
    static final int NOTIFICATION_GROUP_ID = 2;
    static final int ALARM_GROUP_ID = 3;
    static final int SHARE_GROUP_ID = 4;
    static final int TRACK_INFO_GROUP_ID = 6;
    static final int DOWNLOAD_AND_PLAY_GROUP_ID = 11;
    static final int DOWNLOAD_GROUP_ID = 12;
    static final int CANCEL_DOWNLOAD_GROUP_ID = 13;
    static final int BUFFER_GROUP_ID = 14;
    static final int FORCE_BUFFER_GROUP_ID = 15;
    static final int PAUSE_GROUP_ID = 16;
    static final int STOP_GROUP_ID = 17;
    static final int RESUME_DOWNLOAD_GROUP_ID = 18;
    static final int DELETE_DOWNLOAD_GROUP_ID = 19;

    /**
     * Marks the row current in the activity's list, then plays it through the service with that
     * list; nothing plays without an adapter item or a service. A null trackTitleView makes
     * updateControls refresh the title.
     */
    private void playTrackAt(int index) {
        RecyclerView.Adapter adapter;
        AudioItem item;

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item  = (AudioItem) ((PlaylistAdapter)adapter).getItem(index);
        } else {
            item = null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio442307.this, audioService.getClass());
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                if (serviceBound) {
                    updateControls();
                } else {
                    // If the service is not bound yet, the play intent itself is used to bind, and
                    // onServiceConnected refreshes the controls.
                    serviceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * With the service holding this list, the bar is enabled, sized to the duration and kept
     * moving by progressUpdater; otherwise all controls reset to the no-track state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when its view was reset, no title is stored, or
                    // it shows no_track, so a newer broadcast text is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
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
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags update the label and seek the service only while the service still
                // holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (Audio442307.this.isPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    public void onStopTrackingTouch(SeekBar bar) {

                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    void stopBlinking() {
        // Does nothing until currentTimeView has been looked up; when it runs, the label is left
        // visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Track info dialog state, written by fillTrackInfo and kept across recreation through the
     * saved bundle.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Empty metadata, compared by identity with TrackMetadata.empty(), gives only the item title.
     * Otherwise the stream's song title follows after a blank line, and the stream block lists
     * status (online when status is non-zero), listeners, peak, max and bitrate. Artist, album and
     * year are cleared, so their sections are hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata trackMetadata) {
        if (trackMetadata == null || trackMetadata == TrackMetadata.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String NEWLINE = System.getProperty("line.separator");
            trackInfoTitle = item.title;
            if (trackMetadata.getSongTitle().length() > 0) {
                String currentTitle = trackMetadata.getSongTitle();
                trackInfoTitle = item.title + NEWLINE + NEWLINE + currentTitle;
            }
            String shoutcastInfo = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcastInfo += NEWLINE + getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners);
            shoutcastInfo += NEWLINE + getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners);
            shoutcastInfo += NEWLINE + getString(R.string.metadata_max_listeners, trackMetadata.maxListeners);
            shoutcastInfo += NEWLINE + getString(R.string.metadata_bitrate, trackMetadata.bitrate);
            trackInfoShoutcast = shoutcastInfo;
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata trackMetadata) {
        // Task state is cleared at once; the dialog swap is posted so it runs on the handler's
        // thread after the current call returns.
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(Audio442307.DIALOG_PROGRESS_SPINNER);
                    fillTrackInfo(item, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewMetadata(item.uri);
                }
            });
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Receives messages from the audio cache service.
         *
         * @param context the context in which the receiver is running.
         * @param intent  an intent that has information about the message.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Runs through the activity's playlist in the background and corrects each row's cache state;
     * it reports whether anything changed so onPostExecute can redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio442307 activity;

        @Override
        protected Boolean doInBackground(Void[] nothing) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // downloadAll decides whether a downloaded file may count as cached; autoCacheNext
                // lets queued rows be sent to the downloader.
                boolean downloadAll = CacheSettings.isCacheEnabled();
                boolean autoCacheNext = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    Playlist audioServicePlaylist;
                    boolean playingPlaylist;
                    AudioItem playingItem;
                    int trackCount;

                    audioServicePlaylist = activity.audioService.getPlaylist();
                    playingPlaylist = activity.playlist.isSameAs(audioServicePlaylist);
                    if (playingPlaylist) {
                        playingItem = activity.audioService.getCurrentItem();
                    } else {
                        // When the service plays another list, the playing item is
                        // AudioItem.empty().
                        playingItem = AudioItem.empty();
                    }
                    trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistUri;
                            boolean isPlayingItem;

                            playlistUri = item.uri;
                            isPlayingItem = item.isSameAs(playingItem);
                            // A cached row stays cached only when downloads are enabled and the
                            // file exists. A DOWNLOADED row becomes cached under the same test, or
                            // falls back to NONE.
                            if (activity.audioCacheService.contains(playlistUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(playlistUri);
                                if (cachedItem.cached) {
                                    boolean isDownloaded;

                                    isDownloaded = downloadAll && activity.isDownloadedFileAvailable(playlistUri);
                                    if (!isDownloaded) {
                                        activity.audioCacheService.setCached(playlistUri, false);
                                        changed = true;
                                    }
                                } else {
                                    CacheItem.CacheState currentState = cachedItem.state;
                                    if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isDownloaded;

                                        isDownloaded = downloadAll && activity.isDownloadedFileAvailable(playlistUri);
                                        if (isDownloaded) {
                                            activity.audioCacheService.setCached(playlistUri, true);
                                        } else {
                                            activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState currentState = cachedItem.state;
                                // With auto download on, a QUEUED cacheable non-live row is queued
                                // again; otherwise a PLAYING or STREAMING row that is not the
                                // service's current item is set to STOPPED.
                                if (autoCacheNext && currentState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && (!item.type.isLive())) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else {
                                    if (currentState == CacheItem.CacheState.PLAYING || currentState == CacheItem.CacheState.STREAMING) {
                                        if (!playingPlaylist || !isPlayingItem) {
                                            activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.STOPPED);
                                            changed = true;
                                        }
                                    }
                                }
                            }
                            // The service's current row follows the player: paused gives PAUSED,
                            // playing and streaming gives STREAMING, playing otherwise gives
                            // PLAYING; a stopped player leaves the state as it is.
                            if (playingPlaylist && isPlayingItem) {
                                if (!activity.audioService.isPlaying()) {
                                    if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.PAUSED);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached and downloaded checks run; playback states
                    // are left as they are.
                    final int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String playlistUri = item.uri;
                            if (activity.audioCacheService.contains(playlistUri)) {
                                CacheItem cachedItem = activity.audioCacheService.getItem(playlistUri);
                                if (cachedItem.cached) {
                                    boolean downloaded;

                                    downloaded = downloadAll && activity.isDownloadedFileAvailable(playlistUri);
                                    if (!downloaded) {
                                        activity.audioCacheService.setCached(playlistUri, false);
                                        changed = true;
                                    }
                                } else {
                                    final CacheItem.CacheState currentState = cachedItem.state;
                                    if (currentState == CacheItem.CacheState.DOWNLOADED) {
                                        boolean downloaded = downloadAll && activity.isDownloadedFileAvailable(playlistUri);
                                        if (downloaded) {
                                            activity.audioCacheService.setCached(playlistUri, true);
                                        } else {
                                            activity.audioCacheService.setState(playlistUri, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    if (activity.audioCacheService == null) {

                        // Audio cache service is not bound yet.
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // Runs on the main thread; the rows redraw only for a task that was not cancelled and
            // changed at least one state.
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
