/*
 * Activity screen that lists the tracks of one built-in playlist and controls their playback
 * through a bound audio service, with a second bound service keeping per-track download cache
 * records. When the resource arrays call for it, a separate playlist-manager service loads or
 * expands the playlist, taking and handing it over through static setters and getters and
 * reporting completion by local broadcasts that PlaylistManagerReceiver handles; otherwise the
 * playlist is built at once from resource arrays. onStart binds both services and registers three
 * receivers, and onStop reverses all of it and saves the playlist. Transport buttons, the seek
 * bar, the options menu and each row's context menu send intents or calls to the services, while
 * AudioServiceReceiver and CacheSyncTask bring the controls and rows back in line with the player.
 * Shuffle and repeat choices persist in a private preferences file and are reapplied to each
 * playlist the activity takes from the playlist manager.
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

public class Audio442485 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * File name handed to the playlist manager for save, load and expand, and to createLoadIntent
     * when the download-and-play pending intent is built, so all of them refer to the same stored
     * playlist.
     */
    private static final String PLAYLIST_NAME = "Audio442485_playlist.json";

    /**
     * Name of the private preferences file that prefs() opens; it holds only the shuffle and
     * repeat choices, while scroll position and the selected index go to the activity's own
     * getPreferences store.
     */
    private static final String SHARED_PREFS_NAME = "com.jalvomex.nadadering.mobilelegends.AudioActivity";

    /**
     * Written by savePosition into the getPreferences store, not into the SHARED_PREFS_NAME file,
     * together with "listIndex" and "playerState".
     */
    private static final String SELECTED_ITEM_INDEX_KEY = "currentTrack";

    /**
     * This key and the other keys of this block name entries of the instance-state Bundle;
     * onSaveInstanceState writes them and onCreate reads them back when the activity is recreated.
     */
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";

    private static final String NEED_REFRESH_KEY = "NeedRefreshAction";

    private static final String SAVED_STATUS_TEXT_KEY = "StatusText";

    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";

    /**
     * Holds lastBadHtml across recreation; the stored key string is used as written and does not
     * match the field name.
     */
    private static final String LAST_BAD_HTML_KEY = "LastBad7Html";

    /**
     * The item whose info is being fetched is saved as a Parcelable, so a recreation in the middle
     * of a fetch still knows which item was asked for.
     */
    private static final String PENDING_ITEM_KEY = "GettingTrackInfo";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";

    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";

    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";

    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";

    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";

    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    /**
     * Written only while the info dialog is showing and its scroll view exists; onCreate reads it
     * with a default of 0.
     */
    private static final String TRACK_INFO_SCROLL_POSITION_KEY = "TrackInfoScrollY";

    /**
     * Ids for managed dialogs: showDialog with one of these leads to onCreateDialog the first time
     * and to onPrepareDialog on every show.
     */
    static private final int TRACK_INFO_DIALOG = 2;

    /**
     * Showing this dialog is what starts a track-info fetch, because onPrepareDialog launches the
     * task for pendingItem.
     */
    static private final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Request code for the system write-settings screen, matched in onActivityResult to resume a
     * pending sound change.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Checked and requested in saveToStorage before a track is handed to the ringtone service.
     */
    static final String ACCESS_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // Pending request types, also used as permission request codes
    private static final int RINGTONE_TYPE = 1;

    /**
     * These codes are local to this class; saveToStorage and onRequestPermissionsResult map 1, 2
     * and 3 onto RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
     */
    private static final int NOTIFICATION_SOUND_TYPE = 2;

    private static final int ALARM_SOUND_TYPE = 3;

    /**
     * Context menu group ids; each entry's item id carries the adapter position, so
     * onContextItemSelected reads the action from the group and the row from the id.
     */
    private static final int CTX_MENU_GROUP_SET_RINGTONE = 1;

    private static final int CTX_MENU_GROUP_SET_NOTIFICATION = 2;

    private static final int CTX_MENU_GROUP_SET_ALARM = 3;

    private static final int CTX_MENU_GROUP_SHARE = 4;

    private static final int CTX_MENU_TRACK_INFO = 6;

    /**
     * Groups 11 to 19 are handled in onContextItemSelected: per-row playback, cache download,
     * cancel, delete and resume-position reset.
     */
    private static final int CTX_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;

    private static final int CTX_MENU_GROUP_CACHE_DOWNLOAD = 12;

    private static final int CTX_MENU_GROUP_CACHE_CANCEL = 13;

    private static final int CTX_MENU_GROUP_PLAY = 14;

    private static final int CTX_MENU_GROUP_PLAY_NOW = 15;

    private static final int CTX_MENU_GROUP_PAUSE = 16;

    private static final int CTX_MENU_GROUP_STOP = 17;

    private static final int CTX_MENU_GROUP_RESET_POSITION = 18;

    private static final int CTX_MENU_GROUP_CACHE_DELETE_FILE = 19;

    /**
     * One checker shared by all instances of this screen, consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    private static boolean firstLaunch = true;

    /**
     * -1 means the label id is not yet resolved; onCreate fills it in.
     */
    int labelResId = -1;
    /**
     * Local broadcast manager through which the three receivers are registered in onStart and
     * unregistered in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track string to decide whether later updates may overwrite it, and it is saved
     * across recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Background color of the music controls, taken from the toolbar swatch when one is provided.
     */
    private int controlsColor;
    /**
     * Color for active icons and text; this starting value stays until applyThemeColors resolves
     * one from the toolbar theme or the swatch.
     */
    private int iconColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off; applyThemeColors sets it
     * to the theme's secondary text color when a toolbar theme exists, otherwise to iconColor.
     */
    private int inactiveColor = -536870913;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every method
     * checks it for null because binding is asynchronous and the binder's reference can yield
     * null.
     */
    private AudioService audioService;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind is issued so onStart does not issue a second one before the connection
     * arrives; onStop clears it only when the service had actually connected.
     */
    private boolean bindRequested = false;
    private MenuItem refreshItem;
    /**
     * The playlist shown in the list; it is replaced by the service's own instance when both
     * describe the same list, and by whatever the playlist manager delivers.
     */
    private Playlist playlist;
    private AudioCacheService cacheService;
    /**
     * True from the cache service connecting until onStop or a disconnect.
     */
    private boolean cacheBound;
    private CacheBinding cacheBinding;
    /**
     * Latest background cache reconciliation, cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays call for expansion; it decides whether the playlist is loaded
     * or expanded by the manager, saved in onStop and reloaded in onRestart.
     */
    private boolean expandable;
    private boolean retainingConfig;
    /**
     * Records a refresh animation requested while no refresh menu item existed, so
     * onCreateOptionsMenu can start it once the item is created; it is also saved across
     * recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether the options menu keeps its refresh item.
     */
    private boolean refreshNeeded;
    /**
     * The running track-info task; cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo when a result arrives.
     */
    TrackInfoTask infoTask;
    private View trackInfoView;
    /**
     * These fields hold the text of the track-info dialog; showTrackInfo fills them,
     * onPrepareDialog displays them, and they survive recreation through the Bundle.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Vertical scroll offset of the info dialog, applied after layout in onPrepareDialog.
     */
    int infoScrollY;
    /**
     * Item whose info is being fetched; set by the context menu choice and cleared by
     * showTrackInfo, a cancel, an asset that cannot be opened, or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Compared in isNewBadHtml to decide whether a stream's metadata is fetched; volatile makes a
     * write on any thread visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;
    /**
     * Sound type (1 to 3) and row awaiting a permission; -1 in both means nothing is pending, and
     * each refusal or completion resets them.
     */
    private int pendingType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from the podcast preferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so a new message replaces the text of the one already made
     * instead of building another.
     */
    private Toast toast = null;

    /**
     * These flags gate both adding an entry in onCreateContextMenu and acting on it in
     * onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;

    private boolean notificationAllowed = true;

    private boolean alarmAllowed = true;

    private boolean shareAllowed = true;

    /**
     * When false, onCreateOptionsMenu removes the share item.
     */
    private boolean showShareOption = true;

    /**
     * Created while the activity is constructed, so it posts to the main thread; fetch callbacks
     * use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded at the end of onCreate.
     */
    private int rotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; consumed once by
     * whichever of onServiceConnected and refreshList first has both a playlist and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * When true and no autoplay index is set, the first track is played as soon as service and
     * playlist are both ready; onCreate starts it false.
     */
    private boolean pendingScroll;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while the info dialog is on screen; its OK button and its cancel set it back to false.
     */
    boolean showingTrackInfo;
    /**
     * Connection to the playback service. On connect it shares playlists with the service and
     * applies any autoplay request; on disconnect only the bound flag changes.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder exposes the service through a reference whose get() result may be null,
            // which is why later code tests audioService itself.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Refreshes the seek bar, times and buttons now that the service's state can be read.
            updateControls();

            // A track left paused on this playlist restarts the blinking time display, which
            // onStop turned off.
            if (audioService != null && isPlaylistActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service has no tracks it takes this playlist; if it already holds the same
            // list, the activity adopts the service's instance so both share one current index and
            // state, and the adapter is pointed at it. A different list in the service is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(p)) {
                        playlist = p;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }
                // Autoplay starts only when the service is stopped, or paused on another playlist,
                // so reopening the screen does not restart a track of this list. Example: service
                // paused on this list and autoPlayTrack 3: activeAlready is true, nothing plays,
                // and the request is dropped.
                if (autoPlayTrack >= 0) {
                    boolean activeAlready = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !activeAlready)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    pendingScroll = false;
                } else {
                    if (pendingScroll) {
                        playTrack(0);
                        pendingScroll = false;
                    }
                }
            }

            // The indicators read the stored preference, not the service's own modes.
            updateShuffleIndicator(shuffleMode());

            updateRepeatIndicator(repeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // bindRequested stays true here, so onStart will not bind again until onStop resets
            // the flags.
            serviceBound = false;
        }
    };

    /**
     * Connection to the download cache service; once connected it opens the shared cache file,
     * merges this screen's own cache file into it, and reconciles the row states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442485_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheBinding = null;
        }
    };
    /**
     * Toggles the current-time label each tick while playback is paused. The flag starts false, so
     * the first tick hides the label; stopBlinking makes it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        private boolean visible = false;

        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (visible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                visible = !visible;
            }
        }
    });
    /**
     * Self-rescheduling progress poll: while the service reports playing it reposts itself every
     * 1000 ms; it ends at the first tick that finds no service, a service not playing, or the seek
     * bar cleared by onStop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar == null) {
                    return;
                }
                int seekPosition = audioService.getCurrentPosition();
                // A position of -1 is written to the bar as it is, but the time label shows 0:00
                // instead of a formatted negative value.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With a title, the non-empty album, artist and year
     * follow in parentheses, then the uri if it is a web uri: title "Song", artist "Band", year
     * "1999" gives "Song (Band, 1999)". Without a title the uri alone is used. The result is
     * passed into the listening_to string.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                message = title;
                String album = item.album;
                boolean hasAlbum = album != null && album.length() > 0;
                String artist = item.artist;
                boolean hasArtist = artist != null && artist.length() > 0;
                String year = item.year;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    StringBuilder sb = new StringBuilder(message);
                    sb.append(" (");
                    if (hasAlbum) {
                        sb.append(album);
                        if (hasArtist) {
                            sb.append(", ").append(artist);
                        }
                        if (hasYear) {
                            sb.append(", ").append(year);
                        }
                    } else {
                        if (hasArtist) {
                            sb.append(artist);
                            if (hasYear) {
                                sb.append(", ").append(year);
                            }
                        } else {
                            if (hasYear) {
                                sb.append(year);
                            }
                        }
                    }
                    sb.append(")");
                    message = sb.toString();
                }
                // Only web uris are appended; other kinds of uri stay out of the message.
                if (item.hasWebUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String name = item.uri;
                if (name != null && name.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    /**
     * The manager service reads the playlist from its static slot, so the slot must be filled
     * before the SAVE intent is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.action.SAVE",
                null, this, Audio442485_PlaylistManager.class);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        Audio442485_PlaylistManager
                .setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the stored playlist, passing the maximum age in milliseconds it may
     * have; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeMsecs) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.action.LOAD", null,
                this, Audio442485_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMsecs);
        startService(intent);
    }

    /**
     * Receives a fetch result and shows it. infoTask and pendingItem are cleared at once so a late
     * cancel of the progress dialog has nothing to cancel; the dialog work is posted to the
     * handler so it runs on the main thread whichever thread calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata m) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Removing rather than dismissing makes the next showDialog build a fresh
                    // progress dialog through onCreateDialog.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    String newLine = System.getProperty("line.separator");
                    // Only metadata other than the object returned by TrackMetadata.empty() is
                    // shown; a non-empty song title goes two line breaks under the item title, and
                    // the status block lists online state, listeners, peak, maximum and bitrate,
                    // one per line.
                    if (m != null && m != TrackMetadata.empty()) {
                        trackTitle = item.title;
                        String s = m.getSongTitle();
                        if (s.length() > 0) {
                            trackTitle += newLine + newLine + s;
                        }
                        StringBuilder sb = new StringBuilder(getString(m.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(newLine).append(getString(R.string.metadata_current_listeners, m.currentListeners, m.uniqueListeners));
                        sb.append(newLine).append(getString(R.string.metadata_peak_listeners, m.peakListeners));
                        sb.append(newLine).append(getString(R.string.metadata_max_listeners, m.maxListeners));
                        sb.append(newLine).append(getString(R.string.metadata_bitrate, m.bitrate));
                        trackShoutcast = sb.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared so onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A new result opens scrolled to the top.
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Remembers the request, then acts only if storage permission is held. Without it, a rationale
     * dialog or the system prompt follows; the request code is the sound type, so
     * onRequestPermissionsResult can tell which sound was wanted.
     */
    private void saveToStorage(int type, int itemIndex) {
        pendingType = type;
        pendingTrackIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, ACCESS_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, ACCESS_STORAGE)) {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The default case sits before the negative one in source order, but a
                        // switch jumps by value, so any button other than positive clears the
                        // pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio442485.this, new String[]{ACCESS_STORAGE}, pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), listener,
                        cancelListener);
            } else {
                // The system prompt answers in onRequestPermissionsResult with this type as
                // request code.
                ActivityCompat.requestPermissions(this, new String[]{ACCESS_STORAGE}, type);
            }
        } else {
            // Maps type 1, 2 or 3 to the RingtoneManager constant; any other type does nothing,
            // and the pending request is cleared either way.
            switch (type) {
                case 1:
                    setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; a
     * cancel by back key or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String questionText, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(questionText).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shows the pause button only when the caller reports playing and the service holds this
     * playlist, otherwise the play button; this method never leaves both visible. Views are looked
     * up once and cached.
     */
    private void updatePlayButtons(boolean startState) {
        boolean playing = startState && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) Audio442485.this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) Audio442485.this.findViewById(R.id.pause);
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
     * Returns true for any non-null url other than the one stored in lastBadHtml; a null url
     * returns false. Example: lastBadHtml null and url "x" gives true.
     */
    private boolean isNewBadHtml(String url) {
        if (url != null && !url.equals(lastBadHtml)) {
            return true;
        }
        return false;
    }

    /**
     * With -1, the icon color comes from the toolbar theme's text color, and if that theme
     * attribute is missing iconColor keeps its previous value; any other value is used directly.
     * Active controls get iconColor, and the shuffle and repeat indicators get inactiveColor as
     * their base tint.
     */
    private void applyThemeColors(int color) {
        int theme;
        if (color == -1) {
            theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        inactiveColor = iconColor;
        // When a toolbar theme exists, the inactive tint is its secondary text color derived from
        // iconColor; otherwise it stays equal to iconColor.
        theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            color = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), iconColor);
            inactiveColor = color;
        }

        ImageView iconView;
        iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(iconColor);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(iconColor);
        }

    }

    /**
     * Stores the request and offers to open the system screen where the user lets this package
     * change system settings; the answer comes back to onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, int itemIndex) {
        pendingType = type;
        pendingTrackIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            default:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    // Hands the given playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. When the service holds no playlist,
        // the new one is set outright.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list matches the activity's playlist field, no index is copied
                // and the new list goes to the service as it is. Otherwise the new list is
                // accepted only when it is the same list as the service's; any other list returns
                // without touching the service.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is playing; otherwise the playing item is searched in the new list, first as
                    // an object and then by uri, giving -1 if absent.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so its rows can show
                // whether the service is playing, paused or stopped.
                newPlaylist.playerState = audioService.getState();
            }
            // startIndex is reset to 0 each time a playlist is handed over, as in every other
            // place this activity sets one.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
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
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row
     * holds an item, that the item is not a live stream, and that a ringtone is wanted only on a
     * device with telephony; each failure shows its own toast. On success the item, playlist
     * folder and type go to the ringtone service.
     */
    private void setAsSound(int adapterPosition, int type) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(adapterPosition)) {
                    item = playlist.getItem(adapterPosition);
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        String soundTypeName = soundTypeName(type);
                        Toast.makeText(Audio442485.this, getString(R.string.unable_to_set_live_stream, soundTypeName), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio442485.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtone = new Intent(this, SetRingtoneService.class);
                        setRingtone.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtone.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        setRingtone.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(setRingtone);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String soundTypeName = soundTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up only while the cached reference is null; onStop does not clear this
     * one.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Makes the row current, hands this playlist to the service and starts its play action with
     * the row index. Beyond the index change nothing happens when the adapter has no item at that
     * row or the service is not connected.
     */
    private void playTrack(int adapterPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(adapterPosition);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? ((AudioItem) adapter
                .getItem(adapterPosition)) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                        adapterPosition);
                startService(intent);
                // Dropping the cached title view makes the next updateControls replace the title
                // with the service's now-playing text.
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    // The play intent doubles as the bind intent; playback itself is started by
                    // startService above, and the bind only restores the connection.
                    bindService(intent,
                            playbackConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateControls();
                }
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The seek bar is looked up again if onStop cleared it.
     */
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
     * Returns the display name for a RingtoneManager type; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String soundTypeName(int type) {
        int stringResourceId = R.string.ringtone;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResourceId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * statusText is updated even when no title view exists, so the value saved in
     * onSaveInstanceState stays current.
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
     * Asks the manager to rebuild the playlist from the resource arrays. A skeleton playlist with
     * path, source, modes and owner is placed in the manager's static slot first; the intent
     * carries the four array ids and asks for a save afterwards. The refresh animation runs until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audio442485_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442485/playlist_867437_245788_442485";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = shuffleMode();
        expander.repeatMode = repeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio442485_PlaylistManager
                .setCurrentPlaylist(expander.build());
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442485_track_files);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442485_track_titles);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442485_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442485_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", PLAYLIST_NAME);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        startRefreshAnimation();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // The field holds only the latest task, which is the one onStop cancels.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches or updates the adapter, reconciles cache states and restores the saved scroll row.
     * Then, if a service and playlist exist, it applies a pending autoplay index or first-track
     * request under the same stopped-or-paused-elsewhere rule as onServiceConnected, and returns
     * early when neither request is set.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442485));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences savePosition = getPreferences(Context.MODE_PRIVATE);
        if (savePosition != null) {
            // Row stored by savePosition in the activity's own preferences; 0 when none was saved.
            int position = savePosition.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean activeAlready = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused() && !activeAlready)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (pendingScroll) {
                    boolean activeAlready = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !activeAlready)) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
            }
            pendingScroll = false;
        }
    }

    /**
     * Private preferences file opened for every read and write of the shuffle and repeat modes.
     */
    private SharedPreferences prefs() {
        return getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. Because getString returns the default when
     * the key is absent, the fallbacks to the playlist, the service and OFF only run when the
     * preferences object is null. An unknown stored name makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode repeatMode() {
        SharedPreferences preferences = prefs();
        Playlist.RepeatMode repeatMode = null;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
     * Same pattern as repeatMode for the shuffle setting, stored under "PLAYLIST_MODE" with
     * SEQUENTIAL as default.
     */
    private Playlist.ShuffleMode shuffleMode() {
        SharedPreferences preferences = prefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * state and current index. commit writes synchronously, so the values are stored before the
     * caller continues.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            SharedPreferences savePosition = getPreferences(Context.MODE_PRIVATE);
            if (savePosition != null) {
                SharedPreferences.Editor editor = savePosition.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt(SELECTED_ITEM_INDEX_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE keeps the current drawable
     * and tints it active; any other mode resets icon and tint and returns before the final
     * filter.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color = 0;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = iconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, stores it, and shows the
     * toast if one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService
                .getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when there is no local list or hasSameOrder
                // reports that its order differs from the activity's list.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences preferences = prefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon inactive, ONE_TRACK the repeat-one icon active, ALL_TRACKS
     * the plain icon active; any other value resets to the inactive plain icon and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = iconColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = iconColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first, then the local list, the indicator and the stored preference, so
     * all four agree after the call.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = prefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * True only when both exist and the service's playlist is the same list as the activity's;
     * most controls and AudioServiceReceiver act only in that case.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no per-app write-settings grant, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony service counts as having telephony; only a manager that reports
     * PHONE_TYPE_NONE gives false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * With a menu item, its action view is expanded to show progress; without one, progressRunning
     * records the request for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        progressRunning = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            progressRunning = true;
        }
    }

    /**
     * Collapses the action view and clears the deferred flag, so a later menu creation does not
     * restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        progressRunning = false;
    }

    /**
     * Looks up the seek bar on each call and returns when the layout has none. With this playlist
     * active it enables seeking, shows position and duration once the player is prepared and
     * starts the progress poll when playing; otherwise it resets every control to the no-track
     * state.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService != null && isPlaylistActive()) {
            seekBar.setEnabled(true);
            if (audioService.isPrepared()) {
                seekBar.setMax(audioService.getDuration());
                // The title is replaced only when no view is cached, no status was set, or the
                // status is the no-track placeholder; other text, such as an error message from a
                // broadcast, stays while a title view is cached.
                if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    String nowPlaying = audioService.getNowPlayingText();
                    setTrackTitle(nowPlaying);
                }
                int seekPosition = audioService.getCurrentPosition();
                String initialText;
                // -1 from the service means no position yet; the bar and label then show zero.
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    initialText = TimeFormatter.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    initialText = "0:00";
                }
                setCurrentTimeText(initialText);
                int duration = audioService.getDuration();
                String durationText;
                if (duration != -1) {
                    durationText = TimeFormatter.format(duration);
                } else {
                    durationText = "0:00";
                }
                setTotalTimeText(durationText);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Seeks only for user-driven changes and only on the active playlist; the label
            // follows the thumb even when no seek is sent.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {

                        if (isPlaylistActive()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayButtons(audioService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            // Blinking is stopped because nothing of this playlist is paused any more.
            stopBlinking();
            // Rows are redrawn so none keeps a playing or paused marker.
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
                a.notifyDataSetChanged();
            }
        }
    }

    /**
     * Does nothing when the time view was never looked up; otherwise stops the timer and leaves
     * the label visible.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // RecyclerView reports -1 as NO_POSITION, for example for a row already removed, so
        // negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds one entry per allowed action, each with the row position as item id. The ringtone entry
     * also needs telephony, and the track-info entry needs a non-null item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu,
                                          int position) {
        if (playlist != null && playlist.isValidIndex(position)) {

            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CTX_MENU_TRACK_INFO, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && hasTelephony()) {
                menu.add(CTX_MENU_GROUP_SET_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(CTX_MENU_GROUP_SET_NOTIFICATION, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(CTX_MENU_GROUP_SET_ALARM, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(CTX_MENU_GROUP_SHARE, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu group, with the item id as the row index. An id of -1 and unknown
     * groups go to the superclass; every handled group returns true even when its checks stop it
     * from acting.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CTX_MENU_GROUP_SET_RINGTONE:
                // Setting a sound needs two grants: write-settings first, through the system
                // screen if missing, then storage through saveToStorage.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveToStorage(RINGTONE_TYPE, index);
                    } else {
                        requestWriteSettings(RINGTONE_TYPE, index);
                    }
                }
                break;
            case CTX_MENU_GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveToStorage(NOTIFICATION_SOUND_TYPE, index);
                    } else {
                        requestWriteSettings(NOTIFICATION_SOUND_TYPE, index);
                    }
                }
                break;
            case CTX_MENU_GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveToStorage(ALARM_SOUND_TYPE, index);
                    } else {
                        requestWriteSettings(ALARM_SOUND_TYPE, index);
                    }
                }
                break;
            case CTX_MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        AudioItem audioItem = this.playlist.getItem(index);
                        if (audioItem != null) {
                            // Share text comes from describeItem; an empty result falls back to
                            // the listening_to string with the app label.
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, labelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                break;
            case CTX_MENU_TRACK_INFO:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        boolean isStream = audioItem.type.isLive();
                        // The fetch itself is started in onPrepareDialog, which reads pendingItem
                        // when the progress dialog is shown.
                        pendingItem = audioItem;
                        showDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
                break;
            // Downloads a non-live cacheable track and plays it afterwards. The play intent,
            // wrapped in a PendingIntent, carries the row index, playlist id, manager prefix,
            // title and a second PendingIntent that reloads the stored playlist; the cache service
            // receives it with the download request.
            case CTX_MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // Request codes from IdGenerator keep these PendingIntents apart; for an
                        // equal intent with the same request code, PendingIntent.getService would
                        // return the existing one instead.
                        int requestCode = IdGenerator.next();
                        Playlist queue = this.playlist;
                        String trackName = audioItem.title;
                        Intent playIntent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                                index);

                        playIntent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        if (queue != null) {
                            playIntent.putExtra(
                                    "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                                    queue.id);
                        }
                        playIntent
                                .putExtra(
                                        "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio442485_PlaylistManager
                                                .getPrefsName());
                        if (trackName != null
                                && !trackName.isEmpty()) {

                            playIntent.putExtra(
                                    "com.jalvomex.nadadering.mobilelegends.extra.TITLE",
                                    trackName);
                        }
                        Intent loadIntent = Audio442485_PlaylistManager
                                .createLoadIntent(this, PLAYLIST_NAME);
                        playIntent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // When bound, the cache service is called directly; otherwise the same
                            // request is sent as a DOWNLOAD intent with the autoplay PendingIntent
                            // attached.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
                                        true);
                                intent.putExtra(
                                        "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                                        pendingIntent);
                                startService(intent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Queues a download without playing it; live streams are skipped.
            case CTX_MENU_GROUP_CACHE_DOWNLOAD:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable()) {
                        boolean isStream = audioItem.type
                                .isLive();
                        if (!isStream) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioItem.uri);
                            } else {
                                Intent intent = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(
                                        "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra(
                                        "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                        }
                    }
                }
                break;
            case CTX_MENU_GROUP_CACHE_CANCEL:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (this.playlist != null && cacheService != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case CTX_MENU_GROUP_PLAY:
            case CTX_MENU_GROUP_PLAY_NOW:
                playTrack(index);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case CTX_MENU_GROUP_PAUSE:
                // Pause and stop are sent only when the service holds this playlist and the row is
                // its current one, so a menu on another row cannot affect playback.
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CTX_MENU_GROUP_STOP:
                if (audioService != null && this.playlist != null
                        && this.playlist.isSameAs(audioService.getPlaylist())
                        && this.playlist.isCurrentIndex(index)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resets the saved resume position. On the current row of the active playlist the
            // player also seeks to 0; on any other row only the stored value in the cache service
            // is reset. Rows are redrawn when something changed.
            case CTX_MENU_GROUP_RESET_POSITION:
                if (audioService != null && this.playlist != null) {
                    boolean changed = false;
                    boolean isActive = this.playlist.isSameAs(audioService.getPlaylist());
                    if (isActive && this.playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setIntValue(this.playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setIntValue(this.playlist.getUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter a = recyclerView
                                .getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file, directly when bound or through a DELETE intent otherwise.
            case CTX_MENU_GROUP_CACHE_DELETE_FILE:
                if (this.playlist != null) {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteFromCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent(
                                    "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                    audioItem.uri);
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

    @Override
    protected String getActivityTitleForAnalytics() {

        return getString(R.string.Audio442485_activity_title);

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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * When the write-settings screen returns with the grant, the pending request continues into
     * saveToStorage, which then checks storage permission; without the grant it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrackIndex != -1) {
                    saveToStorage(pendingType, pendingTrackIndex);
                }
            } else {
                pendingType = -1;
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
     * Dispatches the transport and mode buttons by view id; a null view does nothing.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands this playlist to the service first, then plays its current index,
                    // or 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(
                            audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Previous and next go to the service only when it holds this playlist; otherwise
                // they move the local current index and redraw the rows without starting playback.
                if (isPlaylistActive()) {
                    intent = new Intent(
                            audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this,
                                message, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    intent = new Intent(
                            audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    } else {
                        String message = getString(R.string.error_no_playlist);
                        Toast.makeText(this,
                                message, Toast.LENGTH_LONG)
                                .show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
                Playlist.ShuffleMode shuffleMode = shuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode,
                            getString(R.string.audio_shuffle_is_off));
                }

            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = repeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the controls, restores the info-dialog state after recreation, then obtains the
     * playlist: through the manager when expandable, or at once from resource arrays otherwise.
     * Service binding waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);


        setToolbarTitle(R.string.Audio442485_activity_title);


        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1, View.NO_ID, keeps the id declared in the inflated layout.
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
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

        // Fixed size tells RecyclerView that adapter changes do not change its own size, so it can
        // skip a full layout pass for them.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set from the restored dialog flag and pending item below, and read only when choosing
        // the load age.
        boolean justOrientationChanged = false;

        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState
                    .getBoolean(SHOWING_TRACK_INFO_KEY);
            justOrientationChanged = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML_KEY);
            pendingItem = savedInstanceState.getParcelable(PENDING_ITEM_KEY);
            // A restored pending item counts the same as an open info dialog when the load age is
            // chosen.
            if (pendingItem != null) {
                justOrientationChanged = true;
            }
            trackTitle = savedInstanceState
                    .getString(TRACK_INFO_TITLE_KEY);
            trackAlbum = savedInstanceState
                    .getString(TRACK_INFO_ALBUM_KEY);
            trackArtist = savedInstanceState
                    .getString(TRACK_INFO_ARTIST_KEY);
            trackYear = savedInstanceState
                    .getString(TRACK_INFO_YEAR_KEY);
            trackShoutcast = savedInstanceState
                    .getString(TRACK_INFO_SHOUTCAST_KEY);
            trackDescription = savedInstanceState
                    .getString(TRACK_INFO_DESCRIPTION_KEY);
            infoScrollY = savedInstanceState.getInt(
                    TRACK_INFO_SCROLL_POSITION_KEY, 0);
            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT_KEY);
            // The title is restored from the saved status so it shows before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressRunning = savedInstanceState
                    .getBoolean(START_PROGRESS_KEY);
            refreshNeeded = savedInstanceState.getBoolean(NEED_REFRESH_KEY);
            expandable = savedInstanceState
                    .getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = this.getIntent();
        // Launch extras are read only on a fresh start, so a rotation does not replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra(
                    "fromNotification", false);
        }
        pendingScroll = false;
        // While the manager is still loading or expanding from an earlier instance, no new request
        // is sent here; the playlist then arrives only through PlaylistManagerReceiver.
        if (!Audio442485_PlaylistManager
                .isLoadingOrExpanding(this)) {
            expandable = Playlist.isExpandable(this,
                    R.array.Audio442485_track_types,
                    R.array.Audio442485_track_files);
            if (expandable) {
                refreshNeeded = true;
                // On a fresh start the load passes one day.
                // When the activity is recreated with the track info dialog showing or a fetch
                // pending, it passes 0.
                long maxAge = 0;
                if (!justOrientationChanged) {
                    if (!showingTrackInfo) {
                        maxAge = DateUtils.DAY_IN_MILLIS;
                    }
                }
                loadPlaylist(maxAge);
            } else {
                // Playlists that need no expansion are built directly from the four resource
                // arrays, with the stored shuffle and repeat modes, and shown immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442485/playlist_867437_245788_442485";
                Playlist.PlaylistExpander resources = expander.fromResources(this,
                        R.array.Audio442485_track_files,
                        R.array.Audio442485_track_titles,
                        R.array.Audio442485_track_descriptions,
                        R.array.Audio442485_track_types
                );
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = shuffleMode();
                resources.repeatMode = repeatMode();
                resources.ownerClassName = this.getClass().getName();
                playlist = resources.build();
                refreshList();
            }
        } else {
            // A recreated activity keeps its restored expandable and refreshNeeded values; a fresh
            // one computes them. A running expansion restarts the refresh animation.
            if (savedInstanceState == null) {
                expandable = Playlist.isExpandable(this,
                        R.array.Audio442485_track_types,
                        R.array.Audio442485_track_files);
                refreshNeeded = expandable;
            }
            if (Audio442485_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 makes applyThemeColors take the colors from the toolbar theme; onToolbarSwatchReady
        // may apply others later.
        applyThemeColors(-1);

    }

    /**
     * Builds each managed dialog; onPrepareDialog fills or starts it on every show. The info
     * dialog's view is kept in trackInfoView so later prepares can fill its fields.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == TRACK_INFO_DIALOG) {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    showingTrackInfo = false;
                                }
                            })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    }).create();
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog
                    .setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling the progress dialog cancels the fetch and removes the dialog so
                    // it is rebuilt next time; with no task yet, the dialog closes and pendingItem
                    // stays set.
                    if (infoTask != null)
                    {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                    }
                }
            });
            return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     * The share item is forced into the toolbar or removed; the refresh item is kept only when
     * refreshNeeded is set, and a refresh requested before the menu existed starts its animation
     * now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressRunning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running info fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {

        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles refresh, the mode submenus, stop, share and go-to-current-track; items not marked
     * handled go to the superclass, whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.ShuffleMode shuffleMode = null;
        Playlist.RepeatMode repeatMode = null;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The scroll row is saved first so refreshList can restore it once the expanded
            // playlist arrives.
            savePosition();
            expandPlaylist();
            handled = true;

            eventName();
            getActivityTitleForAnalytics();
        } else if (id == R.id.shuffle_mode_on) {
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.shuffle_mode_off) {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, null);
                handled = true;
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        } else if (id == R.id.share) {
            // Share text prefers the service's now-playing text, followed by the current item's
            // web uri: now-playing "Song" and a web uri u give the listening_to string with
            // "Song", then a space and u. Without a prepared service the playlist's current item
            // is described; an empty result falls back to the app label.
            String message = "";
            if (audioService != null && audioService.isPrepared()) {
                String initialText = audioService.getNowPlayingText();
                if (initialText != null && initialText.length() > 0
                        && !initialText.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, initialText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.hasWebUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                message = describeItem(audioItem);
            }

            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        ColorUtils.getLabel(this, labelResId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            handled = true;

        } else if (id == R.id.goto_current_track && isPlaylistActive() && !audioService.isStopped()) {
            layoutManager.scrollToPosition(playlist.getCurrentIndex());
            handled = true;
        } else if (id == R.id.goto_current_track) {
            String message = getString(R.string.no_current_track);
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            handled = true;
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
     * Saves the scroll row and selection whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePosition();
        retainingConfig = false;
    }

    /**
     * For the info dialog, sets the title or a placeholder and shows each of artist, album, year,
     * stream status and description with its heading and divider only when non-empty. For the
     * progress dialog, starts the fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView
                        .findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the dialog lays out its text;
                        // before layout the scroll view has no content height to scroll in.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == TRACK_INFO_PROGRESS_DIALOG) {
            // Live streams fetch metadata only when isNewBadHtml accepts the uri, otherwise they
            // show the item with empty metadata. Other items read their info from an asset file or
            // from the uri.
            final AudioItem item = pendingItem;
            if (item != null) {
                boolean isStream = item.type.isLive();
                if (isStream) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        // The task is kept in the field as well so cancelling the dialog or
                        // destroying the activity can cancel it.
                        MetadataFetchTask infoTask = new MetadataFetchTask(
                                new Audio442485$16(this, item));
                        this.infoTask = infoTask;
                        infoTask.execute(item.uri);
                    } else {
                        TrackMetadata m = TrackMetadata.empty();
                        showTrackInfo(item, m);
                    }
                } else {
                    pendingItem = item;
                    TrackInfoCallback listener = new Audio442485$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask infoTask = new AssetInfoTask(listener);
                        this.infoTask = infoTask;
                        try {
                            String assetSource = item.uri;

                            String folder = playlist != null ? playlist.folder : null;
                            // Assets sit under the playlist folder when one is set: folder "music"
                            // and uri "a.mp3" give "music/a.mp3"; an empty or missing folder uses
                            // the uri alone.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + assetSource : assetSource;
                            infoTask.execute(getAssets().openFd(path));
                        } catch (IOException x) {
                            x.printStackTrace();
                            this.infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio442485$18(this, item));
                            }
                        }
                    } else {
                        StreamInfoTask infoTask = new StreamInfoTask(listener);
                        this.infoTask = infoTask;
                        infoTask.execute(item.uri);
                    }
                }
            } else {
                // The progress dialog can be prepared with no pending item, for example after a
                // completed fetch cleared it. The dialog is then removed on the next handler turn,
                // so it does not spin forever, and the error toast is shown.
                if (handler != null) {
                    handler.post(new Audio442485$19(this));
                }
            }

        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenuItem = menu.findItem(R.id.shuffle_mode);
        if (modeMenuItem != null) {
            SubMenu modeMenu = modeMenuItem.getSubMenu();
            if (modeMenu != null) {
                Playlist.ShuffleMode currentMode = shuffleMode();
                int idToCheck = currentMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem itemToCheck = modeMenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode currentMode = repeatMode();
                int idToCheck = R.id.repeat_mode_off;
                switch (currentMode) {
                    case OFF:
                        idToCheck = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        idToCheck = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        idToCheck = R.id.repeat_mode_all;
                        break;
                }

                MenuItem itemToCheck = repeatMenu.findItem(idToCheck);
                if (itemToCheck != null) {
                    itemToCheck.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 come from saveToStorage; on a grant the pending row becomes that sound
     * type. The pending state is cleared afterwards in every case, including codes passed to the
     * superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case NOTIFICATION_SOUND_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALARM_SOUND_TYPE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back from the stopped state refreshes an expandable playlist: re-expanded when the
     * manager last reported it expanded, reloaded with a one-day age when it reported saved; other
     * statuses leave it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (expandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442485_PlaylistManager
                    .readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else {
                if (status == PlaylistStatus.SAVED) {
                    loadPlaylist(DateUtils.DAY_IN_MILLIS);
                }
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
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Besides the fields, the info dialog's live scroll offset is read from its view so the
     * reopened dialog lands at the same spot.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Written only when set, so onCreate reads null otherwise and does not treat the
        // recreation as a pending fetch.
        if (pendingItem != null) {
            outState.putParcelable(PENDING_ITEM_KEY, pendingItem);
        }
        outState.putString(LAST_BAD_HTML_KEY, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_POSITION_KEY, infoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressRunning);
        outState.putBoolean(NEED_REFRESH_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, expandable);
        outState.putString(SAVED_STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds to both services and registers the three local receivers, each only if not already
     * done, then refreshes the controls with whatever state is known.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // The START action with player type 0 serves as the bind intent; binding with
            // BIND_AUTO_CREATE creates the service if needed without startService.
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent,
                    playbackConnection, Context.BIND_AUTO_CREATE);
            // The cache service is bound under the same guard, so it is bound only when the
            // playback bind is issued.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }


        updateControls();
    }

    /**
     * Mirrors onStart: saves an expandable playlist unless the manager is busy saving or
     * expanding, cancels cache sync, unbinds both services, unregisters all receivers and drops
     * cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // onServiceConnected starts the blink again when the screen comes back paused.
        stopBlinking();
        if (expandable
                && !Audio442485_PlaylistManager
                .isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The flags reset only when connected; a bind still pending leaves bindRequested set.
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

        trackTitleView = null;

        // With the seek bar cleared, the progress poll ends at its next tick.
        seekBar = null;


        stopRefreshAnimation();
    }

    /**
     * A swatch color of -1 means none; the controls background then stays as it is while text
     * colors are still applied.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            controlsColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Takes the manager's results. A loaded or expanded playlist becomes the activity's playlist
     * with the stored modes reapplied, is reconciled with the service and shown, and when it was
     * loaded it is saved again.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Evaluated before the playlist field is replaced, so it compares the service with
                // the old list; a service with no playlist counts as active.
                boolean serviceIsActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(
                                Audio442485.this.playlist));
                Playlist.RepeatMode repeat = repeatMode();

                Playlist.ShuffleMode shuffle = shuffleMode();
                Playlist loadedPlaylist = Audio442485_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(shuffleMode());

                    updateRepeatIndicator(repeatMode());

                    savePlaylist();

                    // An active service receives the new list again after syncServicePlaylist, so
                    // it follows the reload even when that method returned early.
                    if (serviceIsActive) {
                        audioService
                                .setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updateControls();

                    // As in onServiceConnected, a paused track of this playlist restarts the
                    // blinking time.
                    if (audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable stored playlist arrived, so it is rebuilt by expansion.
                Audio442485.this.expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean serviceIsActive = audioService != null
                        && (audioService.getPlaylist() == null || audioService
                        .getPlaylist().isSameAs(
                                Audio442485.this.playlist));
                Playlist.RepeatMode repeat = repeatMode();

                Playlist.ShuffleMode shuffle = shuffleMode();
                Playlist loadedPlaylist = Audio442485_PlaylistManager
                        .getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(shuffleMode());

                    updateRepeatIndicator(repeatMode());

                    if (serviceIsActive) {
                        audioService
                                .setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // The refresh animation ends whether or not a playlist was delivered.
                stopRefreshAnimation();

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442485.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent
                        .getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException if the status name is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus
                            .valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:

                            break;
                        case ERROR_LOADING:

                            break;
                        case ERROR_EXPANDING:

                            // Of the error statuses, only an expansion error has a visible effect
                            // here: the refresh animation stops.
                            stopRefreshAnimation();

                            break;
                        default:
                            break;
                    }

                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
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
     * Reflects playback broadcasts in the controls, but only while the service holds this
     * playlist; broadcasts while any other list is active are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isActive = isPlaylistActive();
            if (!isActive) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is missing or not a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            String nowPlaying = audioService.getNowPlayingText();
                            setTrackTitle(nowPlaying);
                        }
                        // A preparing track already counts as playing for the buttons, so pause is
                        // offered at once.
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        // A stop clears the title unless it already shows the placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                }
                // After any state change every row is redrawn and cache states are reconciled, so
                // row markers follow the player.
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                String statusString = nowPlaying;
                // Empty text shows the placeholder; while stopped with a real title showing, the
                // title is blanked instead of updated.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    statusString = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        statusString = "";
                    }
                }
                setTrackTitle(statusString);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Returns "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Background pass that makes each row's cache record match the files on disk and the player's
     * state. It reads the activity's fields directly from the worker thread; a true result means
     * some record changed and the rows must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio442485 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean result = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean activeAlready = activity.playlist
                            .isSameAs(activity.audioService
                                    .getPlaylist());

                    // When the playlist is not active, current is AudioItem.empty(); currentItem
                    // is then only used together with activeAlready, which is false, so no row is
                    // treated as current.
                    AudioItem current = activeAlready ? activity.audioService
                            .getCurrentItem() : AudioItem
                            .empty();
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean currentItem = item.isSameAs(current);
                            if (activity.cacheService.contains(itemId)) {
                                CacheItem cached = activity.cacheService.getItem(itemId);
                                // A record marked cached whose file is missing, or any cached
                                // record while caching is turned off, is marked not cached.
                                if (cached.cached) {
                                    boolean fileExists = cacheEnabled && activity.cacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && (new File(activity.cacheService.getPath(itemId))).exists();
                                    if (!fileExists) {
                                        activity.cacheService.setCached(itemId, false);
                                        result = true;
                                    }
                                } else {
                                    // A finished download not yet flagged becomes cached when its
                                    // file exists, otherwise its state falls back to NONE.
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cacheEnabled
                                                && activity.cacheService != null
                                                && cached.fileName != null
                                                && cached.fileName.length() > 0
                                                && (new File(activity.cacheService
                                                .getPath(itemId))).exists();
                                        if (fileExists) {
                                            activity.cacheService.setCached(itemId, true);
                                        } else {
                                            activity.cacheService.setState(itemId,
                                                    CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cached.state;
                                // With auto-download on, queued cacheable non-live items are
                                // queued again in the service; a playing or streaming marker left
                                // on any row except the active current one is set to STOPPED.
                                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!(activeAlready && currentItem)) {
                                        activity.cacheService.setState(itemId,
                                                CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current row takes STREAMING, PLAYING or PAUSED from the service;
                            // a service neither playing nor paused leaves it unchanged.
                            if (activeAlready && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    boolean isStream = activity.audioService.isStreaming();
                                    if (isStream) {
                                        activity.cacheService.setState(itemId,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(itemId,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else {
                                    if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(itemId,
                                                CacheItem.CacheState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // With no playback service only the cached flags are reconciled; continue
                    // skips rows that needed no change so they do not set the result.
                    int nItems = activity.playlist.size();
                    for (int i = 0; i < nItems; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            if (activity.cacheService.contains(itemId)) {
                                CacheItem cached = activity.cacheService.getItem(itemId);
                                if (cached.cached) {
                                    boolean fileExists = cacheEnabled
                                            && activity.cacheService != null
                                            && cached.fileName != null
                                            && cached.fileName.length() > 0
                                            && (new File(activity.cacheService
                                            .getPath(itemId)))
                                            .exists();
                                    if (!fileExists) {
                                        activity.cacheService.setCached(itemId, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileExists = cacheEnabled
                                                && activity.cacheService != null
                                                && cached.fileName != null
                                                && cached.fileName.length() > 0
                                                && (new File(activity.cacheService
                                                .getPath(itemId))).exists();
                                        if (fileExists) {
                                            activity.cacheService.setCached(itemId, true);
                                        } else {
                                            activity.cacheService.setState(itemId,
                                                    CacheItem.CacheState.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (activity.playlist != null) {
                    AudioCacheService service = activity.cacheService;
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the rows only if the pass changed something and was not cancelled; per
         * AsyncTask, a cancelled task calls onCancelled instead of this method.
         */
        @Override
        protected final void onPostExecute(Boolean needsRefresh) {
            if (!isCancelled() && needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }


}
