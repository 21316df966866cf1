/*
 * An Android activity that lists the tracks of one playlist in a RecyclerView and controls
 * playback through a bound AudioService, with an AudioCacheService tracking downloads of those
 * tracks. At creation the playlist is either built straight from resource arrays or requested from
 * the Audio442330_PlaylistManager service, whose load, expand and save results come back as local
 * broadcasts to PlaylistManagerReceiver. onStart binds both services and registers three
 * receivers, and onStop unbinds and unregisters them in turn. Playback commands are sent to the
 * service as started intents, and its state broadcasts drive the seek bar, title, time labels and
 * play/pause buttons. Shuffle and repeat modes are stored in SharedPreferences and copied onto
 * both the activity's playlist and the service's playlist.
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
 * The activity is its own click listener for the player buttons and receives row clicks and
 * context menu creation from PlaylistAdapter, so every user action in the list ends up in one of
 * the handlers below.
 */
public class Audio442330 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * passes it the activity and the string "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Decides in onCreateOptionsMenu whether the share action is forced onto the toolbar with its
     * icon or removed from the menu entirely.
     */
    private boolean shareMenuEnabled = true;

    private static boolean defaultFlag = true;

    /**
     * True when the playlist is loaded and expanded through the manager service instead of being
     * built from resources. It is saved across recreation and gates the save in onStop and the
     * reload checks in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable, and
     * saved and restored with the instance state.
     */
    private boolean needRefreshAction;

    /**
     * Set when showRefreshProgress runs before the options menu exists, so onCreateOptionsMenu can
     * start the progress as soon as the refresh item is found.
     */
    private boolean startProgressWhenReady;

    private CacheBinding serviceHolder;

    private PlaylistManagerReceiver playlistReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * The most recent cache reconciliation task, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheTask;

    /**
     * -1 until onCreate reads the display's current rotation.
     */
    private int lastRotation = -1;

    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Dialog id for the finished track-info dialog, used with showDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Dialog id for the indeterminate progress dialog shown while track information is fetched;
     * onPrepareDialog starts the fetch when this dialog is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * The REQUEST_SET_* code of a sound-setting request that is waiting on a permission step; -1
     * means nothing is pending.
     */
    private int pendingRequestCode = -1;

    /**
     * Despite its name this holds the playlist position of the chosen track: onContextItemSelected
     * passes the row position as the ringtoneType argument, and the permission callbacks hand it
     * to setAsSound as its position. -1 means nothing is pending.
     */
    private int pendingRingtoneType = -1;

    /**
     * True while the track-info dialog is up; saved in the instance state and cleared by the
     * dialog's OK button or cancel.
     */
    boolean showingTrackInfo;

    private View trackInfoView;

    /**
     * Vertical scroll of the track-info dialog, captured in onSaveInstanceState and reapplied
     * after the dialog is laid out again.
     */
    int trackInfoScrollY;

    /**
     * The track-info strings below are what onPrepareDialog shows; a null or empty value hides
     * that row with its heading and divider.
     */
    String trackInfoTitle;

    String trackInfoAlbum;

    String trackInfoArtist;

    String trackInfoYear;

    String trackInfoShoutcast;

    String trackInfoDescription;

    /**
     * The track whose information is being fetched. It is parcelled into the saved state so a
     * recreated activity can show the progress dialog again and restart the fetch.
     */
    AudioItem pendingItem;

    /**
     * The running info fetch task; cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when showTrackInfo runs.
     */
    TrackInfoTask currentTask;

    /**
     * Compared against a live item's uri by isNewHtml; when they are equal the metadata fetch is
     * skipped and empty metadata is shown. Declared volatile so a write from another thread is
     * seen by the UI thread.
     */
    volatile String lastBadHtml;

    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * sound request when this code returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Codes 1 to 3 serve both as runtime permission request codes and as the selector in
     * setSoundWithPermission, mapping to the ringtone, notification and alarm types of
     * RingtoneManager.
     */
    private static final int REQUEST_SET_RINGTONE = 1;

    private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;

    private static final int REQUEST_SET_ALARM_SOUND = 3;

    /**
     * The file name handed to the playlist manager for load, save and expand, so all three work on
     * the same stored playlist.
     */
    private static final String playlistFilename = "Audio442330_playlist.json";

    /**
     * These four flags gate the matching context menu entries and their handlers in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;

    private boolean notificationEnabled = true;

    private boolean alarmEnabled = true;

    private boolean shareEnabled = true;

    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType preferredMode = PlayerType.STREAM;

    /**
     * The activity's own playlist. After connection or a manager load it can be the same object
     * the service is playing, so changes to one can show in the other.
     */
    private Playlist playlist;

    /**
     * A single reused toast, so a new message replaces the text of the previous one instead of
     * queueing behind it.
     */
    private Toast toast = null;

    /**
     * -1 marks the label resource as not yet resolved; onCreate fills it once and the share
     * fallbacks pass it to ColorUtils.getLabel.
     */
    int labelResId = -1;

    private int swatchColor;

    /**
     * Primary and secondary tints start at this value and are replaced by applyToolbarColors
     * during onCreate and again when the toolbar swatch is ready.
     */
    private int primaryColor = -536870913;

    private int secondaryColor = -536870913;

    private SeekBar seekBar;

    private TextView titleView;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private String statusText;

    private MenuItem refreshItem;

    /**
     * serviceBound is set by the connection callback, while bindRequested is set as soon as a bind
     * is issued; together they stop onStart and playTrack from binding twice before the connection
     * arrives.
     */
    private boolean serviceBound = false;

    private boolean bindRequested = false;

    private AudioService audioService;

    private AudioServiceReceiver audioReceiver;

    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    private AudioCacheService cacheService;

    private boolean cacheBound;

    private boolean configRetained;

    /**
     * Always reset to false in onCreate in the shown code, so the first-track start in
     * onServiceConnected and refreshList runs only if something else sets it.
     */
    private boolean playFirstOnConnect;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; consumed once
     * by whichever of onServiceConnected or refreshList first sees both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Current phase of the blink: each tick shows the time label when true and hides it when
     * false, then flips the value.
     */
    private boolean blinkVisible = false;

    /**
     * While playback is paused the current-time label flashes on and off with each BlinkTimer
     * tick; stopBlinking stops the timer and leaves the label visible.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Created during construction on the UI thread, so runnables posted to it from task callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Polls the service once a second while it plays. A position of -1 still goes to the seek bar,
     * but the label shows "0:00". It reposts itself only while isPlaying is true, so the loop ends
     * after the first tick following a pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    // first, update the progress bar itself
                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    // then re-run ourself to update it again
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Receives the playback service. The order is: store the reference, refresh the UI, resume
     * blinking if paused, reconcile the two playlists, start any requested track, then sync the
     * indicators.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder; the reference it holds can yield null,
            // and the null checks that follow cover that case.
            audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
            serviceBound = true;

            // Runs before the playlist reconciliation below, so the seek bar and title show the
            // service's state even when the activity has no playlist yet.
            refreshPlaybackUi();

            if (audioService != null)
            {
                // Returning to a paused track on this list restarts the blinking that onStop
                // turned off.
                if (isPlayingPlaylist())
                {
                    if (audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (progressBlinker != null)
                            progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no list or an empty list is given the activity's list, without
                // auto-play, so a later play command has something to play.
                if (currentPlaylist == null || currentPlaylist.size() == 0)
                {
                    // playback has no playlist, so set it to the one we have chosen
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(currentPlaylist))
                {
                    // actively playing THIS playlist, so update our own playlist from the one we're playing
                    playlist = currentPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    // and refresh the list
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(currentPlaylist);
                }

                // autoPlayTrack takes priority over playFirstOnConnect. Both are cleared so the
                // start happens only once. As in the list refresh, the track starts only when the
                // player is stopped, or paused on another list.
                if (autoPlayTrack >= 0)
                {
                    boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                    // For example, with autoPlayTrack 4 and the service paused on this same list,
                    // nothing is started and the user's paused track is kept; paused on another
                    // list or stopped, track 4 starts.
                    if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if (playFirstOnConnect)
                {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // update the shuffle and repeat indicators at the same time
            updateShuffleIndicator(getShuffleMode());
            // The indicators read the persisted modes, not the service's, so the buttons match
            // what the preferences say.
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service, opens the shared cache and merges this activity's own cache file
     * into it, then starts a reconciliation pass, which reads the cache service from a background
     * thread.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheBound = true;

            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442330_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // A lost cache connection also drops serviceHolder.
            serviceHolder = null;
        }
    };

    /**
     * Asks the manager service to load the saved playlist file. The answer arrives later as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second one makes
     * PlaylistManagerReceiver expand the playlist from resources.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.action.LOAD", null, this, Audio442330_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Builds the share text for a track. With a title, the present album, artist and year follow
     * in parentheses, comma-separated and in that order, then a space and the uri if the item has
     * a web uri. For example title "Song", album "A", no artist, year "1999" gives "Song (A,
     * 1999)". Without a title the uri alone is used. A null item leaves the name empty, and the
     * result is always wrapped in the listening_to string.
     */
    private String describeItem(final AudioItem item)
    {
        String name = "";
        if (item != null)
        {
            String title = item.title;
            if (title == null || title.length() <= 0)
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    name = item.uri;
            }
            else
            {
                name = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear)
                {
                    name = name + " (";
                    if (hasAlbum)
                    {
                        name = name + album;
                        if (hasArtist)
                        {
                            name = name + ", " + artist;
                            if (hasYear)
                                name = name + ", " + year;
                        }
                        else if (hasYear)
                            name = name + ", " + year;
                    }
                    else if (hasArtist)
                    {
                        name = name + artist;
                        if (hasYear)
                            name = name + ", " + year;
                    }
                    else if (hasYear)
                        name = name + year;
                    name = name + ")";
                }
                boolean haveCredit = item.hasWebUri();
                if (haveCredit)
                {
                    if (name.length() > 0)
                        name = name + " ";
                    name = name + item.uri;
                }
            }
        }

        return getString(R.string.listening_to, name);
    }

    /**
     * Both buttons report to okListener, which tells them apart by the button id; cancelListener
     * handles back or outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelHandler)
    {
        android.support.v7.app.AlertDialog.Builder dialog = new android.support.v7.app.AlertDialog.Builder(this);
        dialog.setMessage(message);
        dialog.setPositiveButton(android.R.string.ok, okListener);
        dialog.setNegativeButton(android.R.string.cancel, okListener);
        dialog.setOnCancelListener(cancelHandler);
        dialog.create().show();
    }

    /**
     * Before API 23 the write-settings permission is granted at install time, so no check is
     * needed there.
     */
    private boolean canWriteSettings()
    {
        boolean result;

        if (Build.VERSION.SDK_INT >= 23)
            result = Settings.System.canWrite(this);
        else
            result = true;

        return result;
    }

    /**
     * First step of setting a sound when the app may not write system settings. The request and
     * position are stored, and the positive button opens the system's write-settings screen for
     * this package. onActivityResult then resumes with the stored values. The negative button and
     * cancel both clear them.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        Audio442330.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    }

                    default:
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        return;
                    }
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        };

        showPermissionDialog(message, okListener, cancelListener);
    }

    /**
     * Second step: needs write access to external storage. Without it, either a rationale dialog
     * or the system prompt is shown, and the result arrives in onRequestPermissionsResult keyed by
     * requestCode. With it, the request code is mapped to a RingtoneManager type, setAsSound runs
     * at once, and the pending values are cleared.
     */
    private void setSoundWithPermission(final int requestCode, final int ringtoneType)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        String writeExternalStorage = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, writeExternalStorage);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED)
        {
            // if we should show the reason for permission request, then do this
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, writeExternalStorage))
            {
                String requestStorage = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending field, which still holds the requestCode stored
                                // on entry unless another request replaced it while the dialog was
                                // up.
                                ActivityCompat.requestPermissions(Audio442330.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                };

                showPermissionDialog(requestStorage, okListener, cancelHandler);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] { writeExternalStorage }, requestCode);
            }
        }
        else
        {
            switch (requestCode)
            {
                case REQUEST_SET_RINGTONE:
                {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case REQUEST_SET_NOTIFICATION_SOUND:
                {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case REQUEST_SET_ALARM_SOUND:
                {
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the position is valid,
     * the track is not a live stream, and, for ringtones only, that the device has telephony. Each
     * failure shows its own long toast and returns. On success SetRingtoneService is started with
     * the item, the playlist folder and the type, and it answers through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int position, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(position))
                    item = playlist.getItem(position);
                if (item != null)
                {
                    boolean streaming = item.type.isLive();
                    if (streaming)
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // if ringtone and no telephony, throw up an error and return
                    boolean telephony = hasTelephony();
                    if (!telephony && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // set the given item as the specified type of sound
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }

                // item must be null, which is an error
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            // list must be null, which is an error
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // media is not mounted, which is an error
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps the three RingtoneManager types to their display labels; any other value throws
     * IllegalArgumentException, so callers must pass only TYPE_RINGTONE, TYPE_NOTIFICATION or
     * TYPE_ALARM.
     */
    private String getTypeLabel(int ringtoneType)
    {
        String label;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return label;
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored; any other position goes
     * to playTrack.
     */
    @Override
    public void onItemClick(int position)
    {
        // ensure a valid position
        if (position < 0)
            return;

        // for the Audio version, this plays the chosen track
        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share,
     * 6 track info) and the item id encodes the playlist position; onContextItemSelected decodes
     * both. A menu with no entries is built when the position is invalid. The ringtone entry also
     * needs telephony, matching the check in setAsSound.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

                if (notificationEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

                if (alarmEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

                if (shareEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio442330_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Passes the shared static checker this activity and the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        // leave Color custom-handling to us
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        // is a top-level activity
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, restores saved state, and then either builds the playlist from resources
     * or asks the manager service for it, depending on whether the playlist is expandable and
     * whether the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442330_activity_title);

        // inflate the music controls into their placeholder
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            // With NO_ID as the inflated id, the inflated controls keep the id from their own
            // layout instead of taking the stub's.
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        // Play and pause are cached in fields because updatePlayButtons reuses them; they are
        // looked up only when still null.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        // The layout must contain R.id.recycler: the result is used without a null check, and
        // playTrack and the receivers later call getAdapter on it.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the label id as not yet resolved.
        if (labelResId == -1)
            labelResId = ColorUtils.getLabelResId(this);

        boolean restoringTrackInfo;
        // Restores what onSaveInstanceState wrote, using the same keys. A pending info fetch
        // counts as restoring track info, which changes the max age passed to loadPlaylist below.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once instead of waiting for the service connection.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
            restoringTrackInfo = false;

        Intent intent = getIntent();
        // Intent extras are read only on a fresh start, so a recreated activity does not start the
        // auto-play track a second time.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstOnConnect = false;

        // When the manager is idle, the playlist is loaded or built now. When it is busy, the
        // result will come as a broadcast, so only the flags are set, and the refresh progress is
        // shown if an expand is under way.
        if (!Audio442330_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442330_track_types, R.array.Audio442330_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The max age is one day. While track info is shown or being restored, the max
                // age passed is 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // build the playlist directly from the resources
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442330/playlist_867437_245788_442330";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio442330_track_files, R.array.Audio442330_track_titles, R.array.Audio442330_track_descriptions, R.array.Audio442330_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // Only on a fresh start; a recreated activity already restored both flags from the
            // bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio442330_track_types, R.array.Audio442330_track_files);
            if (Audio442330_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 selects the toolbar theme's text color for the player controls.
        applyToolbarColors(-1);
    }

    /**
     * Called when the system write-settings screen returns. If the permission is now granted and a
     * request is pending, the flow continues to the storage-permission step; if not, the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                {
                    setSoundWithPermission(pendingRequestCode, pendingRingtoneType);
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

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Applies the mode to the activity's list first, then to the service's list. The service's
     * list is reshuffled only when its order differs from ours, so when both are the same object
     * the single shuffle above is not repeated. The mode is then persisted under "PLAYLIST_MODE",
     * which is where getShuffleMode reads it later.
     */
    private void applyShuffleMode(Playlist.ShuffleMode mode, String successMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if (playlist != null)
                {
                    // if the order of the service's list does not match ours, then re-shuffle it
                    if (!servicePlaylist.hasSameOrder(playlist))
                        servicePlaylist.shuffle();
                }
                else
                    servicePlaylist.shuffle();
            }
        }

        // update the indicator
        updateShuffleIndicator(mode);

        // store new shuffle mode to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    /**
     * SHUFFLE keeps the current icon and tints it with the primary color. SEQUENTIAL sets the
     * plain shuffle icon with the secondary tint. Any other value sets the icon and secondary tint
     * and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            int color = secondaryColor;
            switch (mode)
            {
                case SHUFFLE:
                {
                    color = primaryColor;

                    break;
                }
                case SEQUENTIAL:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));

                    color = secondaryColor;

                    break;
                }
                default:
                {
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the service, then on the activity's list, then the indicator, and finally
     * persists it under "REPEAT_MODE" for getRepeatMode. A non-empty message is shown as a toast.
     */
    private void applyRepeatMode(Playlist.RepeatMode mode, String successMessage)
    {
        // set the mode on the audio service
        if (audioService != null)
            audioService.setRepeatMode(mode);
        // set the mode on the current playlist
        if (playlist != null)
            playlist.repeatMode = mode;
        // update the indicator
        updateRepeatIndicator(mode);

        // store new repeat mode to prefs
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (successMessage != null && successMessage.length() > 0)
            showToast(successMessage);
    }

    /**
     * ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and OFF use the plain repeat icon with
     * the primary or secondary tint. For ALL_TRACKS the colorPrimary filter set inside the case is
     * replaced by the tint applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            int color = secondaryColor;
            switch (mode)
            {
                case ALL_TRACKS:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));

                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));

                    color = primaryColor;

                    break;
                }
                case ONE_TRACK:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                }
                case OFF:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                }
                default:
                {
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The save intent carries only the file name. The playlist itself is handed to the manager
     * through its static setter before the service is started, so the service finds it when it
     * handles SAVE.
     */
    private void savePlaylist()
    {
        // save the playlist to the backing store
        final Intent saveIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.action.SAVE", null, this, Audio442330_PlaylistManager.class);
        saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", playlistFilename);

        // set the playlist in the manager service so it can be saved
        Audio442330_PlaylistManager.setLoadedPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * True only when the service exists and is playing a list that isSameAs ours; many UI updates
     * and the receivers use this as their gate.
     */
    private boolean isPlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * False when the cache service is not bound or the name is null or empty; otherwise checks
     * whether the cache service's path for the name exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * The chosen index is stored on the activity's list even if nothing can be played. Playback
     * needs both an adapter row and a bound service: the list is handed to the service without
     * auto-play, then a play intent with TRACK_INDEX is started.
     */
    private void playTrack(int position)
    {
        // save the position on the *interface* playlist also
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null)
        {
            // set the playlist on the service itself
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            // start the service on this item
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(intent);

            // force to refresh the title
            titleView = null;
            // If the service is not bound yet, the UI refresh waits for onServiceConnected;
            // otherwise it happens at once.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlaybackUi();
        }
    }

    /**
     * Background pass that brings the cache service's per-track records in line with the files on
     * disk and the player's current state. The activity field must be set before execute. The
     * result is a Boolean telling onPostExecute whether any record changed, which decides whether
     * the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio442330 activity;

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.cacheService != null)
            {
                // Both cache settings are read once per pass, so a change made during the pass is
                // picked up on the next one.
                boolean diskEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service plays a different list, the current track is
                    // AudioItem.empty(), which isSameAs is expected not to match any row here.
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int listSize = activity.playlist.size();
                    // The loop checks for cancellation before each row, so onStop's cancel ends
                    // the pass early.
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        final String cacheKey = track.uri;
                        final boolean isCurrentTrack = track.isSameAs(currentTrack);

                        // 1) look up the given key in the cache
                        if (activity.cacheService.contains(cacheKey))
                        {
                            CacheItem details = activity.cacheService.getItem(cacheKey);
                            // A record marked cached is unmarked when caching is disabled or the
                            // file is gone; a DOWNLOADED record becomes cached if the file exists,
                            // else it is reset to NONE.
                            if (details.cached)
                            {
                                // 1a) if the cached file is no longer usable, unmark it
                                if (!(diskEnabled && activity.cachedFileExists(cacheKey)))
                                {
                                    activity.cacheService.setCached(cacheKey, false);
                                    changed = true;
                                }
                            }
                            else if (details.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // 1b) a downloaded file is marked complete if it exists, else reset
                                if (diskEnabled && activity.cachedFileExists(cacheKey))
                                    activity.cacheService.setCached(cacheKey, true);
                                else
                                    activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            // make sure current state is correct based on queueing
                            CacheItem.CacheState state = details.state;
                            // This reads the state captured before the updates above. With
                            // auto-download on, queued tracks are queued again unless they are
                            // live or not cacheable; PLAYING or STREAMING left on any track other
                            // than the current one becomes STOPPED.
                            if (queueEnabled && state == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isCacheable() && !track.type.isLive())
                                    activity.cacheService.queueDownload(track.uri);
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isSameList || !isCurrentTrack))
                            {
                                // remove any "playing" and "streaming" states for non-current track
                                activity.cacheService.setState(cacheKey, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track's record is set from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. In any other player state the row is
                        // skipped, leaving its record as it was.
                        if (isSameList && isCurrentTrack)
                        {
                            // 2) if this is the current track, update its entry
                            CacheItem.CacheState state;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    state = CacheItem.CacheState.STREAMING;
                                else
                                    state = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                state = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setState(cacheKey, state);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // With no playback service, only the cached and downloaded reconciliation is
                    // done; no playing states are touched.
                    final int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        final String cacheKey = track.uri;

                        // look up the given key in the cache
                        if (activity.cacheService.contains(cacheKey))
                        {
                            CacheItem details = activity.cacheService.getItem(cacheKey);
                            if (details.cached)
                            {
                                if (diskEnabled && activity.cachedFileExists(cacheKey))
                                    continue;
                                activity.cacheService.setCached(cacheKey, false);
                            }
                            else
                            {
                                if (details.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (diskEnabled && activity.cachedFileExists(cacheKey))
                                    activity.cacheService.setCached(cacheKey, true);
                                else
                                    activity.cacheService.setState(cacheKey, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object booleanChanged)
        {
            Boolean changed = (Boolean)booleanChanged;
            // A cancelled task or a pass with no changes leaves the list as drawn.
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // show a short little toast with the message given
    private void showToast(String message)
    {
        // The toast is created once with empty text, and later messages reuse it.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Hands a freshly loaded or expanded list to the service. The caller has already assigned it
     * to playlist, so matches compares the service's list with the new one. When they do not match
     * but the service's list isSameAs the new one, the playing track's index is carried over. The
     * service's player state is copied onto the new list.
     */
    private void applyPlaylistFromManager(Playlist filePlaylist)
    {
        if (audioService == null)
            return;

        if (filePlaylist == null)
            return;

        Playlist currentPlaylist = audioService.getPlaylist();
        if (currentPlaylist != null)
        {
            Playlist.prepare();

            // if the service is playing a matching playlist, continue from the same track
            if (!currentPlaylist.matches(playlist))
            {
                if (!currentPlaylist.isSameAs(filePlaylist))
                    return;

                // Example: the service's list is at index 3, but item 3 is not the item being
                // played. The current item is then looked up in the new list by item, then by uri;
                // if it is found at 5, the new list's current index becomes 5. When neither lookup
                // finds it, the index is left as it is.
                int newIndex = currentPlaylist.getCurrentIndex();
                if (newIndex == -1 || !AudioItem.areSame(currentPlaylist.getItem(newIndex), audioService.getCurrentItem()))
                {
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        newIndex = filePlaylist.indexOf(currentItem);
                        if (newIndex == -1)
                            newIndex = filePlaylist.indexOfUri(currentItem.uri);
                    }
                    else
                        newIndex = -1;
                }

                if (filePlaylist.isValidIndex(newIndex))
                    filePlaylist.setCurrentIndex(newIndex);
            }

            filePlaylist.playerState = audioService.getState();
        }

        // update the list being played in the service itself
        audioService.setPlaylist(filePlaylist);
        audioService.startIndex = 0;
    }

    /**
     * Handles the player buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service only when it plays this list; otherwise only the list's current index
     * moves and the rows are redrawn. Shuffle toggles between the two modes, and repeat cycles OFF
     * to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // force to use the same playlist
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                // create playback intent to play the selected track
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                startService(intent);

                eventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingPlaylist())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // advance the repeat mode
            switch (repeatMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
            }
        }
    }

    /**
     * Share is either shown on the toolbar or removed, depending on shareMenuEnabled. The refresh
     * item is kept and remembered only for an expandable playlist, and a progress request made
     * before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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
            menu.removeItem(R.id.share);

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // if the progress was requested before the action existed, start it now
            if (startProgressWhenReady)
                showRefreshProgress();
        }
        else
        {
            // clear for subsequent calls
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Expands the refresh item's action view when the menu exists; if it does not exist yet, the
     * flag stays set so onCreateOptionsMenu can expand it later.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);

        startProgressWhenReady = refreshItem == null;
    }

    /**
     * Collapses the refresh item's action view if present and cancels any deferred progress
     * request.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

        startProgressWhenReady = false;
    }

    /**
     * Checks the submenu entries that match the persisted shuffle and repeat modes; an unknown
     * repeat mode falls back to the "off" entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu shuffleSubMenu = shuffleItem.getSubMenu();
            if (shuffleSubMenu != null)
            {
                int menuId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleSubMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu repeatSubMenu = repeatItem.getSubMenu();
            if (repeatSubMenu != null)
            {
                int menuId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode)
                {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatSubMenu.findItem(menuId);
                if (item != null)
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. The shuffle entries apply their mode but are not marked
     * handled, so they also reach the superclass, as does any item not listed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        int id = menuItem.getItemId();
        boolean handled = false;
        if (id == R.id.goto_current_track)
        {
            // Jumping to the current track needs the service to be playing or paused on this list.
            if (isPlayingPlaylist() && !audioService.isStopped())
                layoutManager.scrollToPosition(playlist.getCurrentIndex());
            else
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.refresh)
        {
            // save the playback state
            savePlaybackState();

            // now refresh the playlist itself using the manager service
            expandPlaylist();

            eventName();
            getActivityTitleForAnalytics();

            handled = true;
        }
        else if (id == R.id.repeat_mode_all)
        {
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_off)
        {
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single)
        {
            if (playlist != null)
            {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.share)
        {
            String message = "";

            // player is active
            if (audioService != null && audioService.isPrepared())
            {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0)
                {
                    if (!title.equals(getString(R.string.no_track)))
                        message = getString(R.string.listening_to, title);
                }

                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.hasWebUri())
                {
                    if (message.length() > 0)
                        message += " ";
                    message += current.uri;
                }
            }
            else
            {
                if (playlist != null && playlist.getCurrentIndex() != -1)
                    message = describeItem(playlist.getCurrentItem());
            }
            if (message.length() == 0)
                message = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off)
        {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on)
        {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        if (!handled)
        {
            if (super.onOptionsItemSelected(menuItem))
                return true;
        }
        return handled;
    }

    /**
     * The item id carries the playlist position and the group id the action. Ids of -1 and unknown
     * groups go to the superclass; everything else returns true. Groups 11 to 19 are decoded here
     * although onCreateContextMenu adds only groups 1 to 4 and 6.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int position = item.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId)
        {
            // Groups 1 to 3 first ensure write-settings permission. Without it the request is
            // parked until onActivityResult; with it the storage-permission step runs at once.
            case 1:
            {
                // ringtone
                if (ringtoneEnabled)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    else
                        setSoundWithPermission(REQUEST_SET_RINGTONE, position);
                }
                break;
            }
            case 2:
            {
                // notification sound
                if (notificationEnabled)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    else
                        setSoundWithPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                }
                break;
            }
            case 3:
            {
                // alarm sound
                if (alarmEnabled)
                {
                    if (!canWriteSettings())
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    else
                        setSoundWithPermission(REQUEST_SET_ALARM_SOUND, position);
                }
                break;
            }
            case 4:
            {
                // share an individual item
                Intent intent = null;
                if (shareEnabled)
                {
                    if (playlist != null)
                    {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null)
                        {
                            String message = describeItem(selected);
                            if (message.length() == 0)
                                message = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
                break;
            }
            // The progress dialog is shown first; onPrepareDialog then starts the fetch for the
            // pending item.
            case 6:
            {
                // track info
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        track.type.isLive();
                        pendingItem = track;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            // Downloads the track and plays it when done. Distinct request codes from IdGenerator
            // keep the play and load PendingIntents from matching existing ones, whose extras
            // would otherwise be reused with flags 0. Without a bound cache service the download
            // goes out as a started intent carrying the same auto-play PendingIntent.
            case 11:
            {
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLive())
                    {
                        int requestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = track.title;

                        // intent that plays the track once it is downloaded
                        Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        if (list != null)
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", list.id);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442330_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        Intent loadIntent = Audio442330_PlaylistManager.createLoadIntent(this, playlistFilename);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null)
                        {
                            if (cacheService != null)
                                cacheService.download(track.uri, false, true, pendingIntent);
                            else
                            {
                                final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", track.uri);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        eventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            // Queues the track for download; live and non-cacheable tracks are ignored.
            case 12:
            {
                if (playlist != null)
                {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.type.isLive())
                    {
                        if (cacheService != null)
                            cacheService.queueDownload(track.uri);
                        else
                        {
                            final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", track.uri);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs a bound cache service; otherwise nothing happens.
            case 13:
            {
                if (playlist != null && cacheService != null)
                {
                    final AudioItem track = playlist.getItem(position);
                    if (track != null)
                        cacheService.cancelDownload(track.uri);
                }
                break;
            }
            // Both groups simply play the chosen row.
            case 14:
            case 15:
            {
                playTrack(position);

                eventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the list the service is
            // playing.
            case 16:
            {
                // pause currently-playing track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            case 17:
            {
                // stop currently-playing track
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // Resets the saved position to 0. For the current track the player also seeks to 0;
            // for other rows only the cache service's stored value for that uri is reset, and that
            // needs a bound cache service.
            case 18:
            {
                if (audioService != null && playlist != null)
                {
                    // mark operation so we know whether to invalidate the recycler view
                    boolean changed = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        // reset the player position
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                            cacheService.setIntValue(playlist.getUri(position), 0);
                        changed = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setIntValue(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Deletes the cached file, through the bound cache service or through a DELETE intent
            // when it is not bound.
            case 19:
            {
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(position);
                    if (track != null)
                    {
                        if (cacheService != null)
                            cacheService.deleteFromCache(track.uri);
                        else
                        {
                            final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", track.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            default:
            {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    /**
     * The scroll position and player state are saved on every pause, so a later refreshList
     * scrolls back to the same row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        configRetained = false;
    }

    private static String eventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * A missing TelephonyManager is counted as having telephony; otherwise any phone type other
     * than NONE counts.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * The persisted mode comes first, with OFF when nothing has been stored. The playlist, then
     * the service, are consulted only when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.repeatMode;
            else if (audioService != null)
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, for the "PLAYLIST_MODE" key with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * A named preferences file for modes, separate from the per-activity file used by
     * savePlaybackState and refreshList.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Stores the first fully visible row, falling back to 0 when no row is fully visible, and,
     * when there is a playlist, its player state and current index, in the per-activity
     * preferences.
     */
    private void savePlaybackState()
    {
        // update the list scrolling state so it can be restored
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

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
     * Writes the keys onCreate restores. The track-info scroll is read from the live dialog view
     * and also copied into trackInfoScrollY.
     */
    @Override
    public void onSaveInstanceState(Bundle savedState)
    {
        super.onSaveInstanceState(savedState);

        if (pendingItem != null)
            savedState.putParcelable("GettingTrackInfo", pendingItem);

        savedState.putString("LastBad7Html", lastBadHtml);

        savedState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                int scrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY = scrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);

        savedState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedState.putString("StatusText", statusText);
    }

    /**
     * Set here and cleared in onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // record that the configuration is being preserved now
        configRetained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Only expandable playlists are checked. If the manager reports EXPANDED the playlist is
     * expanded again; if SAVED, the saved file is reloaded with a one-day max age.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.refresh();

            PlaylistStatus status = Audio442330_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED)
            {
                // re-load the playlist from disk
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Binds the playback and cache services once, guarded by the two flags, then registers the
     * receivers for service, ringtone and playlist broadcasts, and refreshes the player UI from
     * whatever is already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        preferredMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent bindIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            // PLAYER_TYPE 0 matches the value the play intents send.
            bindIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        }

        refreshPlaybackUi();
    }

    /**
     * Undoes onStart. It stops the blink, saves an expandable playlist unless the manager is
     * already saving or expanding, cancels the cache pass, unbinds both services, unregisters the
     * receivers, and drops cached views so they are found again.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        // onServiceConnected starts the blink again when the screen comes back paused.
        stopBlinking();

        // if the playlist is expandable and the manager is not saving right now, then save immediately
        if (playlistExpandable)
        {
            if (!Audio442330_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            // bindRequested is reset only together with serviceBound, so a bind still waiting for
            // its connection keeps the flag set.
            bindRequested = false;
        }
        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * For the track-info dialog, each of the five sections is shown with its heading and divider
     * when its text is non-empty and hidden otherwise. For the progress dialog, the fetch for
     * pendingItem starts here, so re-showing the dialog after recreation restarts it.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (!showingTrackInfo || trackInfoView == null)
                    break;

                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    final String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(title);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null)
                    {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null)
                    {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null)
                    {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null)
                    {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null)
                    {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll is applied after the dialog content has been laid
                        // out; scrolling earlier could be lost.
                        if (scrollView != null)
                            scrollView.post(new Runnable() { @Override public void run() { scrollView.scrollTo(0, trackInfoScrollY); } });
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
                break;
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                final AudioItem item = pendingItem;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        // A live item whose uri equals lastBadHtml skips the fetch and shows the
                        // item with empty metadata.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new Audio442330$16(this, item));
                            currentTask = metadataTask;
                            metadataTask.execute(new String[] { item.uri });
                        }
                        else
                            showTrackInfo(item, TrackMetadata.empty());
                        break;
                    }

                    pendingItem = item;
                    final TrackInfoCallback tagListener = new Audio442330$17(this, item);
                    if (item.isAsset())
                    {
                        AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                        currentTask = assetTask;
                        try
                        {
                            String filename = item.uri;
                            String sourcePath = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder joined to the item's uri:
                            // folder "music" and uri "a.mp3" give "music/a.mp3", while a null or
                            // empty folder leaves just "a.mp3".
                            String path = sourcePath != null && !"".equals(sourcePath) ? sourcePath + "/" + filename : filename;
                            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        }
                        catch (IOException e)
                        {
                            // A missing asset closes the progress dialog, and the info dialog
                            // shows the item's own title and description.
                            e.printStackTrace();

                            currentTask = null;
                            pendingItem = null;
                            if (handler != null)
                            {
                                handler.post(new Audio442330$18(this, item));
                            }
                        }
                        break;
                    }

                    // Items that are neither live nor assets are read by StreamInfoTask from their
                    // uri.
                    StreamInfoTask streamTask = new StreamInfoTask(tagListener);
                    currentTask = streamTask;
                    streamTask.execute(new String[] { item.uri });
                }
                else if (handler != null)
                {
                    // With no pending item, the progress dialog is closed and the error toast shown.
                    handler.post(new Audio442330$19(this));
                }
                break;
            }
            default:
            {
                break;
            }
        }
    }

    /**
     * Called when a fetch finishes or fails. It clears the task and pending item at once, then on
     * the UI thread closes the progress dialog, fills the track-info fields and shows the dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        currentTask = null;
        pendingItem = null;

        if (handler == null)
            return;

        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // in case it managed to show before the cancel did
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String shoutcastInfo;
                if (metadata != null && metadata != TrackMetadata.empty())
                {
                    String lineEnding = System.getProperty("line.separator");
                    // With a song title the dialog title becomes the item title, two line
                    // separators, then the song title; for example "Radio", a blank line, then
                    // "Song". Without one, only the item title is used.
                    trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineEnding + lineEnding + metadata.getSongTitle() : item.title;

                    // get the status string
                    String status = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                    // get the listeners string
                    shoutcastInfo = status + lineEnding + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineEnding + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineEnding + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineEnding + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                else
                {
                    trackInfoTitle = item.title;
                    shoutcastInfo = "";
                }

                trackInfoShoutcast = shoutcastInfo;
                // Artist, album and year are blanked so their rows are hidden; only title,
                // listener stats and the item's own description appear.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;

                showDialog(DIALOG_TRACK_INFO);

                isNewHtml(item.uri);
            }
        });
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String lastHtml)
    {
        return lastHtml != null && !lastHtml.equals(lastBadHtml);
    }

    /**
     * Builds both dialogs. The track-info view is kept in a field so onPrepareDialog and
     * onSaveInstanceState can reach it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder trackInfo = new android.support.v7.app.AlertDialog.Builder(this);
                trackInfo.setTitle(R.string.track_info_dialog_title);
                trackInfo.setView(trackInfoView);
                trackInfo.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                });
                trackInfo.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                return trackInfo.create();
            }
            case DIALOG_GETTING_TRACK_INFO:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and removes the dialog, so the
                // next showDialog builds a new one; with no running task the cancel changes
                // nothing here.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (currentTask != null)
                        {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Stops any running fetch and drops the service reference as the activity goes away.
     */
    @Override
    protected void onDestroy()
    {
        if (currentTask != null)
        {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * The pending position saved before the prompt selects the track. A denial does nothing, and
     * the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case REQUEST_SET_NOTIFICATION_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case REQUEST_SET_ALARM_SOUND:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Looks up the seek bar each time and does nothing without one. When the service plays this
     * list, the bar is enabled and its maximum, progress, labels and title come from the service,
     * and the one-second updater is started if playing. Otherwise the bar is disabled, everything
     * is reset to zero and "no track", blinking stops, and the rows are redrawn.
     */
    private void refreshPlaybackUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService != null && isPlayingPlaylist())
            {
                seekBar.setEnabled(true);

                final boolean playingOrPaused = audioService.isPrepared();
                if (playingOrPaused)
                {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text is used only when no title view is cached
                    // yet, no text has been set, or the text is still "no track", so a message set
                    // by a broadcast is not overwritten.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    final int currentPosition = audioService.getCurrentPosition();
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                        setTotalTime(TimeFormatter.format(totalDuration));
                    else
                        setTotalTime("0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // Only drags by the user seek, and only while the service still plays this list;
                // the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });
                // Play and pause are shown according to whether the service reports playing.
                updatePlayButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Needs both the timer and the time label; the label is left visible so a stop during the
     * hidden phase does not leave it blank.
     */
    void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Play and pause are never shown together: pause is shown only while the service is playing
     * this list, and play in every other case.
     */
    private void updatePlayButtons(boolean playingVisible)
    {
        boolean playerActive = playingVisible && isPlayingPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playerActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playerActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * The text is stored even when no title view exists yet, so it is saved with the instance
     * state and shown again on recreation.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setCurrentTime(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTime(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * A color of -1 takes the toolbar theme's text color, or keeps the current primary color when
     * there is no toolbar theme. The secondary color is derived from the theme and primary color.
     * Transport controls and time labels get the primary tint; shuffle and repeat get the
     * secondary tint until their indicators are updated.
     */
    private void applyToolbarColors(int color)
    {
        // -1 means the color is taken from the toolbar theme
        if (color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                primaryColor = color;
            }
        }
        else
            primaryColor = color;

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(primaryColor);

        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null)
            currentView.setTextColor(primaryColor);

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalView = (TextView)findViewById(R.id.time_total);
        if (totalView != null)
            totalView.setTextColor(primaryColor);
    }

    /**
     * A primary swatch other than -1 colors the control bar's background; the secondary swatch
     * becomes the controls' tint, and -1 there falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primarySwatchColor, int secondarySwatchColor)
    {
        if (primarySwatchColor != -1)
        {
            swatchColor = primarySwatchColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(swatchColor);
        }

        applyToolbarColors(secondarySwatchColor);
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays. The settings, such
     * as path and modes, travel as a built playlist through the static setter, and the resource
     * ids and file name travel as extras. Saving after expanding is requested, and the result
     * returns as PLAYLIST_EXPANDED, which hides the progress.
     */
    private void expandPlaylist()
    {
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442330_PlaylistManager.class);

        // set up the playlist for the manager service to expand
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442330/playlist_867437_245788_442330";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442330_PlaylistManager.setLoadedPlaylist(expander.build());

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442330_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442330_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442330_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442330_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", playlistFilename);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshProgress();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync()
    {
        // Each call starts a new task, and the activity must be assigned before execute because
        // doInBackground reads its fields.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist. It then
     * reconciles the cache, scrolls to the saved row, and applies any pending auto-play with the
     * same rule as onServiceConnected, so whichever runs first starts the track and clears the
     * request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter playlistAdapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442330);
            recyclerView.setAdapter(playlistAdapter);
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            // now actually SCROLL to it
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // if playing but haven't started yet, do that now
        if (playlist != null && audioService != null)
        {
            boolean isSameList;
            if (autoPlayTrack >= 0)
            {
                isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
                playFirstOnConnect = false;
            }
            else if (playFirstOnConnect)
            {
                isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList))
                    playTrack(0);
                playFirstOnConnect = false;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Registered in onStart for the two SetRingtoneService results; onReceive only sorts the
     * action into success or failure.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            final boolean success = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action);
            final boolean failed = "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the manager's broadcasts. LOADED and EXPANDED install the new list with the
     * persisted modes, hand it to the service and redraw. LOADED also saves it again and refreshes
     * the player UI. NOT_LOADED starts an expand. Of the errors, only ERROR_EXPANDING hides the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the list is replaced, so the comparison uses the old list. A
                // service with no list also counts, which makes it receive the new one below.
                final boolean playingTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist filePlaylist = Audio442330_PlaylistManager.getLoadedPlaylist();
                if (filePlaylist != null)
                {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistFromManager(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Saved again after loading; for EXPANDED this call is absent because that
                    // request already asked the manager to save after expanding.
                    savePlaylist();

                    // if playing, then we explicitly update the list to be played
                    if (playingTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();

                    if (audioService != null)
                    {
                        if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (progressBlinker != null)
                                progressBlinker.start();
                        }
                    }
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // we have to expand the playlist
                expandPlaylist();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean playingTrack = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist filePlaylist = Audio442330_PlaylistManager.getLoadedPlaylist();
                if (filePlaylist != null)
                {
                    playlist = filePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistFromManager(playlist);

                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // if playing, then we explicitly update the list to be played
                    if (playingTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do after save
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442330.PlaylistManager.broadcast.ERROR".equals(action))
            {
                final String statusName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusName != null)
                {
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }
                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the player UI from the service's broadcasts, and ignores them all unless the service
     * is playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isPlayingPlaylist())
                return;

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
            {
                final String name = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or not a PlaybackState name, so the
                // service must always send a valid name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(name);
                switch (playbackState)
                {
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }
                    case Playing:
                    {
                        // The full refresh also restarts the one-second progress updater that
                        // stopped while paused.
                        refreshPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused:
                    {
                        updatePlayButtons(false);
                        if (progressBlinker != null)
                            progressBlinker.start();
                        break;
                    }
                    case Stopped:
                    {
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // On stop the title is cleared unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }
                    default:
                        break;
                }

                // Every state change redraws the rows and starts a new cache pass, so row cache
                // states follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String title = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows "no track". While the service is stopped, any
                // other text blanks the title unless it currently reads "no track" or no text has
                // been set yet.
                if (title == null || title.length() == 0)
                {
                    title = getString(R.string.no_track);
                }
                // if the service is stopped, clear the title unless it already shows "no track"
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null)
                    {
                        if (!statusText.equals(getString(R.string.no_track)))
                            title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
            {
                final String message = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }
}
