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
 * The activity is its own click listener for the transport buttons and its own item-click and
 * context-menu listener for the playlist rows, which is why refreshList passes this three times to
 * the PlaylistAdapter.
 */
public class Audio442295 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Returned by getActivityTypeForAnalytics for the base class.
     */
    private static final String ANALYTICS_ACTIVITY_TYPE = "Audio";
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentNavigation = new AndromoActivity.ParentChecker();

    /**
     * Background color from the toolbar swatch; onToolbarSwatchReady copies it onto the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Text most recently passed to setTrackTitle, kept even when the title view is missing.
     * Several paths compare it with the no_track string to decide whether a new title may replace
     * it, and it is saved in the instance state so a recreated activity shows the same title.
     */
    private String statusText;
    /**
     * Set only by audioServiceConnection and cleared in onDestroy. It stays null until the first
     * bind completes, so code that reaches the player checks it first or goes through
     * isPlayingThisPlaylist.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * onStop unbinds cacheServiceConnection only while this is true, so it must track the binding
     * exactly.
     */
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are non-null only between registration in onStart and unregistration in
     * onStop, so a null value also means the receiver is not registered.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * The most recently started sync; onStop cancels it. startCacheSync replaces the reference
     * each time it runs.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog and read again by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is captured in onSaveInstanceState,
     * restored in onCreate and applied after layout in onPrepareDialog; showTrackInfo resets it to
     * 0 for freshly fetched info.
     */
    int trackInfoScrollY;
    /**
     * The six trackInfo strings are what dialog 2 shows; each empty or null one hides its heading,
     * divider and text. populateTrackInfo sets artist, album and year to empty strings, so those
     * sections appear only when non-empty values come back from a saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is up. It is set before
     * showDialog(3), cleared when info is shown, the fetch is cancelled or fails, and saved as a
     * parcelable so a recreated activity knows a fetch was running.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running fetch for pendingTrackInfoItem; cancelled when the progress dialog is cancelled and
     * in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the key "LastBad7Html". isNewBadHtml compares a live stream's uri
     * with it, and an equal uri skips the metadata fetch. Being volatile, a write from any thread
     * is seen by the next read on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True when the playlist comes from the playlist manager as a saved json file rather than
     * being built in place from resource arrays. It gates the reload in onRestart and the save in
     * onStop, and is kept across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set with no autoplay index, refreshList and the service connection play track 0 once
     * both a playlist and the service exist, then clear it.
     */
    private boolean autoPlayPending;
    /**
     * Set true when the activity is being recreated for a configuration change and reset in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Created in onCreate and assumed non-null afterwards; updatePlaybackUi, playTrack and the
     * receivers read its adapter directly.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Toolbar refresh item, kept only when needRefreshAction is true. Its expanded action view is
     * the busy indicator used by showRefreshing and hideRefreshing.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a busy indicator that was requested before the options menu existed, so
     * onCreateOptionsMenu can show it later; also saved across recreation.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is open; the dialog's OK and cancel handlers clear it, and
     * onCreate restores it from the bundle.
     */
    boolean showingTrackInfo;
    /**
     * The playlist this screen shows. It is replaced when the manager broadcasts a loaded or
     * expanded list, may become the very object the service holds after the service connection
     * adopts it, and is what the adapter, the menus and CacheSyncTask read.
     */
    private Playlist playlist;
    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheBinding cacheState;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the label resource has not been looked up yet; onCreate asks ColorUtils for it. It
     * feeds the fallback share text.
     */
    int labelResId = -1;
    /**
     * The sound to set (1 ringtone, 2 notification, 3 alarm, matching the context menu group ids)
     * carried across the permission dialogs, the settings screen and the permission result; -1
     * means nothing is pending.
     */
    private int pendingMediaType = -1;
    /**
     * Playlist row whose track will become the sound once permissions allow; reset to -1 together
     * with pendingMediaType after every outcome.
     */
    private int pendingRequestCode = -1;
    /**
     * Player type read from PodcastPreferences in onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the previous one
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting value only; applyThemeColors replaces it in onCreate with the toolbar text color.
     * iconColor tints active controls and text.
     */
    private int iconColor = -536870913;
    /**
     * Starting value only; applyThemeColors replaces it with a secondary color used for the
     * shuffle and repeat indicators when they are off.
     */
    private int tintColor = -536870913;
    /**
     * audioServiceBound becomes true only when the connection arrives, while audioServiceBinding
     * is set as soon as bindService is called, so onStart does not issue a second bind while the
     * first one is still pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * The context menu and share flags decide which row actions and toolbar share item appear;
     * onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Phase of the paused blink: true means the next tick shows the elapsed time, false hides it.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread, which lets showTrackInfo be called from anywhere.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track to play automatically, taken from the launching intent's "AutoPlayTrack" extra; -1
     * means none. It is consumed once, by whichever of refreshList or the service connection sees
     * both a playlist and the service first.
     */
    private int autoPlayTrackIndex = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds only a reference to the service, so the result can be null.
            Audio442295.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            Audio442295.this.audioServiceBound = true;
            // Refreshes the controls before any playlist reconciliation, so a service already
            // playing this list shows its position at once.
            Audio442295.this.updatePlaybackUi();
            // serviceReference.get() can yield null, so audioService is checked again before it is used.
            if (Audio442295.this.audioService != null && Audio442295.this.isPlayingThisPlaylist() && Audio442295.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio442295.this.startBlinking();
            }
            if (Audio442295.this.playlist != null && Audio442295.this.audioService != null) {
                Playlist currentPlaylist = Audio442295.this.audioService.getPlaylist();
                // A service holding a non-empty list that is the same playlist as ours wins: the
                // activity adopts the service's object so the current index and shuffle order on
                // screen match what is playing.
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (Audio442295.this.playlist.isSameAs(currentPlaylist)) {
                        Audio442295.this.playlist = currentPlaylist;
                        // startIndex 0 with autoplay off makes handing over or adopting a playlist
                        // select it without starting playback.
                        Audio442295.this.audioService.startIndex = 0;
                        Audio442295.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio442295.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    // A service with no list, or an empty one, receives this activity's playlist
                    // without starting it.
                    Audio442295.this.audioService.setPlaylist(Audio442295.this.playlist);
                    Audio442295.this.audioService.startIndex = 0;
                    Audio442295.this.audioService.setAutoPlay(false);
                }
                if (Audio442295.this.autoPlayTrackIndex >= 0) {
                    // As in the list refresh, autoplay never interrupts this playlist's playback.
                    boolean playing = Audio442295.this.playlist.isSameAs(Audio442295.this.audioService.getPlaylist());
                    // Plays only when the service is stopped, or paused on a different playlist.
                    // For example, with AutoPlayTrack 3 and the service paused on another list,
                    // track 3 starts; paused on this list, it stays paused.
                    if (Audio442295.this.audioService.isStopped() || (Audio442295.this.audioService.isPaused() && !playing)) {
                        Audio442295.this.playTrack(Audio442295.this.autoPlayTrackIndex);
                    }
                    Audio442295.this.autoPlayTrackIndex = -1;
                    Audio442295.this.autoPlayPending = false;
                } else if (Audio442295.this.autoPlayPending) {
                    // Unlike the autoplay index above, a pending autoplay here starts track 0
                    // without checking the service's state.
                    Audio442295.this.playTrack(0);
                    Audio442295.this.autoPlayPending = false;
                }
            }
            // Icons follow the saved preferences, not the service's own modes.
            Audio442295.this.updateShuffleIcon(Audio442295.this.getShuffleMode());
            Audio442295.this.updateRepeatIcon(Audio442295.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            Audio442295.this.audioServiceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's reference is used without a null check, unlike the audio service
            // connection.
            Audio442295.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            Audio442295.this.cacheServiceBound = true;
            // useCache selects the shared "audio_cache.dat" file and mergeCache folds in this
            // activity's own file, in that order, before the first sync reads cache entries.
            Audio442295.this.audioCacheService.useCache("audio_cache.dat");
            Audio442295.this.audioCacheService.mergeCache("Audio442295_cache.dat");
            // Syncs at once so rows show cache states as soon as the service is available.
            Audio442295.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            Audio442295.this.cacheServiceBound = false;
            Audio442295.this.cacheState = null;
        }
    };
    // Toggles the elapsed time text on and off while playback is paused.
    private BlinkTimer blinkHandle = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Nothing toggles until currentTimeView has been looked up by setCurrentTimeText.
            if (Audio442295.this.currentTimeView != null) {
                if (Audio442295.this.blinkVisible) {
                    Audio442295.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio442295.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio442295.this.blinkVisible = !Audio442295.this.blinkVisible;
            }
        }
    });
    /**
     * Progress loop: each run copies the service position into the seek bar and elapsed text, then
     * reposts itself after 1000 ms only while the service is playing, so pausing or stopping ends
     * the loop and updatePlaybackUi starts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio442295.this.audioService != null) {
                if (Audio442295.this.seekBar != null) {
                    // The position uses the same units as getDuration, which updatePlaybackUi sets
                    // as the bar's maximum; -1 means the position is unknown and is shown as 0:00.
                    int position = Audio442295.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio442295.this.seekBar.setProgress(position);
                        Audio442295.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio442295.this.seekBar.setProgress(position);
                        Audio442295.this.setCurrentTimeText("0:00");
                    }
                    if (Audio442295.this.audioService.isPlaying()) {
                        Audio442295.this.seekBar.postDelayed(Audio442295.this.progressRunnable, 1000);
                    }
                }
            }
        }
    };

    public Audio442295() {
    }

    /**
     * Maps a sound type to its display label. The accepted codes 1, 2 and 4 are RingtoneManager's
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM, so the alarm menu code 3 must be turned
     * into 4 before it gets here, or this throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelResId = -1;
        switch (type) {
            case 1:
                labelResId = R.string.ringtone;
                break;

            case 2:
                labelResId = R.string.notification_sound;
                break;

            case 4:
                labelResId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return this.getString(labelResId);
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text as "Title (Album, Artist, Year)" followed by the uri for web items, then
     * wraps it in the listening_to string. For example title "Intro" with album "Live" and no
     * artist or year gives "Intro (Live)"; title "Intro" with only artist "Band" gives "Intro
     * (Band)". A null item wraps an empty description.
     */
    private String describeTrack(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            description = audioItem.title;
            // Metadata and a web uri are only added when the track has a title.
            if (description != null && description.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses appear only when at least one of album, artist or year is
                // non-empty, and the pieces are joined with ", " in that fixed order.
                if ((hasAlbum) || (hasArtist) || (hasYear)) {
                    description += " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            description += artist;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += year;
                        }
                    }
                    description += ")";
                }
                // A web uri is separated from the title text by a single space.
                if (audioItem.hasWebUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += audioItem.uri;
                }
            } else {
                // With no title, the description is the uri alone, or empty when the uri is null
                // or empty.
                description = "";
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    description = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, description);
    }

    /**
     * Below API 23 the write-settings permission is granted at install time, so only API 23 and
     * later ask Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Second step of setting a sound, after write-settings access is confirmed. The type and row
     * are stored first so they survive the permission dialog; with storage permission already
     * granted the sound is set at once and both pending values are cleared.
     */
    private void requestStorageAndSet(final int pendingMediaType, final int pendingRequestCode) {
        this.pendingMediaType = pendingMediaType;
        this.pendingRequestCode = pendingRequestCode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user has denied storage before, an explanatory dialog comes first and its
            // OK button makes the actual request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog (
                        this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the media type (1, 2 or 3) so
                                        // onRequestPermissionsResult can tell which sound to set;
                                        // the row stays in pendingRequestCode.
                                        ActivityCompat.requestPermissions (
                                                Audio442295.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Audio442295.this.pendingMediaType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining clears the pending values so a later result
                                        // cannot set a sound the user did not confirm.
                                        Audio442295.this.pendingMediaType = -1;
                                        Audio442295.this.pendingRequestCode = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                Audio442295.this.pendingMediaType = -1;
                                Audio442295.this.pendingRequestCode = -1;
                            }
                        });
            } else {
                // No rationale needed: request directly, again using the media type as request
                // code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingMediaType);
            }
        } else {
            // Menu codes map to RingtoneManager types: 1 to ringtone (1), 2 to notification (2), 3
            // to alarm (4). Any other code sets nothing but still clears the pending values below.
            switch (pendingMediaType) {
                case 1:
                    this.setAudioAsRingtone(pendingRequestCode, 1);
                    break;

                case 2:
                    this.setAudioAsRingtone(pendingRequestCode, 2);
                    break;

                case 3:
                    this.setAudioAsRingtone(pendingRequestCode, 4);
                    break;

                default:
                    break;
            }
            this.pendingRequestCode = -1;
            this.pendingMediaType = -1;
        }
    }

    /**
     * First step when this app cannot write system settings: after the user confirms, the system
     * write-settings screen for this package opens with request code 50, and onActivityResult
     * checks access again before moving on to requestStorageAndSet.
     */
    private void requestWriteSettingsAndSet(final int pendingMediaType, final int pendingRequestCode) {
        this.pendingMediaType = pendingMediaType;
        this.pendingRequestCode = pendingRequestCode;
        this.showConfirmDialog(
                this.getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick (
                            DialogInterface dialog,
                                     int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                Audio442295.this.startActivityForResult(intent, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio442295.this.pendingMediaType = -1;
                                Audio442295.this.pendingRequestCode = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel (
                            DialogInterface dialogInterface) {
                        Audio442295.this.pendingMediaType = -1;
                        Audio442295.this.pendingRequestCode = -1;
                    }
                });
    }

    /**
     * Asks the playlist manager service to load the saved json file, passing the maximum age in
     * milliseconds. The answer arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * to PlaylistManagerReceiver, which falls back to expandPlaylist on the latter.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.action.LOAD", null, this, Audio442295_PlaylistManager.class);
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442295_playlist.json");
        loadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(loadIntent);
    }

    /**
     * True when the service is bound and holds the same playlist as this screen, whatever its play
     * state; most UI updates and the whole AudioServiceReceiver are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * A missing TelephonyManager counts as having a radio.
     */
    private boolean hasPhoneRadio() {
        // On a device with no telephony, setting a ringtone is refused and the ringtone menu item
        // is not offered.
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; back or
     * a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog (
            String message,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Shows the busy indicator by expanding the refresh item's action view. Before the menu exists
     * it only records the request, and onCreateOptionsMenu replays it.
     */
    private void showRefreshing() {
        boolean refreshPending = false;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
        } else {
            refreshPending = true;
        }
        this.refreshPending = refreshPending;
    }

    private void hideRefreshing() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Clearing the flag keeps a recreated menu from showing the indicator again.
        this.refreshPending = false;
    }

    /**
     * Starts a full rebuild of the playlist. A template carrying the path, source, current modes
     * and owner class goes into the manager's static current-playlist slot before the service
     * starts, and the service expands it from the four resource arrays and saves it to the json
     * file. The result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442295_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio442295/playlist_867437_245788_442295";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClassName = (this.getClass().getName());
        Audio442295_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442295_track_files);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442295_track_titles);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442295_track_descriptions);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442295_track_types);
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442295_playlist.json");
        expandIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(expandIntent);
        this.showRefreshing();
    }

    /**
     * The static slot must hold this playlist before the save service starts, because the save
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.action.SAVE", null, this, Audio442295_PlaylistManager.class);
        saveIntent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442295_playlist.json");
        Audio442295_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(saveIntent);
    }

    /**
     * SHUFFLE tints the current icon with the active color; every other mode sets the plain
     * shuffle drawable in the dimmer tint color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the normal repeat drawable, both in the
     * active color; OFF and anything else use the dimmer tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The SRC_IN filter set on the next line replaces this one, so the icon ends
                    // up in iconColor.
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The view is looked up lazily and cached; missing views are skipped silently.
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
     * Puts the bar back at 0 and the elapsed text at 0:00 without touching its maximum.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Central refresh of the controls. While the service plays this playlist it enables the bar,
     * sets its maximum to the duration once prepared, fills the title and both times, starts the
     * progress loop when playing and installs the seek listener. Otherwise it disables and zeroes
     * everything, shows no_track, stops the blink and redraws the rows.
     */
    private void updatePlaybackUi() {
        // Looked up again on every call, because onStop drops the cached bar.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                int mediaLength;
                if (this.audioService.isPrepared()) {
                    int value = this.audioService.getDuration();
                    this.seekBar.setMax(value);
                    // The service's text replaces the title only when no title view is cached,
                    // nothing was shown yet, or the placeholder is showing, so an error message or
                    // stream title set by a broadcast survives.
                    if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(this.getString(R.string.no_track)))) {
                        String title = this.audioService.getNowPlayingText();
                        this.setTrackTitle(title);
                    }
                    mediaLength = this.audioService.getCurrentPosition();
                    String elapsedTimeText;
                    if (mediaLength != -1) {
                        this.seekBar.setProgress(mediaLength);
                        elapsedTimeText = TimeFormatter.format(mediaLength);
                    } else {
                        this.seekBar.setProgress(0);
                        elapsedTimeText = "0:00";
                    }
                    this.setCurrentTimeText(elapsedTimeText);
                    mediaLength = this.audioService.getDuration();
                    String mediaLengthText;
                    if (mediaLength != -1) {
                        mediaLengthText = TimeFormatter.format(mediaLength);
                    } else {
                        mediaLengthText = "0:00";
                    }
                    this.setTotalTimeText(mediaLengthText);
                    if (this.audioService.isPlaying()) {
                        // Starts the once-a-second loop only while playing; a paused track shows
                        // its position without updates.
                        this.seekBar.postDelayed(this.progressRunnable, 1000);
                    }
                } else {
                    // Not prepared yet: the bar is enabled but left at zero until a later refresh.
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged (
                            SeekBar seekBar,
                            int progress,
                            boolean fromUser) {
                        // fromUser filters out the progress loop's own setProgress calls, so only
                        // a drag by the user seeks the player, and only while this playlist is the
                        // one playing.
                        if (fromUser && Audio442295.this.audioService != null) {
                            if (Audio442295.this.isPlayingThisPlaylist()) {
                                Audio442295.this.audioService.seekTo(progress);
                            }
                            Audio442295.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch (
                            SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch (SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTimeText("0:00");
                this.setTotalTimeText("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlinking();
                // Redrawing lets rows drop their playing marks once this playlist is no longer
                // active.
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shows fetched track info. The task and pending item are cleared first so the progress
     * dialog's cancel handler finds nothing to cancel, then on the UI thread the progress dialog
     * is removed, fields are filled, scroll is reset to the top and the info dialog opens.
     */
    void showTrackInfo(final AudioItem playlistItem, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing dialog 3 means the next fetch gets a freshly
                    // created progress dialog.
                    Audio442295.this.removeDialog(3);
                    Audio442295.this.populateTrackInfo(playlistItem, metadata);
                    Audio442295.this.trackInfoScrollY = 0;
                    Audio442295.this.showingTrackInfo = true;
                    Audio442295.this.showDialog(2);
                    Audio442295.this.isNewBadHtml(playlistItem.uri);
                }
            });
        }
    }

    // Fills the track info dialog fields from the item and, for live streams, the stream metadata.
    private void populateTrackInfo(AudioItem playlistItem, TrackMetadata metadata) {
        // For live streams, metadata adds the current song and a block of status lines. For
        // example item title "Radio A" and song title "Song B" give "Radio A", a blank line, then
        // "Song B"; a nonzero status shows the online text.
        String trackInfo = "";
        // TrackMetadata.empty() is compared by reference. It marks "no metadata", as does null.
        boolean available = metadata != null && metadata != TrackMetadata.empty();
        if (available) {
            String newline = System.getProperty("line.separator");
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? playlistItem.title + newline + newline + metadata.getSongTitle() : playlistItem.title;
            trackInfo += this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline;
            trackInfo += this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline;
            trackInfo += this.getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline;
            trackInfo += this.getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline;
            trackInfo += this.getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            this.trackInfoTitle = playlistItem.title;
        }
        // The stream block is an empty string when no metadata is available, which hides that
        // section of the dialog.
        this.trackInfoShoutcast = trackInfo;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = playlistItem.description;
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, any
     * non-null uri counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise checks for the
     * file at the path the cache service gives for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return this.audioCacheService != null && filename != null && filename.length() > 0
                && new File(this.audioCacheService.getPath(filename)).exists();
    }

    // Hands the newly loaded playlist to the audio service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Runs after the receiver has already replaced this.playlist, so this.playlist and
        // newPlaylist are the same object here. If the service holds a different playlist that is
        // not the same one as the new list, the service is left untouched.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is kept when its item is the service's current item;
                    // otherwise the current item is searched in the new list, first by item and
                    // then by uri. For example, service item "b.mp3" at old index 4 found at index
                    // 2 in the new list makes 2 current.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not found (-1) or out of range leaves the new list's
                    // current index as loaded.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list inherits the player's state so savePlaylistState stores what the
                // service is really doing.
                newPlaylist.playerState = this.audioService.getState();
            }
            // A service with no playlist also gets the new list here, without autoplay being
            // changed.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startIndex = 0;
        }
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(msg);
                this.toast.show();
            }
        }
    }

    /**
     * Applies a shuffle mode to this screen's playlist and to the service's playlist, which may be
     * the same object. The service's list is shuffled only when hasSameOrder says it does not
     * already have the activity list's fresh order, so one shared list is not shuffled twice. The
     * mode is saved as PLAYLIST_MODE and a message is shown if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = (mode);
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = (mode);
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = true;
                if (playlist != null) {
                    reshuffle = !audioServicePlaylist.hasSameOrder(playlist);
                }
                if (reshuffle) {
                    audioServicePlaylist.shuffle();
                }
            }
        }
        this.updateShuffleIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode sees the new mode at once.
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode for repeat: the service, this playlist, the icon and the
     * REPEAT_MODE preference all get the new mode, then an optional message is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = (mode);
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = this.getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Final step of setting a sound: every precondition shows its own long toast and stops.
     * Storage must be mounted, a playlist must exist, the row must be valid, the track must not be
     * a live stream, and a ringtone (type 1) needs a phone radio. SetRingtoneService then receives
     * the item, the playlist folder and the type.
     */
    private void setAudioAsRingtone(int position, int type) {
        boolean mounted = "mounted".equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLive()) {
                        // Notification and alarm sounds are allowed on devices without telephony;
                        // only the ringtone is refused.
                        if (hasPhoneRadio() || type != 1) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", audioItem);
                            setRingtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText (
                    this,
                    this.getString (
                            R.string.unable_to_set_no_external_storage,
                            this.getTypeLabel(type)
                    ),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Exactly one of play and pause is visible. Playing counts only for this playlist, so a
     * service playing another list shows the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Saves the first fully visible row as "listIndex" in this activity's own preferences (0 when
     * none is fully visible), plus the playlist's player state and current track. refreshList
     * scrolls back to listIndex; nothing is saved until the layout manager exists.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == RecyclerView.NO_POSITION) {
                visiblePosition = 0;
            }
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        // playlist.playerState is expected to be non-null here.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The stored name decides the mode, defaulting to OFF when the key is absent. valueOf throws
     * on a stored name that is not a RepeatMode. The playlist and service fallbacks are reached
     * only if the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = this.getAudioPreferences();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private SharedPreferences getAudioPreferences() {
        // The file name is not tied to this class, so any activity opening the same name shares
        // these modes.
        return this.getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Plays one row. The playlist's current index moves first, then, when the service is present
     * and the adapter has an item, the service gets the playlist without autoplay and a play
     * intent naming the row. Nothing is sent while the service is not yet bound.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem audioItem = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(position);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                // Sending the play action with startService keeps the service running as a started
                // service, independent of this activity's binding.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                startService(intent);
                // Forces setTrackTitle to look the title view up again.
                trackTitleView = null;
                // After an unbind the same intent is used to bind again, and the connection then
                // refreshes the UI; when already bound the controls are refreshed here.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    }

    private void startBlinking() {
        if (this.blinkHandle != null) {
            this.blinkHandle.start();
        }
    }

    void stopBlinking() {
        // Only acts once the time view is known, and makes it visible again so a stop in the
        // hidden phase does not leave it hidden.
        if (this.blinkHandle != null && this.currentTimeView != null) {
            this.blinkHandle.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    private void refreshList() {
        // Does nothing before onCreate has found the list view.
        if (this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only hand the new playlist to the existing adapter.
        if (this.recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter (
                    this,
                    this,
                    this,
                    this.playlist,
                    R.layout.audio_list_row_audio442295
            );
            this.recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        // Every refresh starts a new cache sync so rows show current cache states.
        this.startCacheSync();
        SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Restores the scroll position saved by savePlaylistState, defaulting to the top.
            int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            // The autoplay index is consumed whether or not it played. Playback starts only when
            // the service is stopped or paused on a different playlist, so an activity reopened on
            // its own paused list leaves it paused.
            if (autoPlayTrackIndex >= 0) {
                boolean playing = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                    this.playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else {
                if (autoPlayPending) {
                    boolean playing = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playing)) {
                        this.playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        this.playTrack(position);
        Audio442295.getEventName();
        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        // Each menu item's id is the row position and its group is the action (1 ringtone, 2
        // notification, 3 alarm, 4 share, 6 track info), which onContextItemSelected decodes.
        // Nothing is added for an invalid row.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone item needs both its flag and a phone radio.
            if (ringtoneMenuEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All receivers are registered with this local manager, so they only see broadcasts sent
        // inside this app.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442295_activity_title);
        // The transport bar is inflated from a stub; an inflated id of -1 leaves the inflated view
        // with the id from its own layout, which onToolbarSwatchReady looks up as music_controls.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The button listeners are attached once here; all these ids must exist in the inflated
        // controls or the button is skipped.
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
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list keeps a fixed size while its items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }
        boolean restoringTrackInfo;
        // Restores track info, title and refresh flags. A pending fetch counts as a track info
        // view being restored even if the dialog itself was not showing.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated activity has already had its autoplay track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, the playlist is either requested from it (expandable lists,
        // answered later by broadcast) or built synchronously from the four resource arrays and
        // shown at once.
        if (!Audio442295_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442295_track_types, R.array.Audio442295_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The limit is one day. The value 0 is passed instead while a
                // track info dialog is open or being restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio442295/playlist_867437_245788_442295";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(this, R.array.Audio442295_track_files,
                        R.array.Audio442295_track_titles,
                        R.array.Audio442295_track_descriptions,
                        R.array.Audio442295_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // The in-place list uses the saved modes, so shuffle and repeat persist for it
                // too.
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // The manager is already busy: its result will arrive as a broadcast once onStart
            // registers the receiver. On a recreated activity the flags came from the bundle, so
            // they are computed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio442295_track_types,
                        R.array.Audio442295_track_files);
            }
            if (Audio442295_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Everything saved here is read back in onCreate under the same keys, including
        // "LastBad7Html".
        super.onSaveInstanceState(savedInstanceState);
        // A pending fetch is saved so onCreate can mark track info as being restored.
        if (pendingTrackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio442295_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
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
    protected void setContentView() {
        // audio_main must contain the recycler, the ad layout and the music_controls stub that
        // onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady (
            int backgroundColor,
            int textColor
    ) {
        // A background of -1 leaves the controls bar color unchanged; the text color is always
        // passed on.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearLayout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected boolean isParentReachable() {
        // "material" is the style argument the shared ParentChecker is asked about.
        return parentNavigation.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return Audio442295.ANALYTICS_ACTIVITY_TYPE;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names this activity may treat as its parent screens, read from a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The parameter is a color, with -1 meaning "take the toolbar theme's text color". iconColor
     * tints the play, pause, previous and next buttons and the title and time text; tintColor, the
     * theme's secondary text color, tints the shuffle and repeat indicators.
     */
    private void applyThemeColors(int swatchIndex) {
        if (swatchIndex == -1) {
            int themeType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // When the theme attribute is missing, iconColor keeps its previous value.
            if (themeType != 0) {
                Context themeId = ThemeUtils.getThemedContext(this, themeType);
                swatchIndex = ThemeUtils.getTextColor(themeId);
                this.iconColor = swatchIndex;
            }
        } else {
            this.iconColor = swatchIndex;
        }
        // tintColor falls back to iconColor unless the toolbar theme supplies a secondary color.
        this.tintColor = this.iconColor;
        int themeType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeType != 0) {
            Context themeId = ThemeUtils.getThemedContext(this, themeType);
            swatchIndex = ThemeUtils.getSecondaryTextColor(themeId, this.iconColor);
            this.tintColor = swatchIndex;
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(iconColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(iconColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the service this playlist and the current row every time, so
                    // pressing it after browsing with previous or next starts the highlighted row.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra ("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        // The player type is always 0 here, whatever onStart read into streamType.
                        intent.putExtra ("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
                                0);
                        startService(intent);
                        Audio442295.getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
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
                    break;

                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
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
                    break;

                case R.id.indicator_shuffle:
                    // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                    // state.
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode (
                                Playlist.ShuffleMode.SHUFFLE,
                                this.getString(R.string.audio_shuffle_is_on)
                        );
                    } else {
                        this.setShuffleMode (
                                Playlist.ShuffleMode.SEQUENTIAL,
                                this.getString(R.string.audio_shuffle_is_off)
                        );
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                    Playlist.RepeatMode repeatMode = this.getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            this.setRepeatMode (
                                    Playlist.RepeatMode.ONE_TRACK,
                                    this.getString(R.string.repeating_current_song)
                            );
                            break;

                        case ALL_TRACKS:
                            this.setRepeatMode (
                                    Playlist.RepeatMode.OFF,
                                    this.getString(R.string.repeat_is_off)
                            );
                            break;

                        case ONE_TRACK:
                            this.setRepeatMode (
                                    Playlist.RepeatMode.ALL_TRACKS,
                                    this.getString(R.string.repeating_all_songs)
                            );
                            break;

                        default:
                            break;
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share as a toolbar icon.
        if (this.shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a busy indicator requested
        // earlier is shown now that the item exists.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshPending) {
                showRefreshing();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items that leave handled false fall through to the base class.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the playing row only while this playlist is loaded in a service that
                // is not stopped; otherwise a toast says there is no current track.
                if (isPlayingThisPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the rebuild so refreshList can restore it
                // afterwards.
                this.savePlaylistState();
                this.expandPlaylist();
                Audio442295.getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode:
                break;

            // The shuffle items leave handled false, so they are also offered to the base class
            // after the mode changes.
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode:
                break;

            // The repeat items only act, and only count as handled, when a playlist exists.
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                // Share text is taken from the service's now-playing text and web uri when it is
                // prepared, otherwise from describeTrack on the current row, and finally from the
                // app label.
                String body = "";
                if (audioService != null && (audioService.isPrepared())) {
                    String audioTitle = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (audioTitle != null && audioTitle.length() > 0
                            && !audioTitle.equals(this.getString(R.string.no_track))) {
                        body = this.getString(R.string.listening_to, audioTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (body.length() > 0) {
                            body += " ";
                        }
                        body += audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    body = describeTrack(this.playlist.getCurrentItem());
                }
                if (body.length() == 0) {
                    body = this.getString(R.string.listening_to,
                            ColorUtils.getLabel(this, this.labelResId));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", body);
                this.startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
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
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenuItem != null) {
            SubMenu subMenu = shuffleModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int modeId;
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    modeId = R.id.shuffle_mode_off;
                } else {
                    modeId = R.id.shuffle_mode_on;
                }
                MenuItem menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenuItem != null) {
            SubMenu subMenu = repeatModeMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Starts at the OFF entry so an unexpected mode still ticks something.
                int modeId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem menuItem = subMenu.findItem(modeId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position is saved on every pause so a refresh or recreation can scroll back.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    public void onRequestPermissionsResult (
            int requestCode,
            String permissions[],
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // 1 equals RingtoneManager.TYPE_RINGTONE.
                    this.setAudioAsRingtone(this.pendingRequestCode, 1);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsRingtone(this.pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAudioAsRingtone(this.pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult (
                        requestCode,
                        permissions,
                        grantResults);
                break;
        }
        this.pendingMediaType = -1;
        this.pendingRequestCode = -1;
    }

    @Override
    protected void onActivityResult (
            final int requestCode,
            final int resultCode,
            final Intent data) {
        switch (requestCode) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingMediaType != -1 && this.pendingRequestCode != -1) {
                        this.requestStorageAndSet (
                                this.pendingMediaType,
                                this.pendingRequestCode);
                    }
                } else {
                    this.pendingMediaType = -1;
                    this.pendingRequestCode = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult (
                requestCode,
                resultCode,
                data
        );
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            // Each sound needs write-settings access first; only then does the
                            // storage permission step run.
                            this.requestStorageAndSet(1, position);
                        } else {
                            this.requestWriteSettingsAndSet (
                                    1,
                                    position);
                        }
                    }
                    break;

                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(2, position);
                        } else {
                            this.requestWriteSettingsAndSet (
                                    2,
                                    position);
                        }
                    }
                    break;

                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.requestStorageAndSet(3, position);
                        } else {
                            this.requestWriteSettingsAndSet (
                                    3,
                                    position);
                        }
                    }
                    break;

                case 4:
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                // Share text for a row comes from describeTrack, with the app
                                // label as fallback when it is empty.
                                String body = this.describeTrack(audioItem);
                                if (body.length() == 0) {
                                    body = this.getString (
                                            R.string.listening_to,
                                            ColorUtils.getLabel(this, labelResId)
                                    );
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", body);
                            } else
                                Toast
                                        .makeText (
                                                this,
                                                R.string.error_could_not_get_selected_item,
                                                Toast.LENGTH_LONG
                                        )
                                        .show();
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            this.startActivity(intent);
                        }
                    }
                    break;

                case 6:
                    // Track info only records the item and opens the progress dialog;
                    // onPrepareDialog for id 3 starts the actual fetch.
                    if (this.playlist != null) {
                        AudioItem playlistItem = this.playlist.getItem(position);
                        if (playlistItem != null) {
                            playlistItem.type.isLive();
                            this.pendingTrackInfoItem = playlistItem;
                            this.showDialog(3);
                        }
                    }
                    break;

                case 11: {
                    // Download then play: a PendingIntent that plays this row in AudioService is
                    // built and given to the cache service, directly when bound or through a
                    // DOWNLOAD intent otherwise, so playback can start once the file is fetched.
                    if (this.playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.next(). With flags 0, a PendingIntent whose request
                            // code, action and component match an existing one is returned as that
                            // existing one, still carrying its old extras. A shared code could
                            // therefore replay an earlier track index, playlist id or title.
                            int playPendingIntentId = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            String currentTitle = audioItem.title;

                            Intent playIntent =
                                    new Intent (
                                            "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                            null,
                                            this,
                                            AudioService.class);
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
                                    0);
                            // The play intent carries the playlist id, the manager's action prefix
                            // and the title so the service can identify and load the playlist.
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio442295_PlaylistManager.getActionPrefix());
                            if (currentTitle != null && !currentTitle.isEmpty()) {
                                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE",
                                        currentTitle);
                            }
                            Intent playlistManagerIntent = Audio442295_PlaylistManager.createLoadIntent(this, "Audio442295_playlist.json");
                            // The nested PendingIntent starts the playlist manager's load of this
                            // activity's json file; it has its own request code from
                            // IdGenerator.next().
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), playlistManagerIntent, 0));
                            PendingIntent playPendingIntent =
                                    PendingIntent.getService(this, playPendingIntentId, playIntent, 0);
                            // A null PendingIntent means nothing can be handed over, and a toast
                            // reports that the audio service cannot be started.
                            if (playPendingIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent (
                                                    "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                                    null,
                                                    this.getApplicationContext(),
                                                    AudioCacheService.class);
                                    cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                            audioItem.uri);
                                    cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    this.startService(cacheIntent);
                                }
                                Audio442295.getEventName();
                                this.getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

                case 12: {
                    // Queues a download without autoplay, only for cacheable tracks that are not
                    // live streams.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent (
                                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                                null,
                                                this.getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                        audioItem.uri);
                                cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                                this.startService(cacheIntent);
                            }
                        }
                    }
                }
                break;

                case 13: {
                    // Cancelling needs the bound cache service; without it the item is ignored.
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

                case 14:
                case 15:
                    // Both groups simply play the row, the same as a tap.
                    this.playTrack(position);
                    Audio442295.getEventName();
                    this.getActivityTitleForAnalytics();
                    break;

                case 16:
                    // Pause and stop act only on the row that is current in the playlist the
                    // service is playing; other rows are ignored.
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                                if (this.playlist.isCurrentIndex(position)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 17:
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist())) {
                                if (this.playlist.isCurrentIndex(position)) {
                                    this.audioService.startIndex = 0;
                                    this.audioService.setAutoPlay(false);
                                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                                    this.startService(intent);
                                }
                            }
                        }
                    }
                    break;

                case 18: {
                    // Restarts a track: the current row of the active playlist is sought to 0, and
                    // for any row the value the cache service stores for its uri is reset to 0;
                    // the rows are redrawn only when something changed.
                    boolean refreshList = false;
                    if (this.audioService != null) {
                        if (this.playlist != null) {
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position)) {
                                this.audioService.startIndex = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.audioCacheService != null) {
                                    String url = this.playlist.getUri(position);
                                    this.audioCacheService.setIntValue(url, 0);
                                }
                                refreshList = true;
                            } else if (this.audioCacheService != null) {
                                String url = this.playlist.getUri(position);
                                this.audioCacheService.setIntValue(url, 0);
                                refreshList = true;
                            }
                            if (refreshList) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                }
                break;

                case 19: {
                    // Deletion goes to the bound cache service when possible and otherwise through
                    // a DELETE intent naming the uri.
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(position);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteFromCache(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                                this.startService(intent);
                            }
                        }
                    }
                }
                break;

                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on each start, as it may change while the activity is
        // hidden.
        streamType = PodcastPreferences.getPlayerType(this);
        Intent intent;
        // Both services are bound only when neither a bind nor a pending bind exists; their
        // connections then fill audioService and audioCacheService.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, which onStop
        // restores.
        if (audioServiceReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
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
            IntentFilter filter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the connection arrives this shows the stopped state; onServiceConnected refreshes
        // again.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists reload on return: an EXPANDED status expands again and a
        // SAVED one loads the file; other statuses leave the current list alone.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442295_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    // One day, the same limit onCreate uses.
                    long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                    this.loadPlaylist(maxAgeMillis);
                }
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // it.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // A manager-backed list is saved on every stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            if (!Audio442295_PlaylistManager.isSavingOrExpanding(this)) {
                this.savePlaylist();
            }
        }
        // The sync is cancelled so it does not keep working through an unbound cache service.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Clearing audioServiceBinding too lets the next onStart bind again.
        if (audioServiceBound) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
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
        // The cached views are dropped so the next access looks them up again.
        this.trackTitleView = null;
        this.seekBar = null;
        // Any busy indicator is hidden and its pending request dropped.
        this.hideRefreshing();
        // The service connection starts the blink again when playback is still paused.
        this.stopBlinking();
    }

    @Override
    protected void onDestroy() {
        // A running info fetch is cancelled and the service reference dropped before the activity
        // goes away.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo) {
                if (this.trackInfoView != null) {
                    TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (view != null) {
                        String trackInfoTitle = this.trackInfoTitle;
                        String text;
                        // A missing title shows the track_has_no_title text instead of an empty
                        // line.
                        if (trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                            text = this.trackInfoTitle;
                        } else {
                            text = this.getString(R.string.track_has_no_title);
                        }
                        view.setText(text);
                    }
                    View trackInfoArtistHeading =
                            this.trackInfoView.findViewById(R.id.artist_heading);
                    View trackInfoArtistLine =
                            this.trackInfoView.findViewById(R.id.artist_line);
                    TextView trackInfoArtistText =
                            (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                    // Each of the five sections (artist, album, year, stream info, description)
                    // shows its heading, divider and text only when its text is non-empty, and
                    // hides all three otherwise.
                    if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0)) {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setText(this.trackInfoArtist);
                            trackInfoArtistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoArtistHeading != null) {
                            trackInfoArtistHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistLine != null) {
                            trackInfoArtistLine.setVisibility(View.GONE);
                        }
                        if (trackInfoArtistText != null) {
                            trackInfoArtistText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoAlbumHeading =
                            this.trackInfoView.findViewById(R.id.album_heading);
                    View trackInfoAlbumLine =
                            this.trackInfoView.findViewById(R.id.album_line);
                    TextView trackInfoAlbumText =
                            (TextView) this.trackInfoView.findViewById(R.id.album_text);
                    if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0)) {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setText(this.trackInfoAlbum);
                            trackInfoAlbumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoAlbumHeading != null) {
                            trackInfoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumLine != null) {
                            trackInfoAlbumLine.setVisibility(View.GONE);
                        }
                        if (trackInfoAlbumText != null) {
                            trackInfoAlbumText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoYearHeading =
                            this.trackInfoView.findViewById(R.id.year_heading);
                    View trackInfoYearLine =
                            this.trackInfoView.findViewById(R.id.year_line);
                    TextView trackInfoYearText =
                            (TextView) this.trackInfoView.findViewById(R.id.year_text);
                    if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0)) {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setText(this.trackInfoYear);
                            trackInfoYearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoYearHeading != null) {
                            trackInfoYearHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoYearLine != null) {
                            trackInfoYearLine.setVisibility(View.GONE);
                        }
                        if (trackInfoYearText != null) {
                            trackInfoYearText.setVisibility(View.GONE);
                        }
                    }
                    View trackInfoShoutcastHeading =
                            this.trackInfoView.findViewById(R.id.shoutcast_heading);
                    View trackInfoShoutcastLine =
                            this.trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView trackInfoShoutcastText =
                            (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0)) {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setText(this.trackInfoShoutcast);
                            trackInfoShoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (trackInfoShoutcastHeading != null) {
                            trackInfoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastLine != null) {
                            trackInfoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (trackInfoShoutcastText != null) {
                            trackInfoShoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading =
                            this.trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                            this.trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText =
                            (TextView) this.trackInfoView.findViewById(R.id.description_text);
                    if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(this.trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied only when a description is shown.
                            final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posting delays the scroll until the new text is laid out, so the
                                // offset is not clamped against the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, Audio442295.this.trackInfoScrollY);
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
            }
        } else if (id == 3) {
            AudioItem audioItem = this.pendingTrackInfoItem;
            // Chooses how to fetch info: live streams ask for stream metadata unless their uri
            // matches lastBadHtml, assets are read from the app's assets, and anything else is
            // read from its uri.
            if (audioItem != null) {
                final AudioItem trackItem = audioItem;
                if (audioItem.type.isLive()) {
                    if (this.isNewBadHtml(audioItem.uri)) {
                        this.pendingTrackInfoItem = audioItem;
                        MetadataFetchTask.DownloadListener streamListener = new Audio442295_MetadataListener(this, trackItem);
                        MetadataFetchTask streamTask = new MetadataFetchTask(streamListener);
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    } else {
                        // A stream whose uri matches lastBadHtml skips the fetch and shows info
                        // built from the item alone.
                        this.showTrackInfo(audioItem, TrackMetadata.empty());
                    }
                } else {
                    this.pendingTrackInfoItem = audioItem;
                    TrackInfoCallback fileListener = new Audio442295_TrackInfoListener(this, trackItem);
                    if (audioItem.isAsset()) {
                        final AssetInfoTask task = new AssetInfoTask(fileListener);
                        this.trackInfoTask = task;
                        try {
                            String filename = audioItem.uri;
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // A non-empty playlist folder is prefixed, so folder "music" and uri
                            // "a.mp3" open "music/a.mp3".
                            filename = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            AssetFileDescriptor afd = this.getAssets().openFd(filename);
                            task.execute(afd);
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrackInfoItem = null;
                            if (this.handler != null) {
                                this.handler.post(new Audio442295_TrackInfoRunnable(this, trackItem));
                            }
                        }
                    } else {
                        StreamInfoTask urlTask = new StreamInfoTask(fileListener);
                        this.trackInfoTask = urlTask;
                        urlTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                // With nothing pending, the progress dialog is removed, with the error toast, after
                // onPrepareDialog returns.
                if (this.handler != null) {
                    this.handler.post(new Audio442295_ErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the ad again when the base class signals a delayed ad load.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(this.getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling when no fetch is running leaves the dialog object in place.
                    if (Audio442295.this.trackInfoTask != null) {
                        Audio442295.this.trackInfoTask.cancel(true);
                        Audio442295.this.trackInfoTask = null;
                        Audio442295.this.pendingTrackInfoItem = null;
                        Audio442295.this.removeDialog(3);
                    }
                }
            });
            return progressDialog;
        } else if (id == 2) {
            this.trackInfoView =
                    LayoutInflater
                            .from(this)
                            .inflate (
                                    R.layout.audio_track_info,
                                    null);
            return
                    new AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(this.trackInfoView)
                            .setPositiveButton (
                                    android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick (
                                                DialogInterface dialog,
                                                int whichButton) {
                                            Audio442295.this.showingTrackInfo = false;
                                        }
                                    }
                            )
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    Audio442295.this.showingTrackInfo = false;
                                }
                            })
                            .create();
        }
        return super.onCreateDialog(id);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Player broadcasts are ignored unless the service is playing this playlist. A state
         * change updates the controls and then redraws the rows and starts a cache sync; position,
         * title and error broadcasts update single views.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // The intent extras are read without a null check on the intent itself.
            String action = intent.getAction();
            if (!Audio442295.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or is not an AudioService.PlaybackState
                // name.
                AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(stateName);
                switch (audioState) {
                    case Stopped:
                        Audio442295.this.resetSeekBar();
                        Audio442295.this.updatePlayPauseButtons(false);
                        Audio442295.this.stopBlinking();
                        // A stopped player clears a real title to an empty line but leaves the
                        // no_track placeholder in place.
                        if ((Audio442295.this.statusText != null) && (!Audio442295.this.statusText.equals(Audio442295.this.getString(R.string.no_track)))) {
                            Audio442295.this.setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        if (Audio442295.this.audioService != null) {
                            String title = Audio442295.this.audioService.getNowPlayingText();
                            Audio442295.this.setTrackTitle(title);
                        }
                        // Pause is shown during preparation, so the user can cancel a track that
                        // is still loading.
                        Audio442295.this.updatePlayPauseButtons(true);
                        Audio442295.this.stopBlinking();
                        if (Audio442295.this.seekBar != null) {
                            Audio442295.this.seekBar.setProgress(0);
                        }
                        Audio442295.this.setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // updatePlaybackUi restarts the progress loop and reloads duration and
                        // title.
                        Audio442295.this.updatePlaybackUi();
                        Audio442295.this.updatePlayPauseButtons(true);
                        Audio442295.this.stopBlinking();
                        break;

                    case Paused:
                        Audio442295.this.updatePlayPauseButtons(false);
                        // Paused starts the elapsed-time blink, which stops on the next Playing,
                        // Preparing or Stopped state.
                        Audio442295.this.startBlinking();
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = Audio442295.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Every state change triggers a new cache sync so row states follow the player.
                Audio442295.this.startCacheSync();
            } else {
                if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio442295.this.seekBar != null) {
                        // A missing position extra moves the bar to 0.
                        int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                        Audio442295.this.seekBar.setProgress(seekPosition);
                        Audio442295.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else {
                    if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                        String newTitle = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                        // An empty title shows the placeholder; while the player is stopped, a
                        // real title already on screen is blanked instead of being replaced.
                        if (newTitle == null || newTitle.length() == 0) {
                            newTitle = Audio442295.this.getString(R.string.no_track);
                        } else if (Audio442295.this.audioService != null) {
                            if (Audio442295.this.audioService.getState() == AudioService.PlaybackState.Stopped) {
                                if ((Audio442295.this.statusText != null) && (!Audio442295.this.statusText.equals(Audio442295.this.getString(R.string.no_track)))) {
                                    newTitle = "";
                                }
                            }
                        }
                        Audio442295.this.setTrackTitle(newTitle);
                    } else {
                        if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
                            // Not used.
                        } else {
                            if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                                String errorMsg = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                                if (errorMsg != null) {
                                    Audio442295.this.setTrackTitle(errorMsg);
                                }
                            }
                        }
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Registered in onStart for the RINGTONE_SET and ERROR broadcasts from SetRingtoneService.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Not used.
            } else {
                if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action)) {
                    // Not used.
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the list is replaced, so it asks whether the service has no
                // playlist or holds the old one; only then is the service switched to the new
                // list.
                boolean updatePlayer = Audio442295.this.audioService != null && ((Audio442295.this.audioService.getPlaylist() == null) || Audio442295.this.audioService.getPlaylist().isSameAs(Audio442295.this.playlist));
                // The saved modes are read before the swap and applied to the new list, so modes
                // stored in the file do not override the user's choice.
                Playlist.RepeatMode repeatMode = Audio442295.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio442295.this.getShuffleMode();
                Playlist loadedPlaylist = Audio442295_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio442295.this.playlist = loadedPlaylist;
                    Audio442295.this.playlist.repeatMode = repeatMode;
                    Audio442295.this.playlist.shuffleMode = shuffleMode;
                    Audio442295.this.syncServicePlaylist(Audio442295.this.playlist);
                    Audio442295.this.refreshList();
                    Audio442295.this.updateShuffleIcon(Audio442295.this.getShuffleMode());
                    Audio442295.this.updateRepeatIcon(Audio442295.this.getRepeatMode());
                    // The loaded list is saved back at once, with the current modes.
                    Audio442295.this.savePlaylist();

                    if (updatePlayer) {
                        Audio442295.this.audioService.setPlaylist(Audio442295.this.playlist);
                        Audio442295.this.audioService.startIndex = 0;
                    }
                    Audio442295.this.updatePlaybackUi();
                    // A player paused on this list resumes the blink after the reload.
                    if (Audio442295.this.audioService != null) {
                        if (Audio442295.this.isPlayingThisPlaylist()) {
                            if (Audio442295.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                                Audio442295.this.startBlinking();
                            }
                        }
                    }
                }
            } else {
                if ("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // A list that cannot be loaded is rebuilt from the resource arrays.
                    Audio442295.this.expandPlaylist();
                } else {
                    if ("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                        boolean updatePlayer = Audio442295.this.audioService != null && ((Audio442295.this.audioService.getPlaylist() == null) || Audio442295.this.audioService.getPlaylist().isSameAs(Audio442295.this.playlist));
                        Playlist.RepeatMode repeatMode = Audio442295.this.getRepeatMode();
                        Playlist.ShuffleMode shuffleMode = Audio442295.this.getShuffleMode();
                        Playlist newPlaylist = Audio442295_PlaylistManager.getCurrentPlaylist();
                        if (newPlaylist != null) {
                            Audio442295.this.playlist = newPlaylist;
                            Audio442295.this.playlist.repeatMode = repeatMode;
                            Audio442295.this.playlist.shuffleMode = shuffleMode;
                            Audio442295.this.syncServicePlaylist(Audio442295.this.playlist);
                            Audio442295.this.refreshList();
                            Audio442295.this.updateShuffleIcon(Audio442295.this.getShuffleMode());
                            Audio442295.this.updateRepeatIcon(Audio442295.this.getRepeatMode());

                            if (updatePlayer) {
                                Audio442295.this.audioService.setPlaylist(Audio442295.this.playlist);
                                Audio442295.this.audioService.startIndex = 0;
                            }
                        }
                        // The busy indicator is hidden even when the manager returned no list.
                        Audio442295.this.hideRefreshing();
                    } else {
                        if ("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                            // Not used.
                        } else {
                            if ("com.jalvomex.nadadering.mobilelegends.Audio442295.PlaylistManager.broadcast.ERROR".equals(action)) {
                                String statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                                if (statusString != null) {
                                    // valueOf throws on a status name that is not a
                                    // PlaylistStatus.
                                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                                    switch (status) {
                                        case ERROR_LOADING:
                                            break;

                                        case ERROR_SAVING:
                                            break;

                                        case ERROR_EXPANDING:
                                            Audio442295.this.hideRefreshing();
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Brings the cache entries of the playlist's tracks in line with the files on disk and the player state.
    @SuppressWarnings("unchecked")
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background work reads the activity's playlist and services
         * through it.
         */
        Audio442295 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean changed = (Boolean) object;
            if (!this.isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object... args) {
            Playlist playlist = this.activity.playlist;
            boolean madeChanges = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                // Cache and auto-download settings are read once per run.
                boolean wantClearCache = CacheSettings.isCacheEnabled();
                boolean wantDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean currentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When the service plays another list, an empty item is used so no row counts
                    // as current.
                    AudioItem currentTrack = currentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();

                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem trackItem = this.activity.playlist.getItem(i);
                        if (trackItem != null) {
                            String url = trackItem.uri;
                            boolean current = trackItem.isSameAs(currentTrack);
                            // A cached entry whose caching is off or whose file is gone loses its
                            // cached flag; a downloaded entry is flagged cached when caching is on
                            // and the file exists, and otherwise returns to NONE.
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (!(wantClearCache && this.activity.isCachedFileAvailable(url))) {
                                        this.activity.audioCacheService.setCached(url, false);
                                        madeChanges = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wantClearCache && this.activity.isCachedFileAvailable(url)) {
                                        this.activity.audioCacheService.setCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    madeChanges = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries are handed to the download queue when
                                // auto-download is on; a playing or streaming mark left on a track
                                // that is not current becomes STOPPED.
                                if (wantDownload && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isCacheable() && !trackItem.type.isLive()) {
                                        this.activity.audioCacheService.queueDownload(trackItem.uri);
                                    }
                                } else if (((cacheState == CacheItem.CacheState.PLAYING)
                                        || (cacheState == CacheItem.CacheState.STREAMING))
                                        && (!currentPlaylist || !current)) {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    madeChanges = true;
                                }
                            }
                            // The current track is marked STREAMING or PLAYING by how the service
                            // plays it, or PAUSED; a stopped player leaves its state as it was.
                            if (currentPlaylist && current) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    madeChanges = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    madeChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the player only the file check runs; playback marks are left
                    // untouched.
                    int count = this.activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (this.activity.audioCacheService.contains(url)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (wantClearCache && this.activity.isCachedFileAvailable(url)) {
                                        // A cached entry with its file present, or an entry that
                                        // is neither cached nor downloaded, is skipped without
                                        // counting as a change.
                                        continue;
                                    }
                                    this.activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wantClearCache && this.activity.isCachedFileAvailable(url)) {
                                        this.activity.audioCacheService.setCached(url, true);
                                    } else {
                                        this.activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                madeChanges = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                AudioCacheService service = this.activity.audioCacheService;
            }
            // Boxed as a Boolean for onPostExecute to unbox; false when there is no playlist or no
            // cache service.
            return new Boolean(madeChanges);
        }
    }

}
