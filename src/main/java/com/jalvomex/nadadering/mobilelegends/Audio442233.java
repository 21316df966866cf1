/*
 * Runs a single-playlist audio screen. It builds or loads the track list, shows it in a
 * RecyclerView, and drives a separately bound AudioService for playback, plus an AudioCacheService
 * that tracks downloaded copies of tracks. Commands go out as startService intents that carry
 * action strings and a track index. Results come back through ServiceConnection callbacks and
 * local broadcasts, handled by three inner receivers that onStart registers and onStop removes.
 * The playlist field is shared with the service: an empty service queue receives the activity's
 * playlist, and a service already holding an equal playlist has its instance adopted by the
 * activity. Shuffle and repeat modes persist in a named preferences file, the list scroll position
 * in the activity's own preferences, and ringtone requests pass through a two-step permission flow
 * that keeps its state in pendingRequestCode and pendingRingtoneType.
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
 * The activity is itself the click listener for the transport buttons and the row-click and
 * context-menu listener for PlaylistAdapter, so user actions arrive through onClick, onItemClick
 * and onContextItemSelected.
 */
public class Audio442233 extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean trackInfoEnabled = true;

    /**
     * The lower-cased base also builds the analytics event name in getEventName, so the activity
     * type and the event name stay in step if this value changes.
     */
    private static final String EVENT_NAME_BASE = "Audio";
    private static final String ACTIVITY_TYPE = EVENT_NAME_BASE;
    /**
     * File name passed to the playlist manager for loading, saving and expanding, and to
     * createLoadIntent when a download is set to start playback afterwards.
     */
    private static final String PLAYLIST_FILENAME = "Audio442233_playlist.json";
    /**
     * Path given to every PlaylistExpander built here; it identifies this activity's playlist to
     * the manager and the service.
     */
    private static final String PLAYLIST_ID = "Audio442233/playlist_867437_245788_442233";
    /**
     * Cache file opened first when the cache service connects; the activity-specific cache file is
     * then merged into it.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
     * under the material theme.
     */
    private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from a string array resource rather than code, so the set can
        // change without touching this class.
        return getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio442233_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return ACTIVITY_TYPE;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The reachability answer is computed on each call from the shared helper, using the
        // current activity and the material theme name.
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Holds the toolbar's vibrant swatch color once onToolbarSwatchReady has received one; that
     * color also becomes the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text shown as the track title. It is saved and restored across recreation, and
     * refreshPlaybackUi compares it with the no_track string to decide whether the title needs
     * rewriting.
     */
    private String statusText;
    /**
     * -1 means not yet resolved. onCreate fills it once from ColorUtils, and it supplies the label
     * used in share text when no track text can be built.
     */
    int fallbackTitleRes = -1;

    /**
     * These flags gate the ringtone, notification, alarm and share entries of the row context menu
     * and the share action in the options menu; onContextItemSelected checks them again before
     * acting.
     */
    private boolean ringtoneOptionEnabled = true;
    private boolean notificationOptionEnabled = true;
    private boolean alarmOptionEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean shareMenuEnabled = true;

    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;

    private CacheBinding serviceHelper;
    private boolean retainingInstance;

    private Toast toast = null;
    /**
     * Both colors start at the same fixed value and are replaced by applyThemeColors;
     * inactiveColor tints the shuffle and repeat indicators when their mode is off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound becomes true only inside onServiceConnected. serviceBindRequested is set as
     * soon as bindService is called, so onStart does not bind a second time while a connection is
     * still pending. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private boolean cacheBound = false;
    /**
     * True when the resource arrays describe a playlist that needs expanding. Such a playlist is
     * loaded from a saved file, saved again in onStop and re-synced in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first bind or adapter refresh starts track 0. onCreate sets it false, and it
     * is cleared after any auto-play request is served.
     */
    private boolean autoPlayPending;
    /**
     * Remembers a refresh started before the refresh menu item existed, so that
     * onCreateOptionsMenu can start the animation once the item is there.
     */
    private boolean refreshRunning;
    /**
     * Decides whether the options menu keeps its refresh item; only expandable playlists set it.
     */
    private boolean needRefreshAction;

    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    private View trackInfoView;
    boolean showingTrackInfo;
    /**
     * -1 means no ringtone request is in progress; otherwise it is 1, 2 or 3 for ringtone,
     * notification or alarm. pendingRingtoneType holds the second value given to
     * setRingtoneWithPermission, which onContextItemSelected fills with the list position.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * Scroll offset of the track info dialog. It is captured in onSaveInstanceState and reapplied
     * by a posted scroll when the dialog is prepared again.
     */
    int trackInfoScrollY;
    /**
     * Contents of the track info dialog. fillTrackInfo sets them, and onCreate restores them so
     * that a recreated dialog shows the same values.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while the progress dialog runs, and it is
     * saved so that a recreated progress dialog can start the fetch again in onPrepareDialog.
     */
    AudioItem pendingTrack;
    /**
     * Kept so the running fetch can be cancelled from the progress dialog's cancel listener or
     * from onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URL equals this value is not fetched again; onPrepareDialog shows empty
     * metadata for it instead. Metadata fetch errors with code -1 or -3 also store the URL here.
     */
    volatile String lastHtml;
    private boolean blinkVisible = false;
    private ImageButton pauseButton, playButton;

    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the activity, so the runnables posted to it run on the main thread; dialog
     * changes requested from fetch callbacks go through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;

    /**
     * -1 means no specific track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;

    /**
     * Each tick flips the current-time label between visible and invisible, and the label blinks
     * while playback is paused. Pause states start the timer, and startBlinking stops it.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying is true, so
     * it ends by itself on pause or stop, and refreshPlaybackUi must post it again when playback
     * resumes.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known; the bar still receives -1,
                    // which SeekBar clamps to its minimum, and the label falls back to 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service)
        {
            // The service is taken from the binder's reference; the later checks allow for that
            // reference giving null.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The UI refresh comes first so the seek bar, title and buttons reflect the service
            // before the playlist and auto-play logic below act on it.
            refreshPlaybackUi();
            // Reconnecting to a service paused on this playlist restarts the blinking time,
            // matching what a Paused broadcast would do.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty or missing service queue takes this playlist without starting playback:
                // the start index is 0 and autoplay is off.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // If the service already holds an equal playlist, the activity adopts the
                    // service's instance so index and order changes made there show in the list. A
                    // different non-empty playlist is left alone.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A specific track from the launching intent wins over auto-playing track 0.
                // Either request is used once. As when the list is refreshed, the track starts only
                // on a stopped service, or one paused on another playlist.
                if (autoPlayTrack >= 0)
                {
                    // For example, autoPlayTrack 3 with the service stopped plays track 3. If the
                    // service is playing anything, the request is dropped and nothing is
                    // interrupted.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // Indicators are read from preferences rather than from the service, so they show the
            // persisted modes even before the playlist has loaded.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, final IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // The base cache file must be selected before the merge so that the merged entries
            // land in it; the sync then reconciles each row's state with the files on disk.
            audioCacheService.useCache(CACHE_FILENAME);
            audioCacheService.mergeCache("Audio442233_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            serviceHelper = null;
        }
    };

	/**
	 * A missing TelephonyManager counts as having a phone. Only a reported PHONE_TYPE_NONE means
	 * no phone, which hides the ringtone menu entry and refuses ringtone requests.
	 */
	private boolean hasPhone()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers must pass one of the three types.
     */
    private String getTypeLabel(int ringtoneType)
    {
        int labelId;
        switch (ringtoneType)
        {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(labelId);
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install time, so this returns
     * true; from 6.0 on the user must grant it on a system settings screen.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        return Settings.System.canWrite(Audio442233.this);
    }

    /**
     * Stores the request, then asks the user through a dialog. OK opens the system write-settings
     * screen for this package with request code 50, whose return onActivityResult checks. Cancel,
     * the back key or any other button clears both pending values.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE:
                Intent myIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                // The data URI must name this app's package, or the system screen would not show
                // this app's switch.
                myIntent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));

                Audio442233.this.startActivityForResult(myIntent, 50);
                break;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
                break;
            }

        }}, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }});
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and, for the ringtone type only, a phone present. Each failure shows a long toast.
     * On success the work goes to SetRingtoneService, whose result broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setRingtoneOfType(int playlistPosition, final int ringtoneType)
    {
        if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                // An index outside the playlist gives null here, which leads to the
                // could-not-get-item toast rather than an exception.
                AudioItem item = playlist.isValidIndex(playlistPosition) ? playlist.getItem(playlistPosition) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(Audio442233.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(Audio442233.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // The service receives the item itself, the playlist's folder and the
                        // requested type as extras.
                        Intent intent = new Intent(Audio442233.this, SetRingtoneService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(Audio442233.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(Audio442233.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(Audio442233.this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called once write-settings is allowed. Without storage permission it either explains first,
     * through a rationale dialog whose OK requests with pendingRequestCode, or requests at once;
     * onRequestPermissionsResult then continues. With the permission already granted it acts
     * immediately.
     */
    private void setRingtoneWithPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(Audio442233.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio442233.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Audio442233.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingRingtoneType = -1;
                            break;
                        }

                    }}, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // Permission has not been granted and must be requested.
                ActivityCompat.requestPermissions(Audio442233.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // The request code picks the type: 1 ringtone, 2 notification, 3 alarm. The
            // ringtoneType argument goes on as the playlist position, matching what
            // onContextItemSelected puts there. Any other code does nothing.
            switch (requestCode)
            {
            case 1:
                setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOfType(ringtoneType, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
            }

            // The direct path finishes the request here, so the pending values are cleared at
            // once.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * The same click listener serves both buttons; it tells them apart by the which argument it
     * receives.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        AlertDialog alertDialog = new AlertDialog.Builder(Audio442233.this)
                       .setMessage(message)
                       .setPositiveButton(android.R.string.ok, onClickListener)
                       .setNegativeButton(android.R.string.cancel, onClickListener)
                       .setOnCancelListener(onCancelListener)
                       .create();
        alertDialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Code 50 is the return from the write-settings screen. The permission is checked directly
        // rather than read from resultCode. If it was granted and a request is still pending, the
        // request resumes through the storage-permission step.
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the ringtone, notification and alarm requests. On a grant, the saved
     * pendingRingtoneType, which holds the list position, is used as the playlist position.
     * Pending values are cleared after every code, including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode)
        {
        case 1:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        }

        case 2:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        }

        case 3:
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                setRingtoneOfType(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        }

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void applyThemeColors(int color)
    {
        // -1 means take the text color from the toolbar theme. If no toolbar theme attribute is
        // set, activeColor keeps its prior value.
        if (color == -1)
        {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                activeColor = color;
            }
        }
        else
        {
            activeColor = color;
        }

        // The inactive color starts equal to the active one and is replaced only when a toolbar
        // theme can supply a secondary text color derived from activeColor.
        inactiveColor = activeColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null)
        {
            // SRC_IN replaces the icon's color while keeping its shape, so the same drawables can
            // follow any theme color.
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null)
        {
            // The indicators start with the inactive color; updateShuffleIndicator and
            // updateRepeatIndicator switch them to activeColor when their mode is on.
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int lightTextColor)
    {
        // A vibrant color of -1 leaves the controls background unchanged. The text color still
        // goes through applyThemeColors, where -1 means the theme color.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null)
            {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(lightTextColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * The label is looked up lazily and cached. onStop does not clear it, so it survives restarts
     * of the activity.
     */
    private void setTimeCurrent(String timeText)
    {
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }

        if (timeCurrentView != null)
        {
            timeCurrentView.setText(timeText);
        }
    }

    private void setTimeTotal(String timeText)
    {
        if (timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }

        if (timeTotalView != null)
        {
            timeTotalView.setText(timeText);
        }
    }

    /**
     * Sets the playlist's current index first so the list can mark that row. Playback starts only
     * if the adapter has an item at that position and the service reference is set; then the
     * service gets the playlist and a PLAY intent that carries the index.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, Audio442233.this, audioService.getClass());
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);

                startService(intent);

                // Clearing the cached title view makes refreshPlaybackUi rewrite the title with
                // the new track's text, because it does so only when the view is null or the
                // status shows no_track.
                trackTitleView = null;

                // When not bound, a new bind triggers onServiceConnected, which refreshes the UI;
                // when bound, the UI is refreshed right away.
                if (!serviceBound)
                {
                    serviceBindRequested = true;
                    bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * One Toast is reused, so rapid mode changes replace the visible text instead of queuing
     * several toasts. Null or empty messages show nothing.
     */
    private void showToast(String msg)
    {
        if (msg != null && msg.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync()
    {
        // A new task is created on every call because an AsyncTask instance runs only once. The
        // field keeps only the latest, which onStop cancels.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, starts a cache sync and
     * scrolls to the saved top row. Last, it serves a pending auto-play request if both the
     * playlist and the service are available.
     */
    private void refreshAdapter()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, Audio442233.this, this, playlist, R.layout.audio_list_row_audio442233));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topIndex);
            }
        }

        // Only a stopped service, or one paused on another playlist, is taken over; audio that is
        // playing is never interrupted. With no request the method returns early; after either
        // request autoPlayPending is cleared.
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending)
            {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingCurrentPlaylist)
                {
                    playTrack(0);
                }
            }
            else
            {
                return;
            }

            autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, separate from the activity-private preferences that hold the list
     * position; it stores the shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * player state name and current index. It writes synchronously with commit and runs only once
     * the layout manager exists.
     */
    private void savePlaylistState()
    {
        if (layoutManager != null)
        {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)topIndex = 0;
            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
                    
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the text still survives
     * recreation through onSaveInstanceState.
     */
    private void setTrackTitle(String titleText)
    {
        statusText = titleText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(titleText);
        }
    }

    /**
     * True only when both exist and the service's playlist isSameAs this one; many controls use it
     * to choose between commanding the service and editing the local list.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stops the blink timer and leaves the time label visible. It does nothing when the label has
     * not been looked up yet.
     */
    void startBlinking()
    {
        if (blinkTimer != null && timeCurrentView != null)
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            // Play sends the whole playlist again and resumes at the playlist's current index, or
            // 0 with no playlist; the player type extra is always 0.
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                
                Intent intent = new Intent(audioService.getPlayAction(), null, Audio442233.this, audioService.getClass());
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, Audio442233.this, audioService.getClass()));
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, Audio442233.this, audioService.getClass()));
            }
        }
        else if (id == R.id.prev)
        {
            // Prev and next command the service when it is playing this playlist. Otherwise they
            // only move the local current index and redraw the list, without starting audio.
            if (this.isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, Audio442233.this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio442233.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (this.isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, Audio442233.this, audioService.getClass()));
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(Audio442233.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
            // state.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast
            // for each new mode.
            switch (repeatMode)
            {
            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;
            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;
            default:
                break;
            }
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Exactly one of the two buttons is visible. Pause shows only while playing and while the
        // service holds this playlist, so playback of another playlist shows the play button here.
        if(isPlaying && isPlayingCurrentPlaylist())
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
    
            if (playButton != null)
            {
                playButton.setVisibility(View.GONE);
            }
    
            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
    
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (playButton == null)
            {
                playButton = (ImageButton)findViewById(R.id.play);
            }
    
            if (playButton != null)
            {
                playButton.setVisibility(View.VISIBLE);
            }
    
            if (pauseButton == null)
            {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
    
            if (pauseButton != null)
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Each entry stores the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share. An invalid position gets no entries, and a null item gets a generic header and no
     * info entry.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneOptionEnabled && hasPhone())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationOptionEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmOptionEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareOptionEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int position = menuItem.getItemId();
        // An id of -1 is not a row entry and goes to the base class unchanged.
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        Intent intent = null;
        switch (groupId)
        {
        // The ringtone-type groups first need write-settings. Without it the dialog path stores
        // the request, and onActivityResult resumes it later.
        case 1:
            if (ringtoneOptionEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(1, position);
                }
                else
                {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
        case 2:
            if (notificationOptionEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(2, position);
                }
                else
                {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
        case 3:
            if (alarmOptionEnabled)
            {
                if (canWriteSettings())
                {
                    setRingtoneWithPermission(3, position);
                }
                else
                {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
        case 4:
            if (shareOptionEnabled)
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);
                    if (item != null)
                    {
                        String trackText = buildTrackText(item);
                        // An empty track text falls back to the app label, so the share sheet
                        // always receives some text.
                        if (trackText.length() == 0)
                        {
                            trackText = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackTitleRes));
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, trackText);
                    }
                    else
                    {
                        Toast.makeText(Audio442233.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(Audio442233.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (intent != null)
                {
                    startActivity(intent);
                }
            }
            break;
        case 6:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    item.type.isLive();
                    pendingTrack = item;
                    // Dialog 3 is the progress dialog; its onPrepareDialog starts the fetch for
                    // pendingTrack.
                    showDialog(3);
                }
            }
            break;
        // Download-then-play builds a PLAY intent for this row, with a nested PendingIntent that
        // reloads the saved playlist, and passes it along with the download request. Each
        // PendingIntent gets a fresh request code from IdGenerator, so it is not merged with an
        // earlier one that has the same action.
        case 11:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable() && !item.type.isLive())
                {
                    int playReqCode = IdGenerator.next();
                    Playlist newPlaylist = playlist;
                    String trackTitle = item.title;

                    Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    if (newPlaylist != null)
                    {
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", newPlaylist.id);
                    }
                    playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442233_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty())
                    {
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", trackTitle);
                    }

                    Intent loadIntent = Audio442233_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                    playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                    PendingIntent pendingIntent = PendingIntent.getService(this, playReqCode, playIntent, 0);
                    // A null PendingIntent aborts with a toast, and the menu item is still
                    // reported as handled.
                    if (pendingIntent == null)
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }

                    if (audioCacheService != null)
                    {
                        audioCacheService.download(item.uri, false, true, pendingIntent);
                    }
                    else
                    {
                        Intent queueIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", item.uri);
                        queueIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                        queueIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingIntent);
                        startService(queueIntent);
                    }

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
        // Queues a download without playing it; live streams and items that cannot be cached are
        // skipped.
        case 12:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isCacheable() && !item.type.isLive())
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.queueDownload(item.uri);
                    }
                    else
                    {
                        Intent queueIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        queueIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", item.uri);
                        queueIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(queueIntent);
                    }
                }
            }
            break;
        // Cancel needs a bound cache service; otherwise it is silently skipped.
        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        case 14:
        case 15:
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        // Pause and stop act only when this row is the service's current track on this playlist,
        // so a menu on another row cannot stop playback.
        case 16:
            if (audioService != null && playlist != null)
            {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                playing = playing && playlist.isCurrentIndex(position);
                if (playing)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio442233.this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
        case 17:
            if (audioService != null && playlist != null)
            {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                playing = playing && playlist.isCurrentIndex(position);
                if (playing)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio442233.this, audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
        // Restart seeks the current track to 0. With a cache service, the stored int value for the
        // row's URI is also reset to 0, and the list redraws whenever something changed.
        case 18:
            if (audioService != null && playlist != null)
            {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                playing = playing && playlist.isCurrentIndex(position);
                boolean refreshed = false;
                if (playing)
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (audioCacheService != null)
                    {
                        audioCacheService.setIntValue(playlist.getUri(position), 0);
                    }
                    refreshed = true;
                }
                else if (audioCacheService != null)
                {
                    audioCacheService.setIntValue(playlist.getUri(position), 0);
                    refreshed = true;
                }
                if (refreshed)
                {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        // Deletes the cached copy, directly through the bound service or through a DELETE intent.
        case 19:
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFromCache(item.uri);
                    }
                    else
                    {
                        Intent deleteIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", item.uri);
                        startService(deleteIntent);
                    }
                }
            }
            break;
        // Groups not listed here belong to the base class.
        default:
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Joins the title with any non-empty album, artist and year in parentheses, appends the URI
     * for web items, and wraps the result in the listening_to string. Example: title Song, artist
     * Band, year 1999, no album, not a web item gives Song (Band, 1999). With no title only the
     * URI is used; with neither the inner text is empty.
     */
    private String buildTrackText(AudioItem item)
    {
        String text = "";
        if (item != null)
        {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;
                boolean useAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean useArtist = trackArtist != null && trackArtist.length() > 0;
                boolean useYear = trackYear != null && trackYear.length() > 0;
                if (useAlbum || useArtist || useYear)
                {
                    trackTitle += " (";

                    if (useAlbum)
                    {
                        trackTitle += trackAlbum;
                        if (useArtist)
                        {
                            trackTitle += ", " + trackArtist;
                        }
                        if (useYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (useArtist)
                    {
                        trackTitle += trackArtist;
                        if (useYear)
                        {
                            trackTitle += ", " + trackYear;
                        }
                    }
                    else if (useYear)
                    {
                        trackTitle += trackYear;
                    }

                    trackTitle += ")";
                }

                if (!item.hasWebUri())
                {
                    text = trackTitle;
                }
                else
                {
                    if (trackTitle.length() > 0)
                    {
                        trackTitle += " ";
                    }

                    text = trackTitle + item.uri;
                }
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Preferences win, with SEQUENTIAL as the stored default, so the playlist and service
        // fallbacks are reached only when getPrefs returns null. A stored name that is not a
        // ShuffleMode constant makes valueOf throw IllegalArgumentException.
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String shuffleModeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeString);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // Same order as for shuffle: the stored name, defaulting to OFF, and then the playlist or
        // service only without preferences. An unknown stored name throws from valueOf.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            String repeatModeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeString);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (indicatorView != null)
        {
            // SHUFFLE only recolors the icon to activeColor and keeps whatever drawable is set;
            // the other modes also reset the drawable to the plain shuffle icon.
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null)
        {
            // ONE_TRACK switches to the repeat-one icon, so ALL_TRACKS and OFF must put the plain
            // icon back. In ALL_TRACKS the first color filter is replaced by the second, leaving
            // activeColor.
            switch (repeatMode)
            {
            case ALL_TRACKS:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            case OFF:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                indicatorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            default:
                indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicatorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
            }
        }
    }

    /**
     * Applies the mode to the service and to the local playlist, updates the indicator, saves the
     * mode synchronously, and shows a toast only when text is given; menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * The activity playlist is shuffled first. The service's playlist is reshuffled only when
     * hasSameOrder says it does not already follow that order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        // Changing to SEQUENTIAL in this method only sets the mode field on each playlist; no
        // reordering happens here.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Saved under the PLAYLIST_MODE key, which getShuffleMode reads back.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Builds a playlist with this activity's path, source and current modes and puts it in the
     * manager's static slot. The manager service is then asked to expand the track resource arrays
     * and save the result. The answer comes as PLAYLIST_EXPANDED or ERROR, which stop the refresh
     * animation.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442233_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442233_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442233_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442233_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442233_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442233_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshAnimation();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share becomes an always-visible toolbar action when enabled and is removed from the menu
        // otherwise.
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // Refresh is kept only for expandable playlists. A refresh started before the menu existed
        // is recorded in refreshRunning and started now that the item exists.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshRunning)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu opens and checks the submenu entry that matches the stored
        // modes. For shuffle, any mode other than SEQUENTIAL checks the on entry.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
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
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
        case R.id.stop:
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, Audio442233.this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.goto_current_track:
            // Scrolls to the current track only when the service is playing this playlist and is
            // not stopped; otherwise a toast says there is no current track.
            if (isPlayingCurrentPlaylist() && !audioService.isStopped())
            {
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
                handled = true;
                break;
            }
            Toast.makeText(Audio442233.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        // The shuffle entries leave handled false, so the base class also sees them, and its
        // result decides what this method returns.
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;
        case R.id.repeat_mode_off:
            // Repeat entries count as handled only when a playlist exists; without one they fall
            // through to the base class.
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;
        case R.id.refresh:
        {
            // The scroll position and state are saved first, so that the list reloaded after
            // expansion can return to the same row.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;

            break;
        }
        case R.id.share:
        {
            String trackText = "";

            // Prefers the service's now-playing text plus the web URI of its current item. Without
            // a prepared service it builds text from the local current item, and if both give
            // nothing it uses the app label.
            if (audioService != null && audioService.isPrepared())
            {
                String trackTitle = audioService.getNowPlayingText();

                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                {
                    trackText = getString(R.string.listening_to, trackTitle);
                }

                AudioItem currentTrack = audioService.getCurrentItem();
                if (currentTrack != null)
                {
                    if (currentTrack.hasWebUri())
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }

                        trackText += currentTrack.uri;
                    }
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                trackText = buildTrackText(playlist.getCurrentItem());
            }

            if (trackText.length() == 0)
            {
                trackText = getString(R.string.listening_to, ColorUtils.getLabel(this, fallbackTitleRes));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackText);

            startActivity(intent);

            handled = true;

            break;
        }
        default:
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
            {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The scroll position and playlist state are saved on every pause, so they are current
        // whenever the activity leaves the foreground.
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Everything needed to rebuild the track info dialogs and the refresh state is stored
        // here, and onCreate reads the same keys back.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrack != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is captured from the live dialog only while it is shown; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshRunning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int id) {

        // Id 2 is the track info dialog, built around an inflated view kept in trackInfoView so
        // that onPrepareDialog can fill it; id 3 is the indeterminate progress dialog. Other ids
        // go to the base class.
        switch (id)
        {
        case 2:
        {
            LayoutInflater factory = LayoutInflater.from(Audio442233.this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(Audio442233.this)
                   .setTitle(R.string.track_info_dialog_title)
                   .setView(trackInfoView)
                   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                       @Override
                       public void onClick(DialogInterface dialog, int whichButton)
                       {
                           // Both the OK button and cancelling clear showingTrackInfo, so a later
                           // save does not bring the dialog back.
                           showingTrackInfo = false;
                       }
                   })
                   .setOnCancelListener(new DialogInterface.OnCancelListener() {

                       @Override
                       public void onCancel(DialogInterface dialog)
                       {
                           showingTrackInfo = false;
                       }
                   })
                   .create();
        }

        case 3:
        {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.getting_track_info));
            dialog.setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dlg)
                {
                    // Cancel the task
                    if (trackInfoTask != null)
                    {
                        // Only when a task exists is it cancelled, the pending track cleared and
                        // the dialog removed, so the next showDialog(3) builds a fresh dialog.
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
            });

            return dialog;
        }
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs each time a dialog is shown, including when the framework shows it again after
        // recreation.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case 2:
            // Each optional field's heading, divider line and text are shown together when the
            // value is non-empty and hidden together otherwise. The title falls back to
            // track_has_no_title.
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeadingView != null)
                    {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null)
                    {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeadingView != null)
                    {
                        albumHeadingView.setVisibility(View.GONE);
                    }
                    if (albumLineView != null)
                    {
                        albumLineView.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeadingView != null)
                    {
                        yearHeadingView.setVisibility(View.GONE);
                    }
                    if (yearLineView != null)
                    {
                        yearLineView.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeadingView != null)
                    {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }
                    if (shoutcastLineView != null)
                    {
                        shoutcastLineView.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so that it runs after layout, when the restored
                            // offset can take effect on the ScrollView.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeadingView != null)
                    {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }
                    if (descriptionLineView != null)
                    {
                        descriptionLineView.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case 3:
        {
            // Picks a fetcher for pendingTrack. Live streams use MetadataFetchTask, but only for a
            // URL different from lastHtml. Assets are read through a file descriptor under the
            // playlist folder, and everything else uses StreamInfoTask. Each path that starts a
            // task stores it in trackInfoTask so it can be cancelled.
            final AudioItem item = pendingTrack;
            if (item != null)
            {
                if (item.type.isLive())
                {
                    // A live URL equal to lastHtml skips the fetch and shows empty metadata right
                    // away.
                    if (isNewHtml(item.uri))
                    {
                        pendingTrack = item;
                        MetadataFetchTask.DownloadListener metadataListener = new MetadataFetchTask.DownloadListener() {
                            @Override
                            public void onResult(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String url, int code)
                            {
                                // Codes -1 and -3 record the URL in lastHtml, so the same stream
                                // is not fetched again on the next request.
                                if (code == -3 || code == -1)
                                {
                                    lastHtml = url;
                                }
                            }
                        };
                        MetadataFetchTask metadataTask = new MetadataFetchTask(metadataListener);
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                pendingTrack = item;
                TrackInfoCallback trackInfoListener = new TrackInfoCallbackListener(this, item);

                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String audioFolder = playlist.folder;
                        // Example: folder audio and uri a.mp3 give audio/a.mp3; a null or empty
                        // folder uses the uri alone.
                        String filePath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An asset that cannot be opened clears the fetch state and shows fallback
                        // info through a posted call, which runs after this prepare step returns.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrack = null;

                        if (handler != null)
                        {
                            handler.post(new ShowFallbackTrackInfo(this, item));
                        }
                        return;
                    }
                }

                StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // With no pending track there is nothing to look up. The progress dialog is removed and
            // the error toast shown by a posted call that runs after this prepare step has returned.
            if (handler != null)
            {
                handler.post(new UnableTrackInfoToast(this));
            }
        }
        }
    }

    /**
     * Live metadata puts the stream's song title under the item title after a blank line and fills
     * the stream block. A null or empty() metadata leaves only the item title and an empty stream
     * block. Artist, album and year are always cleared, so the dialog shows only title, stream
     * status and description.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String newLine = System.getProperty("line.separator");
            // Example: item title Radio with song title Tune gives Radio, two line separators,
            // then Tune; an empty song title gives just Radio.
            trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + newLine + newLine + metadata.getSongTitle() : item.title;
            // A status of 0 is shown as offline and any other value as online, followed by
            // the listener counts and bitrate, one per line.
            shoutcastText =
                    getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + newLine +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + newLine +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + newLine +
                    getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The task fields are cleared at once. The dialog swap is posted to the handler so it runs
        // on the main thread, even when a fetch callback calls this method.
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public void run()
                {
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // A newly fetched track's dialog opens at the top instead of at the previous
                    // track's scroll offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True for a non-null URL that differs from lastHtml; while lastHtml is null, every non-null
     * URL counts as new.
     */
    private boolean isNewHtml(String html)
    {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name. The service maps the name to a path, and
     * that file must exist on disk.
     */
    private boolean isCacheFileReady(String fileName)
    {
        return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getPath(fileName)).exists();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the controls, restores dialog and refresh state, then obtains the playlist. An
     * expandable playlist is loaded by the manager service, which answers by broadcast; a fixed
     * one is built from resource arrays at once. While the manager is already loading, only the
     * refresh flags are set here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442233_activity_title);

        // The controls layout is inflated into the stub's place; View.NO_ID keeps the inflated
        // root's own id instead of replacing it.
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

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The fallback label is resolved only once, because -1 marks it as not yet resolved.
        if (fallbackTitleRes == -1)
        {
            fallbackTitleRes = ColorUtils.getLabelResId(this);
        }

        // True when a track info dialog was showing or a fetch was pending. In that case the
        // playlist load passes a maximum age of 0 instead of one day.
        boolean restoringTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Only a fresh launch takes the auto-play request; a recreated activity has
        // savedInstanceState and skips it.
        if (intent != null && savedInstanceState == null)
        {
            // -1 means no track was requested. onServiceConnected or refreshAdapter plays the
            // track and resets this value; a recreated activity does not take it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // With the manager idle, the playlist is either loaded from its saved file or, when not
        // expandable, built directly and shown.
        if (!Audio442233_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442233_track_types, R.array.Audio442233_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = PLAYLIST_ID;
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
                        R.array.Audio442233_track_files,
                        R.array.Audio442233_track_titles,
                        R.array.Audio442233_track_descriptions,
                        R.array.Audio442233_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshAdapter();
            }
        }
        else
        {
            // With the manager busy, a fresh launch still computes expandability for the refresh
            // item; the playlist field stays null here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442233_track_types, R.array.Audio442233_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio442233_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take the text color from the toolbar theme until a swatch
        // color arrives.
        applyThemeColors(-1);
    }

    /**
     * Asks the manager service to load the saved file and passes the given maximum age. The
     * outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers an
     * expand.
     */
    private void loadPlaylist(long delayMillis)
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.action.LOAD", null, Audio442233.this, Audio442233_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", delayMillis);
        startService(intent);
    }

    /**
     * Example: the base Audio gives audio_event.
     */
    private static String getEventName()
    {
        return EVENT_NAME_BASE.toLowerCase() + "_event";
    }

    /**
     * Coming back from the background re-syncs an expandable playlist. If the manager last
     * expanded it, it is expanded again; if last saved, it is reloaded with a one-day maximum age.
     * Other statuses do nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus playlistStatus = Audio442233_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and the references dropped, so callbacks arriving after
        // destruction find no pending track or service.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Both services are bound only when no audio bind is pending or live; the cache bind
        // shares this guard, so the two are bound together.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, Audio442233.this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService
        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // Register for broadcasts from SetRingtoneService
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Register for broadcasts from PlaylistManager
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // The UI is refreshed with whatever the activity knows now; onServiceConnected refreshes
        // it again once the bind completes.
        refreshPlaybackUi();
    }

    /**
     * Looks up the seek bar each time because onStop clears it. With the service on this playlist,
     * it enables seeking and sets the range, position, times and title from the service, starting
     * the one-second poll while playing. Otherwise it resets everything to 0:00 and no_track and
     * stops the blink.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view was dropped or the status is empty
                    // or shows no_track, so a title or error text already set is not overwritten.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTimeTotal(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // Updates progress indicator
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // Seeks in current stream
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on this playlist; setProgress calls made
                        // in code arrive with fromUser false and are ignored.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            // The label follows the thumb during a drag even when no seek is sent.
                            setTimeCurrent(TimeFormatter.format(progress));
                        }
                    }
                });

                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));

                startBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    /**
     * The playlist is handed over through the manager's static slot, which is set before the SAVE
     * intent is started so the service finds it there.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.action.SAVE", null, Audio442233.this, Audio442233_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio442233_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable playlist unless the manager is already saving or expanding, cancels
        // the cache sync, unbinds both services, unregisters the receivers and drops cached views,
        // so the next onStart rebuilds all of them.
        super.onStop();

        if (playlistExpandable && !Audio442233_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound)
        {
            // Unbind from service
            unbindService(serviceConnection);
            // unbindService does not call onServiceDisconnected, so the flags are reset here to
            // let the next onStart bind again.
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        // Unregister since the activity is not visible
        if (audioReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        // Stops the blink (despite the name); onServiceConnected starts it again after the next
        // onStart.
        startBlinking();

        stopRefreshAnimation();
    }
    
    /**
     * Without a menu item yet, refreshRunning records the request and onCreateOptionsMenu starts
     * it later. With an item, its action view is expanded and the flag cleared.
     */
    private void startRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            refreshRunning = false;
        }
        else
        {
            refreshRunning = true;
        }
    }

    private void stopRefreshAnimation()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshRunning = false;
    }

    /**
     * Walks the playlist in the background and aligns each cache entry's flags and state with the
     * files on disk and with the player. Any change sets updated, and onPostExecute redraws the
     * list only then and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio442233 activity;

        @Override
        protected final Object doInBackground(Object[] obj)
        {
            boolean updated = false;
            Playlist playlist = activity.playlist;
            if (playlist != null && activity.audioCacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownloadEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    boolean isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, AudioItem.empty() is used as
                    // the current track so that no row is treated as now playing.
                    AudioItem currentTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled for each row, so a cancel from onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isNowPlaying = item.isSameAs(currentTrack);
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached entry whose file is gone, or any cached entry while
                                // caching is off, loses its cached flag.
                                if (cacheItem.cached)
                                {
                                    boolean isReady = cacheEnabled && activity.isCacheFileReady(url);
                                    if (!isReady)
                                    {
                                        activity.audioCacheService.setCached(url, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isReady = cacheEnabled && activity.isCacheFileReady(url);
                                    if (isReady)
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, entries in the QUEUED state are queued
                                // again if they can be cached and are not live.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                {
                                    if (!isPlayingCurrentPlaylist || !isNowPlaying)
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The now-playing row then gets STREAMING, PLAYING or PAUSED from the
                            // service's live state, whether or not it was already in the cache.
                            if (isPlayingCurrentPlaylist && isNowPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    activity.audioCacheService.setState(url, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player only the file checks run; continue skips rows that need no
                    // change, so updated stays false for them.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean isReady = cacheEnabled && activity.isCacheFileReady(url);
                                    if (isReady)
                                    {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean isReady = cacheEnabled && activity.isCacheFileReady(url);
                                    if (isReady)
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else
                                {
                                    continue;
                                }

                                updated = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean updated = (Boolean)obj;
            // The list is redrawn only for a run that changed something and was not cancelled.
            if (!isCancelled() && updated && activity.recyclerView != null)
            {
                // Refresh the list with the new results
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced: true when the service has no
                // queue or holds one equal to the old playlist.
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio442233_PlaylistManager.getCurrentPlaylist();
                // The loaded playlist takes the stored modes, so the preferences, not the file,
                // decide shuffle and repeat.
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restorePlaybackPosition runs before refreshAdapter so the list opens with
                    // the service's current track already selected.
                    restorePlaybackPosition();
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // After loading the playlist, save it so later loads pick up its current modes.
                    savePlaylist();

                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // A playlist that could not be loaded is rebuilt by expanding it from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio442233_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaybackPosition();
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isPlayingCurrentPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation stops even when no expanded playlist was available.
                stopRefreshAnimation();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442233.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                    case ERROR_LOADING:
                        break;
                    case ERROR_SAVING:
                        break;
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    default:
                        // Statuses other than the three error kinds return without any action.
                        return;
                    }

                }

            }

        }

        /**
         * Makes this playlist the service's queue while keeping the service's current track. When
         * the service's queue does not match this playlist but isSameAs it, the current index is
         * carried over. When it is not the same, the method returns and the service keeps its own
         * queue.
         */
        private void restorePlaybackPosition() {
            Audio442233 activity = Audio442233.this;
            Playlist playlist = activity.playlist;

            if (activity.audioService != null && playlist != null) {
                Playlist nowPlayingQueue = activity.audioService.getPlaylist();

                if (nowPlayingQueue != null) {
                    Playlist.prepare();
                    if (!nowPlayingQueue.matches(activity.playlist)) {
                        if (!nowPlayingQueue.isSameAs(playlist)) {
                            return;
                        }
                        // The queue's own index is kept only if its item is the service's current
                        // item; otherwise the current item is looked up in this playlist, first as
                        // an item and then by URI. Example: if queue index 4 holds a different
                        // item and this playlist has the playing item at 2, the index becomes 2.
                        int index = nowPlayingQueue.getCurrentIndex();
                        if (index == -1 || !AudioItem.areSame(nowPlayingQueue.getItem(index), activity.audioService.getCurrentItem())) {
                            AudioItem nowPlaying = activity.audioService.getCurrentItem();
                            if (nowPlaying != null) {
                                index = playlist.indexOf(nowPlaying);
                                if (index == -1) {
                                    index = playlist.indexOfUri(nowPlaying.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An index of -1, meaning the track was not found, leaves this playlist's
                        // current index unchanged.
                        if (playlist.isValidIndex(index)) {
                            playlist.setCurrentIndex(index);
                        }
                    }
                    // The playlist takes the service's playback state, which savePlaylistState
                    // later stores by name.
                    playlist.playerState = activity.audioService.getState();
                }
                activity.audioService.setPlaylist(playlist);
                activity.audioService.startIndex = 0;
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service is on another playlist, so its events
            // never change this screen.
            boolean isPlayingCurrentPlaylist = isPlayingCurrentPlaylist();
            if (!isPlayingCurrentPlaylist)
            {
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // A null state string throws NullPointerException, and a name that is not a
                // PlaybackState constant throws IllegalArgumentException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state)
                {
                case Stopped:
                    if (seekBar == null)
                    {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }

                    // Stopping resets the position and stops the blink, and the title is blanked
                    // unless it already shows no_track.
                    setTimeCurrent("0:00");
                    updatePlayPauseButtons(false);
                    startBlinking();

                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Preparing:
                    if (audioService != null)
                    {
                        // Preparing already shows the pause button and resets the position, with
                        // the title taken from the service.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    startBlinking();

                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setTimeCurrent("0:00");
                    break;

                // Pause shows the play button and starts the blinking time.
                case Paused:
                    updatePlayPauseButtons(false);
                    if (blinkTimer != null)
                    {
                        blinkTimer.start();
                    }
                    break;

                case Playing:
                {
                    // Playing refreshes the whole UI, which also posts the position poll, then
                    // stops the blink.
                    refreshPlaybackUi();
                    updatePlayPauseButtons(true);

                    startBlinking();

                    break;
                }

                default:
                        break;
                }

                // After any state change the rows are redrawn and a cache sync restarts, so a row
                // can move, for example, from PLAYING to PAUSED.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
            {
                // seekBar is null until refreshPlaybackUi runs after onStart; until then position
                // updates are dropped.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    setTimeCurrent(TimeFormatter.format(position));
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Text that arrives while the service is stopped blanks
                // the title, unless the title already shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
            {
                // An error message replaces the track title, and a broadcast without a message
                // leaves the title as it was.
                String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
        }
    }
}
