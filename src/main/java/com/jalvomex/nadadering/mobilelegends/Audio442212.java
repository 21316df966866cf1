/*
 * Shows one audio playlist in a RecyclerView with a player bar, and drives playback through a
 * bound AudioService while a bound AudioCacheService tracks downloads and cached files. The
 * playlist is either built at once from resource arrays or, when those arrays call for expansion,
 * loaded, expanded and saved by the Audio442212_PlaylistManager service, whose local broadcasts
 * announce a result that is then read from the manager's static slot. onStart binds both services
 * and registers the local broadcast receivers, and onStop unbinds and unregisters them, so service
 * broadcasts reach the screen only between those two calls. The playlist field, audioService and
 * cacheService are the state the handlers share, while shuffle and repeat modes live in a named
 * preferences file. Context menu actions set a track as ringtone, notification or alarm sound once
 * write-settings and storage access are granted, and open a track info dialog filled by background
 * tasks.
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
import android.media.AudioManager;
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

public class Audio442212 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Request codes 1 to 3 double as storage permission request codes and as the key that
     * saveWithPermission and onRequestPermissionsResult map back to a RingtoneManager sound type;
     * code 50 only marks the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Ids for the managed dialogs: showDialog with one of these calls onCreateDialog once and
     * onPrepareDialog on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids; each menu item uses the track position as its item id, so
     * onContextItemSelected reads the action from getGroupId and the row from getItemId.
     */
    private static final int GROUP_ID_SET_AS_RINGTONE = 1;
    private static final int GROUP_ID_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int GROUP_ID_SET_AS_ALARM_SOUND = 3;
    private static final int GROUP_ID_SHARE = 4;
    private static final int GROUP_ID_TRACK_INFO = 6;
    private static final int GROUP_ID_DOWNLOAD_AND_PLAY = 11;
    private static final int GROUP_ID_DOWNLOAD = 12;
    private static final int GROUP_ID_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_ID_PLAY = 14;
    private static final int GROUP_ID_PLAY_AUTOMATIC = 15;
    private static final int GROUP_ID_PAUSE = 16;
    private static final int GROUP_ID_STOP = 17;
    private static final int GROUP_ID_REWIND = 18;
    private static final int GROUP_ID_PURGE_DOWNLOAD = 19;

    /**
     * Views found lazily by their setters; onStop drops titleView and seekBar so the next lookup
     * finds the views of the current layout.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    private SeekBar seekBar;

    /**
     * True when the resource arrays say the playlist must go through the playlist manager; it
     * decides loading in onCreate, the refresh in onRestart and saving in onStop, and is kept in
     * the saved instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set when the track info dialog opens and cleared by its OK and cancel handlers; saved so a
     * recreated activity knows the dialog was up.
     */
    boolean trackInfoShowing;
    /**
     * Vertical scroll offset of the track info text, captured in onSaveInstanceState and reapplied
     * in onPrepareDialog; showTrackInfo resets it to 0 for a freshly opened dialog.
     */
    int trackInfoScrollY;
    /**
     * Saved to and restored from the instance state; hasNewHtml treats a uri equal to this value
     * as not new.
     */
    volatile String lastBadHtml;
    /**
     * The activity's playlist; onServiceConnected swaps in the service's own instance when
     * isSameAs matches, so afterwards both sides may hold the same object.
     */
    private Playlist playlist;
    /**
     * Item whose info the track info dialog is fetching; set before
     * showDialog(DIALOG_GETTING_TRACK_INFO), cleared when the result arrives, the fetch fails or
     * the progress dialog is cancelled, and parceled across recreation.
     */
    AudioItem pendingItem;
    /**
     * Texts for the track info dialog sections; a null or empty value hides that section in
     * onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set when the spinner is requested before onCreateOptionsMenu has created refreshItem, so
     * that method can start it later.
     */
    private boolean refreshSpinning;
    /**
     * Set when the activity hands over a non-configuration instance and cleared again in every
     * onPause.
     */
    private boolean retainedOnConfigChange;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; only an expandable playlist sets it.
     */
    private boolean needRefresh;
    /**
     * The running track info task, cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask currentTask;
    /**
     * Null while unregistered; onStart registers a new receiver only when this is null, and onStop
     * unregisters it and sets it back to null.
     */
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; several
     * handlers compare it with the no_track string before overwriting it.
     */
    private String statusText;
    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Label resource used in share messages that have no track details; -1 until onCreate asks
     * ColorUtils for it.
     */
    int fallbackLabelId = -1;
    /**
     * Both stay -1 while no sound save is waiting. They carry the request code and row across the
     * permission dialog and the settings screen, and each cancel, denial or finished save puts
     * them back to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;

    private CacheSyncTask cacheSyncTask;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamPlayerType = PlayerType.STREAM;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheBinding;
    private boolean cacheBound;
    /**
     * Delivers the in-app broadcasts of the audio, ringtone and playlist services; obtained in
     * onCreate, before onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private android.widget.Toast toast = null;
    /**
     * Tints for the player controls; both start equal until applyColorTheme computes them from the
     * toolbar theme or the swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * onStart binds only while both flags are false; serviceStarted blocks a second bind before
     * the connection callback has set serviceBound, and onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Switches for the context menu entries and the toolbar share item; each one is checked both
     * when the menu is built and when an entry is chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareInToolbar = true;
    /**
     * Visibility the next blink tick applies to the current time view.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the constructing thread's Looper; dialog work from the info fetch is posted
     * through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int lastRotation = -1;
    // index of item to automatically play
    private int autoPlayTrack = -1;
    /**
     * When true, the first track starts once the service and the playlist are both ready; onCreate
     * sets it false and each consumer resets it.
     */
    private boolean autoPlayFirst;

    /**
     * Primary swatch color, also painted onto the music controls bar.
     */
    private int toolbarColor;
    private static boolean defaultEnabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether a parent activity can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Binds the player service: on connect it stores the service, refreshes the player bar,
     * reconciles the two playlists and consumes any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            // The service comes from the binder's serviceReference; the code below checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;

            // The seek bar, times and buttons are refreshed first, so a paused track of this
            // playlist can start blinking right after.
            updatePlayerUi();
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // Adopting the service's instance keeps the current index and state the
                    // service has advanced, instead of the activity's own copy.
                    if (playlist.isSameAs(svcPlaylist)) {
                        playlist = svcPlaylist;
                        // Wherever this activity hands a playlist to the service or sends it a
                        // command, it resets startIndex to 0 and turns auto-play off. Keep the
                        // pattern in new call sites.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter is null until updatePlaylistView has run.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                } else {
                    // The service has no tracks yet, so hand it this activity's playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                // A requested index from the launch intent is tried once and then dropped to -1
                // whether or not it played, so later reconnects do not replay it.
                if (autoPlayTrack >= 0) {
                    // As in updatePlaylistView, only a stopped service, or one paused on another
                    // playlist, is started.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Redraws the shuffle and repeat icons from the saved modes.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its last reference, so code guarded by
            // audioService != null can still reach it.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service, points it at the shared cache file, merges this activity's own
     * cache file into it and then starts a cache sync; the sync runs last so it sees the merged
     * entries.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className,
                                             IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442212_cache.dat");
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // cacheService keeps its reference; only the bound flag and the binding are cleared.
            cacheBinding = null;
        }
    };

    // Toggles the current time display on and off while playback is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(
        new Runnable() {
            @Override
            public final void run() {
                // Each tick applies blinkVisible and then flips it: starting from false, the first
                // tick hides the time, the second shows it, and so on; stopBlink leaves it
                // visible.
                if (currentTimeView != null) {
                    if (blinkVisible) {
                        currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    blinkVisible = !blinkVisible;
                }
            }
        }
    );

    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // The loop is only re-posted at the end, so either early return ends it until
            // updatePlayerUi posts it again.
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int position = audioService.getCurrentPosition();
            // -1 is the service's value for no position; the bar gets the value as given while the
            // text falls back to "0:00".
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }
            // Re-posts itself every 1000 ms only while playing, so a pause or stop ends the loop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Builds the "listening to" text for an item: the title with its details in parentheses, then
     * a web uri. For title "Song", no artist, album "Best" and year "1999" the inner text is "Song
     * (Best, 1999)"; adding artist "X" gives "Song (X, Best, 1999)". Without a title only the uri
     * is used, and a null item, or one with neither title nor uri, leaves the inner text empty.
     */
    private String describeItem(final AudioItem item) {
        String itemDesc = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artistName = item.artist;
                String albumName = item.album;
                String year = item.year;
                boolean haveArtist = (artistName != null && artistName.length() > 0);
                boolean haveAlbum = (albumName != null && albumName.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and ", " goes only between parts that are present.
                if (haveArtist || haveAlbum || haveYear) {
                    String middleSep = " (";
                    String listSep = ", ";
                    String details = title + middleSep;
                    if (haveArtist) {
                        details += artistName;
                        if (haveAlbum) {
                            details += listSep + albumName;
                        }
                        if (haveYear) {
                            details += listSep + year;
                        }
                    } else if (haveAlbum) {
                        details += albumName;
                        if (haveYear) {
                            details += listSep + year;
                        }
                    } else if (haveYear) {
                        details += year;
                    }
                    title = details + ")";
                }

                // A web uri follows the title after one space.
                if (item.hasWebUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                itemDesc = title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    itemDesc = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemDesc);
    }

    /**
     * Saves the request code and row first, because the user leaves for the system screen and
     * onActivityResult needs them to resume the save. OK opens the write-settings screen for this
     * package; Cancel, back or an outside touch clears both fields.
     */
    private void requestWriteSettingsAndSave(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The data uri names this package, so the settings screen opens on
                            // this app's entry.
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                            break;
                        default:
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Second step of setting a sound: with write access settled, it checks WRITE_EXTERNAL_STORAGE.
     * If that is missing, a rationale dialog or a direct request follows and
     * onRequestPermissionsResult finishes the job with the same request code. If it is granted,
     * the sound is set now and the pending fields are cleared.
     */
    private void saveWithPermission(final int requestCode, final int position) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // permissionRequestCode still holds requestCode here, because
                                    // it was stored above and only the cancel paths reset it.
                                    ActivityCompat.requestPermissions(Audio442212.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                default:
                                    permissionRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface) {
                            permissionRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps the request code to the RingtoneManager type: 1 ringtone, 2 notification, 3
            // alarm; any other code does nothing.
            switch (requestCode) {
                case REQUEST_CODE_RINGTONE:
                    setAsSound(position, android.media.RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setAsSound(position, android.media.RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_SOUND:
                    setAsSound(position, android.media.RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks run in order and each failure shows its own toast: external storage mounted, a
     * playlist, a valid row, not a live stream, and telephony for ringtones. When all pass,
     * SetRingtoneService gets the item, the playlist folder and the type, and answers with the
     * RINGTONE_SET or ERROR broadcast.
     */
    private void setAsSound(int position, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                // A row out of range, such as a pendingTrackIndex already reset to -1, becomes
                // null and ends in the "could not get selected item" toast.
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused with a toast that names the sound type.
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Ringtones need telephony; hasTelephony is false only when the device reports
                    // PHONE_TYPE_NONE.
                    if (!hasTelephony() && soundType == android.media.RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE",
                            soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Turns a RingtoneManager type into its display name; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int nameId;
        if (soundType != android.media.RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case android.media.RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case android.media.RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * resultCode is not read; write access is checked again with canWriteSettings. On success the
     * pending save resumes through saveWithPermission, which may still ask for storage permission;
     * otherwise the pending fields are cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    saveWithPermission(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * -1 means no primary swatch color and leaves the control bar's background unchanged; the
     * secondary color goes to applyColorTheme, where -1 falls back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int secondaryColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(secondaryColor);
    }

    /**
     * The playlist travels through the manager's static slot rather than the intent; the SAVE
     * action writes it under the fixed JSON filename and answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        String filename = "Audio442212_playlist.json";
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.action.SAVE",
                null, Audio442212.this, Audio442212_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", filename);
        Audio442212_PlaylistManager.setLoadedPlaylist(playlist);
        Audio442212.this.startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's current track. If the service's
     * playlist matches the activity's current one, no index is recomputed; if it is another
     * playlist altogether, the method returns and the service keeps it. Otherwise the index comes
     * from the service's playlist when that row still holds the service's current item, or else
     * from newPlaylist by item and then by uri. Example: service index -1 but its item sits at row
     * 5 of newPlaylist, so newPlaylist's current index becomes 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            trackIndex = newPlaylist.indexOf(serviceItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that no lookup found (-1) is applied only if isValidIndex accepts
                    // it.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Carries the service's playback state over so the new object reports the same
                // state.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, which then simply receives
            // newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded playlists replace the
     * activity's playlist, get the saved modes and are synced to the service; a playlist that
     * could not be loaded triggers an expansion; an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before playlist is replaced, since the test must see the old playlist:
                // false with no service or when the service holds another playlist, true when the
                // service has none or holds this one.
                boolean applyServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyServicePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Read from the manager's static slot, not from the intent extras.
                Playlist loadedPlaylist = Audio442212_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    // The loaded playlist is written back at once under the same filename.
                    savePlaylist();
                    if (applyServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refreshes the player bar and restarts the blink if this playlist is paused
                    // in the service.
                    updatePlayerUi();
                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The manager delivered no saved playlist, so one is built by expanding the
                // resource arrays.
                expandPlaylist();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean applyServicePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    applyServicePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                // Expansion leaves its result in the same static slot as loading.
                Playlist expandedPlaylist = Audio442212_PlaylistManager.getLoadedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = mode;
                    syncServicePlaylist(playlist);
                    updatePlaylistView();
                    updateModeIndicators();
                    if (applyServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the slot was empty, so the spinner does not outlive the
                // expansion.
                stopRefreshSpinner();
                return;
            }
            // The first test is implied by the second, so this branch runs only for ERROR;
            // PLAYLIST_SAVED takes no action.
            if (!"com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name the enum does not
                    // have.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    // Only an expansion error stops the spinner; saving and loading errors take no
                    // action here.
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the player service's broadcasts; everything is ignored unless the service holds
     * this activity's playlist, so another playlist's playback does not change this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                // Each state sets the play and pause buttons and the blink; Preparing also resets
                // the bar and shows the new now-playing text.
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop a real track title is blanked, while the no_track text and a null
                    // statusText are left as they are.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Rows show each track's play state, so every state change redraws them and starts
                // a cache sync that rewrites the cache states.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty text means no track; non-empty text that arrives while stopped, with the
                // title already showing something other than no_track, is blanked as in the
                // Stopped case above.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Sets up the screen in order: player controls, click listeners, list, saved state, launch
     * extras, playlist source, volume stream, ad, rotation and colors. Playback itself waits for
     * onStart to bind the service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442212_activity_title);

        // Inflates the music controls layout in the stub's place; NO_ID lets the inflated view
        // keep the id from its own layout, and a null result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The fields are still null on a new instance, so each button is looked up here;
        // updatePlayPauseButtons repeats the lookup when needed.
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

        // All six controls share onClick, which tells them apart by view id.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The list must exist in audio_main; unlike the buttons it is not null-checked.
        this.recyclerView = ((RecyclerView) findViewById(R.id.recycler));
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackLabelId == -1) {
            fallbackLabelId = ColorUtils.getLabelResId(this);
        }

        boolean restoringTrackInfo;
        // restoringTrackInfo turns true when the dialog was showing or an info fetch was in
        // progress, so loadPlaylist below gets a max age of 0.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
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
            statusText = savedInstanceState.getString("StatusText");
            // Puts the restored status text back into the title view.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // -1 means no track was requested. The index is consumed in onServiceConnected or
        // updatePlaylistView, and a recreated activity does not take it again.
        Intent intent = getIntent();
        // Read only on first creation; a recreated activity keeps autoPlayTrack at -1.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;
        // While the manager is already loading or expanding, its broadcast will deliver the
        // playlist, so nothing new is started.
        if (!Audio442212_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audio442212_track_types, R.array.Audio442212_track_files);
            // needRefresh puts the refresh item in the toolbar.
            if (playlistExpandable) {
                needRefresh = true;
                // One day, or 0 while the track info dialog is shown or being restored.
                loadPlaylist(!trackInfoShowing && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the files,
                // titles, descriptions and types arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442212/playlist_867437_245788_442212";
                Playlist.PlaylistExpander filled = expander.fromResources(
                        this,
                        R.array.Audio442212_track_files,
                        R.array.Audio442212_track_titles,
                        R.array.Audio442212_track_descriptions,
                        R.array.Audio442212_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getSavedShuffleMode();
                filled.repeatMode = getSavedRepeatMode();
                filled.ownerClassName = getClass().getName();
                playlist = filled.build();
                updatePlaylistView();
            }
        } else {
            // On recreation expandability comes from the saved state, so it is recomputed only on
            // a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audio442212_track_types, R.array.Audio442212_track_files);
                needRefresh = playlistExpandable;
            }
            // Shows the spinner for an expansion that is already running.
            if (Audio442212_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Lets the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyColorTheme take the colors from the toolbar theme until a swatch arrives.
        applyColorTheme(-1);
    }

    /**
     * statusText is updated even when the view cannot be found, because other handlers decide on
     * it; the view is looked up again after onStop or playTrack cleared it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(title);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the running info task and then drops the pending item and the service reference.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442212_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Shows the spinner by expanding the refresh item's action view; refreshSpinning becomes false
     * because the request has been carried out.
     */
    private void startRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshSpinning = false;
        } else {
            // Refresh action item has not yet been created
            // because onCreateOptionsMenu has not yet been called.
            // Save a flag to start spinner when that method is called.
            refreshSpinning = true;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onPause() {
        // Saves the scroll row, the player state and the current index on every pause.
        super.onPause();
        savePlaybackState();
        retainedOnConfigChange = false;
    }

    /**
     * Binds the player and cache services once per start, registers the three local receivers and
     * refreshes the player bar.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamPlayerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // START action with player type 0; BIND_AUTO_CREATE creates the service if needed, and
            // the cache service is bound at the same moment.
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // The null checks keep a repeated onStart from registering a receiver twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Uses the current service reference; onServiceConnected refreshes again once a new
        // binding completes.
        updatePlayerUi();
    }

    /**
     * On return from the background an expandable playlist follows the manager's saved status:
     * EXPANDED runs a new expansion, SAVED reloads with a max age of one day, and any other status
     * changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442212_PlaylistManager.readStatus(this);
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves the expandable playlist unless the manager is already saving or expanding it.
        if (playlistExpandable && !Audio442212_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cancelled so the background loop stops early and onPostExecute skips its redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both services are unbound together, guarded by the player flag.
        if (serviceBound) {
            unbindService(playerConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping seekBar also ends progressUpdater, which returns when the bar is null.
        this.titleView = null;
        this.seekBar = null;

        // onServiceConnected starts the blink again after the next onStart.
        stopBlink();

        // Collapses the refresh action view and clears the pending spinner flag.
        stopRefreshSpinner();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // Starts a new task on each call; the field keeps only the latest one, which is the one
        // onStop cancels.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Binds the current playlist to the list, resyncs cache states, restores the saved scroll row
     * and consumes any pending auto-play request.
     */
    private void updatePlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as context, click listener and
        // context menu listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio442212));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // Restore the saved list scroll position.
        SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
        if (options != null) {
            // listIndex is the first fully visible row stored by savePlaybackState, 0 when nothing
            // was saved.
            int position = options.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Without a service, auto-play waits for onServiceConnected, which consumes the same
        // fields.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                // Starts only if the service is stopped or paused on another playlist. Example:
                // autoPlayTrack 2 with the service paused on a different playlist plays row 2;
                // with this playlist already playing nothing starts, yet the request is still
                // dropped.
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean playlistPlaying = (playlist.isSameAs(audioService.getPlaylist()));
                if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                    playTrack(0);
                }
            } else {
                // No auto-play request, so both flags are left as they are.
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Stores the fields that onCreate restores, under the same keys.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog only while it is showing.
        if (trackInfoShowing && trackInfoView != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        bundle.putBoolean("NeedRefreshAction", needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // trackInfoView is kept because onPrepareDialog fills it and onSaveInstanceState reads
            // its scroll offset.
            case DIALOG_TRACK_INFO:
                LayoutInflater layoutInflater
                        = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface d, int which) {
                                            // OK and cancel both clear trackInfoShowing so a
                                            // recreation does not reopen the dialog.
                                            trackInfoShowing = false;
                                        }
                                    })
                            .setOnCancelListener(
                                    new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            trackInfoShowing = false;
                                        }
                                    }
                            )
                            .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate spinner while the info task runs; cancelling it ends the task and
                // removes the dialog, so the next showDialog builds a fresh one.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Runs before every show: the track info dialog takes its texts from the trackInfo fields, and
     * showing the progress dialog is what starts the info fetch.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
            // Each section below has a heading, a divider line and a text; all three are shown,
            // with the text set, when it is non-empty and hidden otherwise.
            if (trackInfoShowing && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title text instead of a blank line.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle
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

                        // Restore the saved scroll position of the track info.
                        final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted to the view's queue so the scroll runs after the new text has
                        // been laid out.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
            break;

            case DIALOG_GETTING_TRACK_INFO:
                // A live stream fetches metadata unless its uri equals lastBadHtml, in which case
                // the dialog opens without metadata. Assets are read through an
                // AssetFileDescriptor, and any other item goes through StreamInfoTask with its uri.
                final AudioItem item = pendingItem;
                // pendingItem was set by the track info menu entry or restored after recreation.
                if (item != null) {
                    if (item.type.isLive()) {
                        if (hasNewHtml(item.uri)) {
                            // The running task is kept in currentTask so the progress dialog's
                            // cancel can reach it.
                            pendingItem = item;
                            AudioItemCallback callback = new AudioItemCallback(this, item);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
                            currentTask = metadataTask;
                            // Fetch the stream metadata.
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Without a fetch the dialog opens with TrackMetadata.empty(), so only
                            // the title and description appear.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;

                        AudioItemInfoCallback callback = new AudioItemInfoCallback(this, item);
                        // Assets are read from the app's assets by path; any other item goes
                        // through StreamInfoTask with its uri.
                        if (item.isAsset()) {
                            AssetInfoTask infoTask = new AssetInfoTask(callback);
                            currentTask = infoTask;
                            try {
                                String filename = item.uri;
                                String folder = playlist.folder;
                                // The path is folder + "/" + uri, or the uri alone when the folder
                                // is null or empty: folder "tracks" with uri "a.mp3" opens
                                // "tracks/a.mp3".
                                String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                                infoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new AudioItemFallbackRunnable(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                            currentTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing to fetch, an error runnable is posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Final step of the info fetch: clears the task and pending item, then on the handler's thread
     * replaces the progress dialog with the filled track info dialog, scrolled to the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata result) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A result other than TrackMetadata.empty() puts the stream title under the track title,
     * separated by a blank line. It also adds five lines: online or offline (status 0 is offline),
     * current and unique listeners, peak, maximum and bitrate. Artist, album and year are always
     * emptied, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata result) {
        String infoMsg;
        // Identity comparison with the TrackMetadata.empty() instance marks a result without
        // metadata.
        if (result != null && result != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + newline + newline + result.getSongTitle()
                    : item.title;
            infoMsg = getString(result.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)) + newline
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)) + newline
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)) + newline
                    + getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate));
        } else {
            trackInfoTitle = item.title;
            infoMsg = "";
        }
        trackInfoShoutcast = infoMsg;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description section keeps the item's own text in both cases.
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean hasNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Builds the long-press menu for a row: track info for a non-null item, then the enabled sound
     * and share entries, each with the row position as its item id.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, final int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_ID_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only with telephony, matching the check in setAsSound.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(GROUP_ID_SET_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(GROUP_ID_SET_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(GROUP_ID_SET_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(GROUP_ID_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present, so only a device that reports
     * PHONE_TYPE_NONE loses the ringtone entry.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        return telephonyManager == null ||
               telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        int index = item.getItemId();
        // -1 is not a row position, so such items go to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case GROUP_ID_SET_AS_RINGTONE:
                if (ringtoneMenuEnabled) {
                    // Setting a sound takes two steps: write-settings access first, through the
                    // system screen if needed, then storage permission in saveWithPermission.
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_CODE_RINGTONE, index);
                    } else {
                        requestWriteSettingsAndSave(REQUEST_CODE_RINGTONE, index);
                    }
                }
                break;

            case GROUP_ID_SET_AS_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsAndSave(REQUEST_CODE_NOTIFICATION_SOUND, index);
                    }
                }
                break;

            case GROUP_ID_SET_AS_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_CODE_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsAndSave(REQUEST_CODE_ALARM_SOUND, index);
                    }
                }
                break;

            case GROUP_ID_SHARE:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        // onCreateContextMenu adds the share entry only for rows that pass
                        // isValidIndex.
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            String shareMessage = describeItem(selectedItem);
                            // describeItem wraps its text in the listening_to string; an empty
                            // result falls back to the app label.
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                                         ColorUtils.getLabel(this, fallbackLabelId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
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
                break;

            case GROUP_ID_TRACK_INFO:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        playlistItem.type.isLive();
                        // Only records the item; showing the progress dialog makes onPrepareDialog
                        // start the fetch.
                        pendingItem = playlistItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case GROUP_ID_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    // Only cacheable, non-live items can be downloaded.
                    if (playlistItem != null && playlistItem.isCacheable() && !(playlistItem.type.isLive())) {
                        // A PLAY intent for this row, carrying the playlist id, manager prefix and
                        // title, is wrapped in a PendingIntent for the download; the manager's
                        // LOAD intent for the same JSON file travels with it as a second
                        // PendingIntent.
                        int requestId = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = playlistItem.title;
                        Intent intent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        intent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio442212_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio442212_PlaylistManager.createLoadIntent(
                                Audio442212.this,
                                "Audio442212_playlist.json");
                        intent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent
                                = PendingIntent.getService(this, requestId, intent, 0);

                        if (pendingIntent != null) {
                            // Uses the bound service when there is one; otherwise a DOWNLOAD
                            // intent carries the uri, the autoplay flag and the PendingIntent.
                            if (cacheService != null) {
                                cacheService.download(playlistItem.uri, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                        playlistItem.uri);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                downloadIntent.putExtra(
                                        "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case GROUP_ID_DOWNLOAD:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null && playlistItem.isCacheable() && !(playlistItem.type.isLive())) {
                        if (cacheService != null) {
                            // Queues the download without playback; the intent path sets AUTOPLAY
                            // to false.
                            cacheService.queueDownload(playlistItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", playlistItem.uri);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case GROUP_ID_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; there is no intent path for it.
                if (playlist != null && cacheService != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        cacheService.cancelDownload(playlistItem.uri);
                    }
                }
                break;

            case GROUP_ID_PLAY:
            case GROUP_ID_PLAY_AUTOMATIC:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case GROUP_ID_PAUSE:
                // Pause and stop apply only to the row that is the current track of the playlist
                // the service holds.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                break;

            case GROUP_ID_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(
                            audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    this.startService(intent);
                }
                break;

            // On the current row, rewind seeks the player to 0 and also zeroes the cache service's
            // stored int for the uri; on any other row only that stored int is zeroed. Rows are
            // redrawn only when one of these ran.
            case GROUP_ID_REWIND:
                if (audioService != null && playlist != null) {
                    boolean handled = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setIntValue(playlist.getUri(index), 0);
                        }
                        handled = true;
                    } else if (cacheService != null) {
                        cacheService.setIntValue(playlist.getUri(index), 0);
                        handled = true;
                    }
                    if (handled) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case GROUP_ID_PURGE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem playlistItem = playlist.getItem(index);
                    if (playlistItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(playlistItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", playlistItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Marks the row current in the activity's playlist, then, with a service and an adapter item,
     * hands the playlist to the service and sends PLAY with the row index. titleView is dropped so
     * the next title write looks it up again.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // With no adapter or no service nothing is sent, but the current index has already moved.
        AudioItem selectedItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
            this.startService(intent);
            titleView = null;
            // If the connection is gone, the same intent binds again and onServiceConnected then
            // refreshes the bar, so the update below is skipped.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts an expansion: a playlist with this activity's path, source, saved modes and owner
     * goes into the manager's static slot, and the EXPAND intent names the four resource arrays
     * and the JSON filename and asks for saving afterwards. The manager answers with
     * PLAYLIST_EXPANDED or an ERROR status, and the receiver stops the spinner started here in
     * both cases.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio442212_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442212/playlist_867437_245788_442212";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442212_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442212_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442212_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442212_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442212_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442212_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The flag is cleared even without an item, so a later onCreateOptionsMenu does not restart
     * the spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshSpinning = false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // If "Share in toolbar" is enabled, show the share item in the toolbar.
        // Otherwise, remove the item.
        if (shareInToolbar) {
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

        // If a refresh is needed, keep the refresh item in the toolbar.
        // Otherwise, remove the item.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            // A spinner requested before the menu existed starts now that refreshItem is set.
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the saved modes: SEQUENTIAL checks "off" and any other
     * shuffle mode "on"; repeat checks single or all and defaults to "off".
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem;
        SubMenu subMenu;
        MenuItem item;
        shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                    item = subMenu.findItem(itemId);
                } else {
                    itemId = R.id.shuffle_mode_on;
                    item = subMenu.findItem(itemId);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                item = subMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = true;
        switch (itemId) {
            case R.id.goto_current_track:
                // isCurrentPlaylistPlaying ensures audioService is non-null before isStopped is
                // called.
                if (isCurrentPlaylistPlaying() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // Save playback state prior to expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            // With a prepared player the text comes from the service's now-playing text plus a web
            // uri; otherwise from the activity's current item through describeItem; with neither,
            // the app label is used.
            case R.id.share:
                String shareMessage = "";
                if (audioService == null || !audioService.isPrepared()) {
                    if (playlist == null || playlist.getCurrentIndex() == -1) {
                    } else {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        shareMessage = describeItem(playlistItem);
                    }
                } else {
                    String detail = audioService.getNowPlayingText();
                    if (detail != null && detail.length() > 0 && !detail.equals(getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, detail);
                    }
                    AudioItem playerItem = audioService.getCurrentItem();
                    if (playerItem != null && playerItem.hasWebUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }
                        shareMessage += playerItem.uri;
                    }
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                                             ColorUtils.getLabel(this, fallbackLabelId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(intent);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the superclass also receives the shuffle items.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // Sends stop to the service without checking which playlist it holds.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            default:
                handled = false;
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant sets the sound for the row saved in pendingTrackIndex and a denial does nothing;
        // other codes go to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Pending state is cleared after every result, granted or not.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A named preferences file for the shuffle and repeat modes, separate from getPreferences,
     * which holds the scroll row and player state for this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * True whenever the service holds this playlist, whether it is playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible.
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == RecyclerView.NO_POSITION) {
                firstVisiblePosition = 0;
            }
            SharedPreferences options = getPreferences(Context.MODE_PRIVATE);
            if (options != null) {
                SharedPreferences.Editor optionsEditor = options.edit();
                if (optionsEditor != null) {
                    optionsEditor.putInt("listIndex", firstVisiblePosition);
                    if (playlist != null) {
                        optionsEditor.putString("playerState", playlist.playerState.name());
                        optionsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    optionsEditor.commit();
                }
            }
        }
    }

    /**
     * maxAgeMillis is passed through unchanged: one day, or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which
        // PlaylistManagerReceiver handles.
        final Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442212.PlaylistManager.action.LOAD",
                null, Audio442212.this, Audio442212_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442212_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * -1 takes the active color from the toolbar theme's text color and keeps the previous value
     * when no toolbar theme is set; any other value is used as is. The inactive color starts equal
     * to it and becomes the theme's secondary text color when a theme exists. Example: a swatch
     * color passed in tints play, pause, prev, next and both time texts.
     */
    private void applyColorTheme(int mediaActiveColor) {
        int mediaColor = mediaActiveColor;
        if (mediaColor == -1) {
            // Get active media color from the toolbar theme if it has one.
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                mediaColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRes));
                activeColor = mediaColor;
            }
        } else {
            activeColor = mediaColor;
        }

        // Get inactive media color from toolbar theme for use in shuffle and repeat.
        inactiveColor = activeColor;
        int toolbarThemeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeRes != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarThemeRes),
                    activeColor);
        }

        // Set color filters on player and shuffle/repeat buttons.
        View view;
        view = findViewById(R.id.play);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.pause);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.track_title);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }
        view = findViewById(R.id.time_current);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }
        view = findViewById(R.id.prev);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.next);
        if (view != null) {
            ((ImageView) view).setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active tint for enabled modes.
        view = findViewById(R.id.indicator_shuffle);
        if (view != null) {
            ((ImageView) view).setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            ((ImageView) view).setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
        }
        view = findViewById(R.id.time_total);
        if (view != null) {
            ((TextView) view).setTextColor(activeColor);
        }
    }

    /**
     * Refreshes the player bar from the service. Without a service holding this playlist
     * everything resets to "0:00" and the no_track title. Otherwise the bar gets the duration,
     * position and total time, progressUpdater starts while playing, and the seek listener is
     * attached again.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop drops the field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        if (audioService == null || !isCurrentPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        this.seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it is unset or shows no_track, so text from a
            // now-playing broadcast is kept.
            if (titleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }
            int duration = audioService.getDuration();
            // A duration of -1 shows "0:00".
            if (duration != -1) {
                setTotalTimeText(TimeFormatter.format(duration));
            } else {
                setTotalTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            seekBar.setProgress(0);
        }

        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress,
                                          boolean fromUser) {
                // Pass the position to the player service when the user drags the SeekBar.
                if (fromUser && audioService != null) {
                    // Seeks only while the service still holds this playlist, but the time text
                    // follows the thumb either way.
                    if (isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar sb) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar sb) {
            }
        });

        // The buttons follow the service's playing flag.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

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
     * The indicators follow the saved preferences, not the playlist object.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    /**
     * SHUFFLE changes only the tint and keeps the button's current icon; the other modes restore
     * the shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }
        switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case SHUFFLE:
                button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * The preference defaults to OFF, so a mode is found whenever the preferences exist; the
     * playlist, service and OFF fallbacks apply only if getPrefs returned null. valueOf throws for
     * a stored name that is not a RepeatMode.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String result = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(result);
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
     * Same scheme for shuffle, with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String result = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(result);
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
     * Applies a shuffle mode to the activity's playlist, shuffling it when turning on, and to the
     * service's playlist, which is shuffled only when its order differs from the activity's, so it
     * is not shuffled twice. The icon is updated, the mode is saved under PLAYLIST_MODE and an
     * optional toast is shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String notification) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist svcPlaylist = null;
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !svcPlaylist.hasSameOrder(playlist))) {
                svcPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon with the
     * inactive and active tints.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView == null) {
            return;
        }
        switch (repeatMode) {
            case OFF:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, android.graphics.PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the repeat mode to the service and the playlist, redraws the icon, saves it under
     * REPEAT_MODE and shows the optional toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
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

        if (notification != null && notification.length() > 0) {
            showToast(notification);
        }
    }

    /**
     * Null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = android.widget.Toast.makeText(this, "", android.widget.Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Dispatches the player bar buttons by view id.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();
        if (id == R.id.play) {
            // Play hands the playlist to the service and plays its current index, or 0 when there
            // is no playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent intent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                        (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
            return;
        }
        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            }
            return;
        }
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            }
            return;
        }
        // With the service on this playlist, previous goes to the service; otherwise only the
        // activity's playlist cursor moves and the rows are redrawn, with no playback.
        if (id == R.id.prev) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                        audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(
                        audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                this.startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode.
        if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off));
            }
            return;
        }
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (repeatMode) {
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
                default:
                    break;
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    /**
     * Marks that the activity is kept across a configuration change; the next onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * OK and Cancel share one listener, so callers switch on which: BUTTON_POSITIVE proceeds and
     * anything else clears the pending state; back or an outside touch goes to cancelListener.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        (new AlertDialog.Builder(this))
                .setMessage(message)
                .setPositiveButton(android.R.string.ok,
                  listener)
                .setNegativeButton(android.R.string.cancel,
                   listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible: pause only when playingState is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean playingState) {
        boolean playing = (playingState && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service, a non-empty name and an existing file at the service's
     * path for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only once the time view has been found, and ends with the time visible so a stopped
     * blink does not leave it hidden.
     */
    void stopBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Brings the cache state of every track in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; doInBackground reads the activity's playlist and services from the
         * worker thread.
         */
        Audio442212 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a cache service nothing is checked and the result is false.
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageReady = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of the player's item, and the PLAYING and STREAMING clean-up below
                    // applies to every row.
                    AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // A row flagged cached is unflagged when caching is off or its
                                // file is gone; a DOWNLOADED row that is not flagged is flagged if
                                // its file exists, or reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.isCachedFilePresent(uri))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCachedFilePresent(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto download on, QUEUED rows are queued again if cacheable
                                // and not live; rows still marked PLAYING or STREAMING that are
                                // not the player's current track become STOPPED.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLive()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playlistPlaying || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row takes its state from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // it and does not count as a change.
                            if (playlistPlaying && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no player only the file checks run: cached rows whose file is present,
                    // and rows neither cached nor DOWNLOADED, are skipped.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.isCachedFilePresent(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCachedFilePresent(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Tells onPostExecute whether any row changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws the list only after an uncancelled run that changed something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
