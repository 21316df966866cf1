/*
 * Shows a list of audio tracks with play, pause, previous, next and seek controls, plus shuffle
 * and repeat indicators. Playback goes through a bound AudioService, and downloads and cache state
 * go through a bound AudioCacheService; both are bound in onStart and released in onStop, together
 * with three local broadcast receivers. Playlists are loaded, expanded from resource arrays or
 * saved by sending intents to Audio442215_PlaylistManager, which passes playlists through its
 * static store and reports back by broadcast. The local playlist and the service's playlist are
 * kept in step through isSameAs checks, and shuffle and repeat modes are kept in shared
 * preferences. Per-track context menu choices cover track info, setting a sound, sharing, and
 * cache and playback actions keyed by group id.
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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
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
 * A simple audio player with a list of audio tracks.
 */
public class Audio442215 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one instance serves every instance of the activity; only isParentReachable
     * consults it.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches it to resume the pending sound assignment.
     */
    static final int OVERLAY_PERMISSION_REQ_CODE = 50;

    /**
     * Set only by onToolbarSwatchReady when it gets a real background color, and painted behind
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is kept even when no view exists yet, compared with
     * the no_track string to decide whether it may be replaced, and saved as "StatusText".
     */
    private String trackTitle;

    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy. It can be null before
     * the first connection, so nearly every use checks it first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and unregistered and nulled in onStop; a null value means no
     * registration is active, which keeps onStart from registering twice.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Set and cleared by cacheConnection; onStop unbinds only when this is true.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Like audioReceiver, each receiver is non-null exactly while it is registered with
     * localBroadcastManager.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Set in onCreate. All three receivers register here, so they only see broadcasts sent through
     * LocalBroadcastManager within this process.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Holds the most recently started sync task so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Text shown in the track info dialog. fillTrackInfo fills these fields, onSaveInstanceState
     * saves them and onCreate restores them, so the dialog can be redrawn after recreation.
     * fillTrackInfo always sets artist, album and year to "", so those rows stay hidden unless
     * restored values are present.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched behind progress dialog 3. It is saved as
     * "GettingTrackInfo", so a recreated activity knows a fetch was cut short.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info or metadata task. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared with a live item's uri by isNewBadHtml; when they are equal, onPrepareDialog skips
     * the metadata fetch and shows the dialog without stream data. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through Audio442215_PlaylistManager rather than being built in
     * place. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts once both the playlist and the service are ready;
     * onServiceConnected and refreshList consume it so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set while a configuration change retains state, and cleared on every onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    /**
     * Used by savePosition and refreshList to keep the list scroll position under "listIndex", and
     * by the go-to-current-track menu action.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Refresh action whose expanded action view serves as the spinner. It is null until the
     * options menu exists, or when the refresh item has been removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the options menu existed; onCreateOptionsMenu applies
     * it once refreshMenuItem is found.
     */
    private boolean progressStartPending;
    /**
     * True for expandable playlists; onCreateOptionsMenu removes the refresh item when it is
     * false.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the track info dialog's OK button or a cancel clears it; saved
     * and restored across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Local playlist shown in the list. It is replaced by the service's own instance when isSameAs
     * matches on connect, and by loaded or expanded playlists from the manager.
     */
    private Playlist playlist;

    private CacheBinding pendingCacheRequest;

    /**
     * Views are looked up lazily. onStop clears seekBar and trackTitleView so they are looked up
     * again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * -1 means not yet resolved. onCreate fills it through ColorUtils, and sharing uses it for the
     * fallback text that names the app label.
     */
    int labelResId = -1;

    /**
     * Menu group (1 ringtone, 2 notification, 3 alarm) and track index waiting on a permission, or
     * -1 for none. Every outcome of the permission flows resets both to -1.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast and created on first use, so a new message replaces the
     * text of the current one.
     */
    private Toast toast = null;

    /**
     * applyToolbarColors overwrites both colors during onCreate. accentColor tints the transport
     * controls and the active indicator states; iconColor tints the inactive shuffle and repeat
     * states.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;

    /**
     * serviceStarting stops onStart from binding again while a bind begun by onStart or
     * playTrackAt is pending. onStop resets both flags only when the player is bound.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;

    /**
     * Gates which context menu items are added and which selections act; shareMenuEnabled gates
     * the share action in the options menu.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Blink phase: when true, the next tick shows the current time, otherwise it hides it.
     */
    private boolean titleVisible = false;

    /**
     * Created when the activity is constructed, so runnables posted to it run on that thread's
     * looper, the main thread. This lets task callbacks update dialogs.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. Both
     * onServiceConnected and refreshList reset it after one attempt.
     */
    private int autoPlayTrack = -1;

    /**
     * Binding to AudioService leads here. The connection adopts or hands over a playlist, redraws
     * the controls, and runs any pending autoplay request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // Called when Player is bound to activity
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            // Show any relevant info upon connecting (maybe playing already).
            updateControls();

            // A player that is already paused on this playlist starts the blinking time display
            // again, which onStop had stopped.
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, that instance is
                    // adopted so the activity and the service share one object, with the service's
                    // current index and order. startIndex is zeroed and autoplay turned off, as
                    // everywhere else this class hands a playlist to the service.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        // The adapter exists only after refreshList has run, so it may still be
                        // null when the service connects first.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else { // Playlist is empty.
                    // The service has no tracks, so it is given the local playlist without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An explicit AutoPlayTrack index from the launching intent takes precedence over
                // autoPlayPending. Both are cleared so the track starts only once per connection.
                // As when the list is refreshed, it starts only on a stopped service, or one paused
                // on another playlist.
                if (autoPlayTrack >= 0) {
                    // Because && binds tighter than ||, this reads as stopped OR (paused AND
                    // holding another playlist). Example: paused on this same playlist gives false
                    // || (true && false), so the paused track is not replaced.
                    if (audioService.isStopped() || audioService.isPaused()
                            && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Redraws the shuffle and repeat indicators from the stored modes now that the service
            // is available.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService still refers to the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect, the shared "audio_cache.dat" is selected first and this activity's own cache
     * file is then merged into it. A sync follows so the rows reflect which files are actually on
     * disk.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442215_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Drops any pending request tied to the lost cache service connection.
            pendingCacheRequest = null;
        }
    };

    /**
     * Each time BlinkTimer fires this runnable, the current-time view alternates between shown and
     * hidden, making a paused position blink. startBlink and stopBlink drive the timer.
     */
    private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Toggle the current time's visibility.
                currentTimeView.setVisibility((titleVisible ?
                        View.VISIBLE : View.INVISIBLE));

                // Flipped after use, so successive ticks give VISIBLE, INVISIBLE, VISIBLE and so
                // on, starting from whatever phase the last blink left.
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time once a second. It posts itself again only while the
     * service reports playing, so it stops on pause or stop until updateControls schedules it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int counter = audioService.getCurrentPosition();

                    if (counter != -1) {
                        seekBar.setProgress(counter);

                        setCurrentTimeText(TimeFormatter.format(counter));
                    } else {
                        // The service reports -1 when it has no position; ProgressBar clamps that
                        // to its minimum, and the text falls back to "0:00".
                        seekBar.setProgress(counter);

                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Run again in one second.
                        final int ONE_SEC = 1000;
                        seekBar.postDelayed(progressUpdater, ONE_SEC);
                    }
                }
            }
        }
    };

    /**
     * Builds the share line for a track. The title comes first, followed by whichever of artist,
     * album and year exist, comma-separated in parentheses; a web uri is appended after a space.
     * Without a title only the uri is used. Example: title "Song", artist "A", no album, year
     * "1999" gives "Song (A, 1999)". The result is always wrapped in the listening_to string, even
     * when the text is empty.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String itemTitle = item.title;

            if (itemTitle != null && itemTitle.length() > 0) {
                String itemArtist = item.artist;
                String itemAlbum = item.album;
                String itemYear = item.year;

                boolean haveArtist = itemArtist != null && itemArtist.length() > 0;
                boolean haveAlbum = itemAlbum != null && itemAlbum.length() > 0;
                boolean haveYear = itemYear != null && itemYear.length() > 0;

                text = itemTitle;

                // Only do this if we have either artist, album, or year.
                if (haveArtist || haveAlbum || haveYear) {
                    // Each present field is added after a comma only when an earlier field was
                    // written, so no stray comma leads the parentheses.
                    text += " (";

                    if (haveArtist) {
                        text += itemArtist;

                        if (haveAlbum) {
                            text += ", " + itemAlbum;
                        }

                        if (haveYear) {
                            text += ", " + itemYear;
                        }
                    } else if (haveAlbum) {
                        text += itemAlbum;

                        if (haveYear) {
                            text += ", " + itemYear;
                        }
                    } else if (haveYear) {
                        text += itemYear;
                    }

                    text += ")";
                }

                // Only web uris are shared; local or asset tracks contribute just their title
                // text.
                if (item.hasWebUri()) {
                    if (text.length() > 0) {
                        text += " ";
                    }

                    text += item.uri;
                }
            } else {
                // Untitled items fall back to their uri alone, with no metadata, and to "" when
                // the uri is also empty.
                String itemUri = item.uri;

                if (itemUri != null && itemUri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second permission step for setting a sound: WRITE_EXTERNAL_STORAGE. Without it, either a
     * rationale dialog or a direct request follows, using the group number as request code so
     * onRequestPermissionsResult can map the answer back. The pending type and index stay set
     * until that answer arrives. With the permission already granted, setAsSound runs at once and
     * the pending values are cleared.
     */
    private void startSetSound(int type, int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        // In Marshmallow, permissions must be obtained at run time.
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // True when the user has denied the permission before without choosing not to be asked
            // again, so an explanation is shown before asking again; otherwise the system prompt
            // is requested directly with type as its request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String msg = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // Requests again with pendingPermissionType, which still equals type
                            // here, as the request code.
                            case DialogInterface.BUTTON_POSITIVE:
                                // Re-request permission.
                                ActivityCompat.requestPermissions(Audio442215.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;

                            // Any other button, not only Cancel, abandons the request and clears
                            // the pending values.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                // User does not want to grant the permission.
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                // Dismissing with Back or an outside touch abandons the request just as Cancel
                // does.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(msg, listener, cancelListener);
            } else {
                // Request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }

            // Returns early so the pending values survive until onRequestPermissionsResult or a
            // dialog listener resets them.
            return;
        } else {
            // Only reached with the permission already granted. The menu group number becomes the
            // sound type passed on: 1 becomes TYPE_RINGTONE, 2 TYPE_NOTIFICATION and 3 TYPE_ALARM.
            // getSoundTypeName accepts only those types, so passing 3 through unchanged would throw
            // IllegalArgumentException.
            switch (type) {
                // Example: group 3 from the context menu arrives here and becomes TYPE_ALARM
                // before setAsSound.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
        }

        // Clears the pending values after an immediate assignment, so a later activity result
        // cannot repeat it.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load "Audio442215_playlist.json" if it is no older than
     * msecs. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the
     * latter leads to expandPlaylist.
     */
    private void loadPlaylist(long msecs) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.action.LOAD",
                null, this, Audio442215_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442215_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", msecs);
        startService(intent);
    }

    /**
     * Fills the track info fields for dialog 2. Stream metadata, when given and not the shared
     * empty instance (compared by reference), adds the current song under the item title after a
     * blank line, and a block of status, listener counts and bitrate, one per line. Otherwise only
     * the title and description are set.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcast;

        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");

            trackInfoTitle = (metadata.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
                    item.title);

            shoutcast = new StringBuilder()
                    .append(getString(metadata.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners),
                            Integer.valueOf(metadata.uniqueListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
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
     * Clears the pending fetch state and then swaps the progress dialog for the info dialog. The
     * swap is posted through handler, so it runs on the main thread even when a background task's
     * callback calls this.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the managed progress dialog rather than only hiding
                    // it, so it is not brought back when the activity is recreated.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    // Each newly shown track starts scrolled to the top; only a recreated dialog
                    // restores a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it with accentColor. SEQUENTIAL and any other
     * mode reset the plain shuffle icon and tint it with iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color = -1;

            switch (mode) {
                case SHUFFLE:
                    color = accentColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Changes the mode on the local playlist and then on the service's copy, redraws the
     * indicator, stores the mode's name under "PLAYLIST_MODE", and shows msg when it is non-empty.
     * getShuffleMode reads the stored name back.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        // First change mode in our playlist (if any).
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Turning shuffle on reorders the local list immediately, so the rows show the new
            // order on the next redraw.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Also change mode in the service playlist, if any.
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;

            // The service copy is shuffled only when hasSameOrder reports it differs from the local
            // playlist, which was already shuffled above. Switching to SEQUENTIAL changes only the
            // mode and does not reorder either list.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle service playlist when changing mode to shuffle.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    // With no local playlist there is nothing to compare against, so the service
                    // copy is always shuffled.
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the mode is on disk before the toast appears.
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OFF uses the repeat icon with iconColor, ALL_TRACKS the repeat icon with accentColor, and
     * ONE_TRACK the repeat-one icon with accentColor. Any other value falls back to the OFF look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);

        if (iv != null) {
            int color = -1;

            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = accentColor;
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    color = accentColor;
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service is updated first so the track now playing follows the new mode right away. The
     * local playlist, the indicator and the "REPEAT_MODE" preference follow, and msg is shown when
     * it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
        // Change repeat mode in service. This makes the change immediate.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Also change mode in our playlist (if any).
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

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by its which argument; Back
     * or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(String msg,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Use app compat so dialog text is black.
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Exactly one of Play and Pause is visible. Pause shows only when the caller reports possible
     * playback and the service holds this activity's playlist, so playback of another playlist
     * still shows Play here.
     */
    private void updatePlayPauseButtons(boolean maybePlaying) {
        boolean playing = (maybePlaying && isPlayingCurrentPlaylist());

        // Always lazy-get button views.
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
     * True only when the cache service is bound, the path is non-empty, and the file that the
     * cache maps the path to exists on disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0 &&
                new File(cacheService.getPath(path)).exists();
    }

    /**
     * A null value never counts as new. Any other string is new unless it equals lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * First permission step for setting a sound on systems that restrict writing system settings.
     * The type and index are stored, and OK opens the system screen for this package;
     * onActivityResult then rechecks canWriteSettings and continues with startSetSound. Any other
     * answer clears the pending values.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {
        pendingPermissionType = type;
        pendingTrackIndex = index;

        String msg = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Launch settings activity to write settings.
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: uri opens the settings entry for this app rather than a
                        // general list.
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));

                        startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                        break;

                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        // User does not want to launch settings. Reset state.
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(msg, listener, cancelListener);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's position. If the service's
     * playlist does not match the local one and is not the same as newPlaylist either, the service
     * is left untouched. Otherwise the service's current track is looked up in newPlaylist and
     * made current there. The player state is copied over before the service receives the
     * playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // The service is on an unrelated playlist, so neither its playlist nor its
                        // start index is touched.
                        return;
                    }

                    // Find the service's current item in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service playlist's index is 3, but its item 3 is no longer the
                    // service's current item, so the current item is searched for in newPlaylist,
                    // first as an object and then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);

                            if (index == -1) {
                                // The uri lookup covers a reloaded playlist that holds a different
                                // object for the same track.
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves newPlaylist's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored, so callers may pass optional text straight through.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means none was given. The toolbar theme's text color then becomes the accent,
     * or the accent stays as it was when the theme attribute is missing. iconColor is the themed
     * secondary text color derived from the accent, or the accent itself without a toolbar theme.
     * The transport controls and time texts take the accent; the two indicators take iconColor.
     */
    private void applyToolbarColors(int color) {
        // Without an explicit color, use the primary color of the toolbar theme.
        if (color == -1) {
            int themeRef = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);

            if (themeRef != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeRef));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }

        iconColor = accentColor;

        int themeRef = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);

        if (themeRef != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, themeRef), accentColor);
        }

        // Update the controls with new colors.

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }

        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(accentColor);
        }
    }

    /**
     * Requires mounted external storage and a non-live item. TYPE_RINGTONE also needs
     * telephony. The work is handed to SetRingtoneService together with the playlist folder, and
     * RINGTONE_SET or ERROR comes back by broadcast.
     */
    private void setAsSound(int trackIndex, int type) {
        String externalState = Environment.getExternalStorageState();

        // Storage must be mounted; otherwise a toast names the sound type and nothing is started.
        if (Environment.MEDIA_MOUNTED.equals(externalState)) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(trackIndex) ?
                        playlist.getItem(trackIndex) : null);

                if (item != null) {
                    // A live stream has no fixed file to use as a sound, so it is refused with a
                    // message naming the type.
                    if (item.type.isLive()) {
                        String msg = getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type));

                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // getSoundTypeName throws for anything but the three RingtoneManager types, so type
            // must already be converted from the group number.
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));

            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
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
     * Starts a track through the service. The local current index is set first; the item is read
     * from the adapter, so nothing happens before refreshList has created it or when the index has
     * no item. The service receives the playlist and a play intent carrying TRACK_INDEX. When the
     * service is not bound, for example after a disconnect, the same intent is used to bind again.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // Get the track item
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);

        if (item == null) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Dropping the cached title view makes updateControls treat the title as unset and
            // take the service's now-playing text.
            trackTitleView = null;

            if (!serviceBound) {
                // Marks a bind in progress so onStart does not bind a second time before
                // onServiceConnected runs.
                serviceStarting = true;
                bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value, such as a raw menu group
     * number, throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resId = -1;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * The text is kept in trackTitle even when the view cannot be found, so it can still be saved
     * and compared later.
     */
    private void setTrackTitle(String title) {
        trackTitle = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Rebuilds the playlist from the track resource arrays through the manager service and saves
     * it to "Audio442215_playlist.json" afterwards. PLAYLIST_EXPANDED, or an ERROR broadcast with
     * ERROR_EXPANDING, later stops the spinner started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio442215_PlaylistManager.class);

        // Set up track types and filename.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // The expander takes the asset path, an automatic source, the stored shuffle and repeat
        // modes, and this class as owner.
        expander.path = "Audio442215/playlist_867437_245788_442215";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The built playlist goes into the manager's static store before the expand intent is
        // sent; PLAYLIST_EXPANDED later reads the store back through playlistStored().
        Audio442215_PlaylistManager.playlistStored(expander.build());

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442215_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442215_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442215_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442215_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442215_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // Shows the refresh spinner now, or as soon as the options menu is created.
        updateRefreshAction();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // A new task is made on every call because an AsyncTask runs only once. activity is set
        // before execute because doInBackground reads it on the worker thread.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Shows the current playlist. The adapter is created on the first call and given the new
     * playlist afterwards; a cache sync starts, the saved scroll position is restored, and any
     * autoplay request is tried with the same stopped-or-paused-elsewhere rule as
     * onServiceConnected. Nothing happens before the RecyclerView exists.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio442215));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        // Restore the list position.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        // getPreferences is private to this activity, separate from the shared file used by
        // getPrefs.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            // autoPlayTrack is consumed even when the track does not start, for example when the
            // service is already playing, so a later refresh cannot start it unexpectedly.
            if (autoPlayTrack >= 0) {
                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else {
                // No autoplay pending: return before the flag is cleared.
                if (!autoPlayPending) {
                    return;
                }

                boolean matches = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
            }

            // Reached from both branches, so a pending track-0 request is also dropped once
            // autoPlayTrack has been handled.
            autoPlayPending = false;
        }
    }

    /**
     * Holds "REPEAT_MODE" and "PLAYLIST_MODE"; its name is shared by every audio activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored name, defaulting to OFF; valueOf throws IllegalArgumentException for a name
     * that is not a RepeatMode constant. The playlist, service and OFF fallbacks apply only when
     * no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        if (mode == null) {
            // Use preference in playlist. Otherwise, use current service mode.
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
     * Same scheme as getRepeatMode: the stored name defaults to SEQUENTIAL, and the fallbacks
     * apply only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        if (mode == null) {
            // Use preference in playlist. Otherwise, use current service mode.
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
     * Saves the first fully visible row, or 0 when none is fully visible, so refreshList can
     * scroll back to it. The playlist's player state and current track go into the same activity
     * preferences.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Only reports whether the service holds an equivalent playlist; a stopped or paused service
     * still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Before Marshmallow, writing system settings needs no run-time grant, so the answer is true;
     * from Marshmallow on, the system is asked.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            canWrite = android.provider.Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Devices whose phone type is NONE count as having no telephony; when no TelephonyManager is
     * returned, telephony is assumed present.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;

        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            hasTelephony = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        return hasTelephony;
    }

    private void updateRefreshAction() {
        // Expanding the refresh item's action view shows the spinner. When the menu does not exist
        // yet, the request is recorded and onCreateOptionsMenu applies it.
        if (refreshMenuItem != null) {
            // Start spinner.
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressStartPending = false;
        } else {
            // May not have received options menu yet. Reflect status on next
            // options menu.
            progressStartPending = true;
        }
    }

    /**
     * Zeroes the seek bar and elapsed time without touching the total time or the title.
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
     * The pending flag is cleared even without a menu, so a later onCreateOptionsMenu does not
     * start the spinner again.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressStartPending = false;
    }

    /**
     * Redraws the player area. When the service holds this playlist, the seek bar is enabled and,
     * once the track is prepared, set to its duration, position and texts, and the once-a-second
     * updater is scheduled while playing. Otherwise every control is reset, the placeholder title
     * is shown, blinking stops and the rows are redrawn.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when none is shown or the
                    // placeholder is, so a title set by a broadcast is not overwritten.
                    if (trackTitleView == null || trackTitle == null ||
                            trackTitle.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // User drags seek the service only while it holds this playlist; the elapsed time
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress,
                                                  boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                        // Do nothing.
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                        // Do nothing.
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            // Reached when the seek bar exists but the service is missing or holds another
            // playlist.
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlink();

            // Rows are redrawn so their playing marks are cleared too.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Places the playlist in the manager's static store, then asks the manager service to write it
     * to the JSON file; the resulting PLAYLIST_SAVED broadcast needs no action here.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.action.SAVE",
                null, this, Audio442215_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442215_playlist.json");

        Audio442215_PlaylistManager.playlistStored(playlist);
        startService(intent);
    }

    /**
     * BlinkTimer is unshown here, so both methods do nothing when it is null.
     */
    private void startBlink() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Acts only once the time view exists. It is made visible again because the blink may have
     * stopped on its hidden phase.
     */
    void stopBlink() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();

            // Show the current time.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * Each added item uses the track index as its item id and the action as its group id, and
     * onContextItemSelected decodes both. Track info is offered only for an existing item,
     * ringtone only with telephony, and the other actions according to their switches.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index) {
        // Create context menu for item at indicated index.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(6, index,
                        0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Set groupId = 1 for ringtone.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index,
                        0, R.string.audio_context_menu_ringtone);
            }

            // Set groupId = 2 for notification.
            if (notificationEnabled) {
                menu.add(2, index,
                        0, R.string.audio_context_menu_notification_sound);
            }

            // Set groupId = 3 for alarm.
            if (alarmEnabled) {
                menu.add(3, index,
                        0, R.string.audio_context_menu_alarm_sound);
            }

            // Set groupId = 4 for share.
            if (shareEnabled) {
                menu.add(4, index,
                        0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442215_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // This activity uses whatever window color is specified in the theme.
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The result code is not consulted; the permission is checked again directly. When granted,
     * the pending assignment continues with the storage permission step in startSetSound.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // If the user responded to a request to modify system settings,
        // continue the previous attempt to modify ringtone settings.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                    startSetSound(pendingPermissionType, pendingTrackIndex);
                }
            } else {
                pendingPermissionType = -1;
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
     * Dispatches the player controls. Play hands the playlist to the service and plays the current
     * index. Pause and stop send the matching service action. Previous and next go to the service
     * when it holds this playlist, and otherwise only move the local current index and redraw the
     * rows. The shuffle indicator toggles the mode, and the repeat indicator steps through its
     * cycle.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            Intent serviceIntent = null;
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    // Without a playlist, track 0 is requested.
                    int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

                    serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                }

            } else if (id == R.id.stop) {
                if (audioService != null) {
                    serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                }

            } else if (id == R.id.prev) {
                // When another playlist is playing, only the local selection moves, so that
                // playback is not affected.
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                } else if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    serviceIntent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything other than SEQUENTIAL counts as on, so the toggle always leads back to
                // SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // Turn it on.
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    // Turn it off.
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat off -> repeat one -> repeat all -> repeat off.
                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }

            // A single send covers pause, stop, previous and next; it stays null when there is no
            // service or the change was local.
            if (serviceIntent != null) {
                startService(serviceIntent);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handle a context menu item click. The item ID is the track index and
        // the group ID is the action.
        int index = item.getItemId();

        // A context item with id -1 does not carry a track index, so it is left to the superclass.
        if (index != -1) {
            int groupId = item.getGroupId();

            switch (groupId) {
                case 6: // Track info.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            trackItem.type.isLive();
                            // Stored before showDialog(3), because onPrepareDialog reads it to
                            // choose which fetch to start.
                            pendingTrackItem = trackItem;
                            showDialog(3);
                        }
                    }

                    return true;

                case 1: // Set ringtone.
                    // Sound assignment needs two permissions in turn: writing system settings
                    // first, then storage inside startSetSound. Each step keeps the group number
                    // and index pending until it completes.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }

                    return true;

                case 2: // Set notification sound.
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }

                    return true;

                case 3: // Set alarm sound.
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSetSound(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }

                    return true;

                // Falls back to naming the app's label when the built text is empty. true is
                // returned even when sharing fails.
                case 4: // Share.
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(index);

                            if (trackItem != null) {
                                String text = getNowPlayingText(trackItem);
                                String shareText = (text.length() == 0 ?
                                        getString(R.string.listening_to,
                                                ColorUtils.getLabel(this, labelResId)) :
                                        text);

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }

                    return true;

                case 11: // Download and play.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator. The play intent goes to AudioService and the
                            // load intent to the playlist manager.
                            int requestCode = IdGenerator.next();
                            // The play intent carries the track index, player type 0, the playlist
                            // id, the manager's action prefix, an optional title and a pending
                            // intent that reloads the playlist file, so playback can start once
                            // the download finishes without this activity.
                            Playlist currentPlaylist = playlist;
                            String title = trackItem.title;

                            Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }

                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio442215_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio442215_PlaylistManager.createLoadIntent(this,
                                    "Audio442215_playlist.json");
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                            // Extras do not count when PendingIntents are matched, so the distinct
                            // request code keeps an earlier intent's extras from being reused
                            // under flags 0.
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (playPendingIntent != null) {
                                // A bound cache service takes the download directly; otherwise
                                // AudioCacheService is started with a DOWNLOAD intent that carries
                                // the same play intent and asks for autoplay.
                                if (cacheService != null) {
                                    cacheService.download(trackItem.uri, false, true, playPendingIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                            trackItem.uri);
                                    downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                                            playPendingIntent);
                                    startService(downloadIntent);
                                }

                                getEventKey();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }

                    return true;

                case 12: // Download.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        // Live streams and items that cannot be cached are skipped. Without a
                        // bound cache service, an intent starts the download instead, with
                        // autoplay off.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(trackItem.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                    trackItem.uri);
                            downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            return true;
                        }
                    }

                    return true;

                case 13: // Cancel download.
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.uri);
                            return true;
                        }
                    }

                    return true;

                case 14:
                case 15: // Play.
                    playTrackAt(index);

                    getEventKey();
                    getActivityTitleForAnalytics();
                    return true;

                case 16: // Pause.
                    // Pausing acts only when the service holds this playlist and the chosen row is
                    // its current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }

                    return true;

                case 17: // Stop.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass()));
                        return true;
                    }

                    return true;

                case 18: // Start over.
                    if (audioService != null && playlist != null) {
                        boolean changed = false;

                        // For the current track, playback seeks to the start and the cache's
                        // stored value for the uri is zeroed. For any other track, only the stored
                        // value is zeroed, and only when the cache service is bound.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setIntValue(playlist.getUri(index), 0);
                            }

                            changed = true;
                        } else if (cacheService != null) {
                            cacheService.setIntValue(playlist.getUri(index), 0);
                            changed = true;
                        }

                        // Rows are redrawn only when something changed.
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }

                    return true;

                case 19: // Delete downloaded file.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(index);

                        if (trackItem != null) {
                            // A bound cache service deletes directly; otherwise a DELETE intent to
                            // AudioCacheService does the same.
                            if (cacheService != null) {
                                cacheService.deleteFromCache(trackItem.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                    trackItem.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }

                    return true;

                default:
                    return super.onContextItemSelected(item);
            }
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize member variables.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title at the top.
        setToolbarTitle(R.string.Audio442215_activity_title);

        // Inflate the music controls.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);

        // setInflatedId(View.NO_ID) lets the inflated controls keep the id set in their own layout
        // rather than taking a new one.
        if (controls != null) {
            controls.setLayoutResource(R.layout.music_controls);
            controls.setInflatedId(View.NO_ID);

            View inflated = controls.inflate();

            if (inflated == null) {
                controls.setVisibility(View.GONE);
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

        ImageButton prev = (ImageButton) findViewById(R.id.prev);

        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = (ImageButton) findViewById(R.id.next);

        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list's size does not depend on its contents, which lets RecyclerView skip relayout
        // of the list itself when items change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once; a value other than -1 is left alone.
        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }

        boolean gettingTrackInfo;

        if (savedInstanceState != null) {
            // Get whether showing track info and if so, attempt to reuse them.
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the track info dialog state. A saved pending item means a fetch was cut
            // short, which counts as getting track info.
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The last title is shown again at once, before any service connection.
            trackTitle = savedInstanceState.getString("StatusText");

            if (trackTitle != null) {
                setTrackTitle(trackTitle);
            }

            progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();

        // A recreated activity does not take the launch intent's track again.
        if (intent != null && savedInstanceState == null) {
            // The track to start comes only from a fresh launch intent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // Attempt to load the playlist. If there isn't one, expand it.
        if (!Audio442215_PlaylistManager.isLoadingOrExpanding(this)) {
            // When the manager is idle, an expandable playlist is loaded from its saved file;
            // otherwise a playlist is built straight from the resource arrays and shown at once.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio442215_track_types, R.array.Audio442215_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;

                // Only accept a saved playlist up to 24 hours old, unless track
                // info is being shown.
                long msecs = DateUtils.DAY_IN_MILLIS;

                // A max age of 0 is passed while track info is shown or being fetched, instead of
                // the usual one-day limit.
                if (showingTrackInfo || gettingTrackInfo) {
                    msecs = 0;
                }

                loadPlaylist(msecs);
            } else {
                // Create an expander with our app items.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);

                expander.path = "Audio442215/playlist_867437_245788_442215";
                expander = expander.fromResources(this,
                        R.array.Audio442215_track_files,
                        R.array.Audio442215_track_titles,
                        R.array.Audio442215_track_descriptions,
                        R.array.Audio442215_track_types);

                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();

                expander.ownerClassName = this.getClass().getName();

                playlist = expander.build();

                refreshList();
            }
        } else {
            // The manager is busy, so its result comes by broadcast. A fresh start only works out
            // whether a refresh action is needed, and shows the spinner if an expansion is
            // running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442215_track_types, R.array.Audio442215_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio442215_PlaylistManager.isExpanding(this)) {
                // Show spinner.
                updateRefreshAction();
            }
        }

        // Change the volume control stream to STREAM_MUSIC
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads an ad into the content ad layout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
                ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Starts with theme-derived colors until onToolbarSwatchReady supplies real ones.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track info dialog whose view is kept in trackInfoView; dialog 3 is the
        // indeterminate progress shown while info is fetched. Both OK and cancel on dialog 2 clear
        // showingTrackInfo.
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }

            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with a task running stops it and discards the dialog, so the
                        // next info request starts fresh.
                        if (pendingTask != null) {
                            // Cancel the task, allowing the next item (if any) to
                            // be addressed.
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });

                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar as an icon when enabled, and removed otherwise.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; its reference lets a pending
        // spinner request start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressStartPending) {
                updateRefreshAction();
            }
        } else {
            // We don't need the refresh item.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }

        pendingTrackItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // isPlayingCurrentPlaylist is checked first, so audioService is non-null when
                // isStopped is called.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh: {
                // The position is saved before expanding, so refreshList can scroll back to it
                // when the expanded playlist arrives.
                savePosition();
                expandPlaylist();

                getEventKey();
                getActivityTitleForAnalytics();
                break;
            }

            case R.id.repeat_mode_all:
                // Without a playlist the item counts as unhandled and goes to the superclass.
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

            // Share text priority: the service's current track, then this playlist's current item,
            // then the app's label.
            case R.id.share: {
                String playerText = "";

                // With a prepared service, the line combines its now-playing text, ignoring the
                // placeholder, with its current item's web uri.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        playerText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (playerText.length() > 0) {
                            playerText += " ";
                        }

                        playerText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    playerText = getNowPlayingText(currentItem);
                }

                // Falls back to naming the app label when no track text was produced.
                if (playerText.length() == 0) {
                    playerText = getString(R.string.listening_to,
                            ColorUtils.getLabel(this, labelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playerText);

                startActivity(shareIntent);
                break;
            }

            case R.id.shuffle_mode_off:
                // handled stays false, so these items also reach super.onOptionsItemSelected.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and player state are saved on every pause, not only when the activity
        // stops.
        savePosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2 is filled from the saved fields; each section with empty text has its heading,
        // line and text hidden. Dialog 3 starts the fetch that matches the pending item's kind.
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;

                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }

                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }

                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the description; scrolling earlier has no content height to move
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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

                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }

                break;

            case 3:
                if (pendingTrackItem != null) {
                    final AudioItem item = pendingTrackItem;

                    // For live items, stream metadata is fetched unless the uri matches
                    // lastBadHtml, in which case the dialog opens without metadata.
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingTrackItem = item;

                            MetadataFetchTask metadataTask = new MetadataFetchTask(
                                    new TrackMetadataListener(this, item));
                            pendingTask = metadataTask;

                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            // Show dialog without stream metadata.
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = item;

                        TrackInfoCallback callback = new TrackInfoLoadListener(this, item);

                        // Non-live items use a file-info task: assets through a descriptor from
                        // the asset manager, anything else through its uri.
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            pendingTask = assetTask;

                            try {
                                String filename = item.uri;
                                String assetFolder = (playlist != null ? playlist.folder : null);

                                // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; with
                                // no folder the uri is opened as is.
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    filename = assetFolder + "/" + filename;
                                }

                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException ex) {
                                // When the asset cannot be opened, the pending state is cleared
                                // and a fallback runnable is posted to show the info anyway.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new ShowTrackInfoFallback(this, item));
                                }
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            pendingTask = streamTask;

                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // Have no item.
                    if (handler != null) {
                        // With no pending item, an error runnable is posted instead of leaving the
                        // progress dialog up.
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the stored shuffle and repeat modes before the
        // menu is shown.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        // Check the current mode.
        SubMenu shuffleSubMenu = (item != null ? item.getSubMenu() : null);

        if (shuffleSubMenu != null) {
            int id = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on);
            MenuItem setting = shuffleSubMenu.findItem(id);

            if (setting != null) {
                setting.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        // Check the current mode.
        SubMenu repeatSubMenu = (item != null ? item.getSubMenu() : null);

        if (repeatSubMenu != null) {
            int id = R.id.repeat_mode_off;
            Playlist.RepeatMode mode = getRepeatMode();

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

                default:
                    break;
            }

            MenuItem setting = repeatSubMenu.findItem(id);

            if (setting != null) {
                setting.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // The request code is the menu group number that startSetSound passed to
        // requestPermissions (1, 2 or 3). It is mapped to sound types the same way as in
        // startSetSound, so alarm request 3 calls setAsSound(index, TYPE_ALARM).
        switch (requestCode) {
            case 1: // Ringtone.
                // Only the first result is checked, since each request asks for one permission; a
                // denial does nothing.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2: // Notification.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3: // Alarm.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared after every outcome, including request codes passed to the superclass.
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    // Called when the activity starts when navigating backwards. This is called
    // right before onStart().
    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed here. The manager's last status chooses the
        // work: EXPANDED expands again, SAVED reloads with the one-day limit, and any other status
        // does nothing.
        if (playlistExpandable) {
            AdHelper.refresh();

            // Determine if we should load or expand.
            PlaylistStatus status = Audio442215_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long msecs = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(msecs);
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
        // Marks that state is being retained for a configuration change; onPause clears the mark.
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The dialog's scroll offset is stored only while
     * the dialog is showing, so otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Store the state of the track info dialog.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", trackTitle);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service
        if (!serviceBound && !serviceStarting) {
            // Both services are bound inside this guard, so the cache service is bound only when a
            // new player bind starts. The player bind sends START with player type 0.
            serviceStarting = true;

            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register play broadcast receiver
        if (audioReceiver == null) {
            // Each receiver is registered only when none is active, which guards against a second
            // registration.
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver,
                        filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver,
                        filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver,
                        filter);
            }
        }

        // Redraws the controls with whatever state is known before the services connect.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save playlist only if it is expandable and not being saved or expanded.
        if (playlistExpandable && !Audio442215_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only when the manager is neither saving nor expanding, so a
            // running expansion is not overwritten.
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // A sync still running is cancelled, since it uses cacheService, which is unbound
            // next.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from service
        if (serviceBound) {
            // Unbinding happens only for bindings that completed.
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }

        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregister receivers
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release views so they are looked up again in onStart().
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blink again after the next onStart.
        stopBlink();

        // Collapses the spinner; a new menu after restart decides again whether it is needed.
        stopRefreshSpinner();
    }

    /**
     * A background of -1 means no swatch color, so the controls keep their background; the
     * foreground goes to applyToolbarColors, where -1 selects the theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing.
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager. A loaded or expanded playlist is adopted with the stored
     * modes, synced with the service and shown; a missing saved playlist leads to expansion;
     * errors stop the spinner only for failed expansions.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before playlist is replaced: true when the service has no playlist or
                // holds one equivalent to the previous local playlist, which then gets the new
                // playlist too.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                // The stored modes override whatever modes the loaded file held.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio442215_PlaylistManager.playlistStored();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Show appropriate shuffle and repeat indicators.
                    updateIndicators();

                    // The loaded playlist is saved again right away, so the file holds the modes
                    // just applied.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateControls();

                    // Start blinking if state is Paused.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved playlist, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same adoption as for a load, without saving (the expand request asked the
                // manager to save) and without redrawing the controls. The spinner is stopped
                // afterwards.
                boolean playing = (audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio442215_PlaylistManager.playlistStored();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    // Show appropriate shuffle and repeat indicators.
                    updateIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshSpinner();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do.
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442215.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must name a PlaylistStatus constant, since valueOf throws
                // otherwise; only ERROR_EXPANDING changes anything here.
                String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    // Receives messages from the audio service and sets the UI's state
    // accordingly.
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds a different playlist, so another
            // player's state does not change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);

                switch (state) {
                    // Preparing shows the new title and Pause, and zeroes the position; Stopped
                    // resets progress and clears a real title; Playing redraws everything so the
                    // updater and duration restart; Paused shows Play and starts the blink.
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

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        // The placeholder title is kept as it is; any real title is blanked.
                        if (trackTitle != null && !trackTitle.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateControls();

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

                // Force appearance refresh so icon updates immediately.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Every state change redraws the rows and syncs cache states, so the playing marks
                // follow the player.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");

                // Empty text shows the placeholder. Text that arrives while the player is stopped
                // and a real title is shown blanks the title instead.
                if (s == null || s.length() == 0) {
                    s = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        trackTitle != null && !trackTitle.equals(getString(R.string.no_track))) {
                    s = "";
                }

                setTrackTitle(s);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                // Player errors are shown in the title line.
                String s = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");

                if (s != null) {
                    setTrackTitle(s);
                }
            }
        }
    }

    // Brings the cache state of the playlist items in line with the cache
    // settings and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields on the
         * worker thread.
         */
        Audio442215 activity;

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean result = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                // allowShortFiles holds CacheSettings.isCacheEnabled and cacheEnabled holds
                // isAutoDownloadEnabled. The first decides whether a file on disk keeps an entry
                // cached, the second whether QUEUED entries are sent to download.
                boolean allowShortFiles = CacheSettings.isCacheEnabled();
                boolean cacheEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean playingSamePlaylist = activity.playlist.isSameAs(
                            activity.audioService.getPlaylist());
                    AudioItem currentItem;

                    // With another playlist playing, an empty item stands in as current, so no row
                    // matches it.
                    if (playingSamePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int size = activity.playlist.size();

                    // The loop also checks isCancelled, so onStop can end it part way.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (activity.cacheService.contains(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);

                                // A cached mark survives only when caching is allowed and the file
                                // exists. A DOWNLOADED entry becomes cached when its file exists,
                                // and is reset to NONE otherwise.
                                if (entry.cached) {
                                    if (!(allowShortFiles && activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setCached(uri, false);
                                        result = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowShortFiles && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    result = true;
                                }

                                CacheItem.CacheState state = entry.state;

                                // QUEUED entries are queued again for download when auto download
                                // is on, except live or non-cacheable items.
                                if (cacheEnabled && state == CacheItem.CacheState.QUEUED) {
                                    // Download the item if not live.
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingSamePlaylist || !isCurrent)) {
                                    // A PLAYING or STREAMING mark left on a row that is no longer
                                    // the current track becomes STOPPED.
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }

                            if (playingSamePlaylist && isCurrent) {
                                // Update the current item according to the player state.
                                CacheItem.CacheState state;

                                // The current row mirrors the player: STREAMING or PLAYING while
                                // playing, PAUSED when paused. In any other state its mark is left
                                // as it was.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }

                                    state = CacheItem.CacheState.PAUSED;
                                }

                                activity.cacheService.setState(uri, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // Without a player, only the cached marks are checked, using the same rules as
                    // above.
                    int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri)) {
                                CacheItem entry = activity.cacheService.getItem(uri);

                                if (entry.cached) {
                                    if (allowShortFiles && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }

                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (allowShortFiles && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            // Returns true when any entry was changed, which tells onPostExecute to redraw.
            return new Boolean(result);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object data) {
            Boolean changed = (Boolean) data;

            // Runs on the main thread; rows are redrawn only for a completed sync that changed
            // something.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
