/*
 * Shows one playlist of tracks in a list, with a control bar for play, pause, previous, next,
 * seek, shuffle and repeat, and a per-row context menu. Playback runs in a bound AudioService and
 * cache states come from a bound AudioCacheService. Both are bound in onStart and released in
 * onStop, and the service's state reaches the screen through local broadcasts. The playlist is
 * either built from resource arrays or loaded and expanded by Audio442492_PlaylistManager, which
 * hands over the result through its static current playlist and a broadcast. Shuffle and repeat
 * modes live in a named SharedPreferences file, and list position in the activity's own
 * preferences. Ringtone, notification and alarm requests pass through write-settings and storage
 * permission steps before SetRingtoneService is started.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as click listener for the control bar and as item-click and context-menu listener for
 * PlaylistAdapter. Most UI updates first check isServicePlaylist, so playback started from another
 * screen does not drive this control bar.
 */
public class Audio442492 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance and used only by isParentReachable with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Background colour from the toolbar swatch, applied to the music_controls layout in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Last text given to setStatusText. It is kept even when the title view is missing, saved
     * under "StatusText", and compared against the no_track string to decide whether the service's
     * text may replace it.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and set to null in onDestroy. onServiceDisconnected clears only
     * the bound flag, so every use checks this field for null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True between the cache service's onServiceConnected and onStop or onServiceDisconnected.
     * onStop unbinds only while it is true.
     */
    private boolean cacheServiceBound;
    /**
     * Read by CacheStatusTask on a background thread. When it is null, context-menu cache actions
     * fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Only the most recent task is kept, and onStop cancels that one.
     */
    private CacheStatusTask cacheStatusTask;
    /**
     * Layout inflated for dialog 2 in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. It is reset to 0 for new info, saved when the screen is
     * recreated, and applied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings hold the content of dialog 2, so it can be rebuilt after recreation.
     * An empty or null value hides that section in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 shows. It is parcelled into the saved state,
     * so a recreated screen resumes the fetch.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch. It is cancelled when dialog 3 is cancelled or the activity is destroyed,
     * and cleared by showTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item's uri in isNewTrackInfo and carried across recreation under
     * "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays call for expansion by the playlist manager. It controls
     * loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirstTrack;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh entry of the options menu. It is null before the menu exists or when the refresh
     * entry was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner is requested before the menu exists. onCreateOptionsMenu starts
     * it once the item is found.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Keeps the refresh entry in the options menu. It is set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until dialog 2 is dismissed with OK or cancelled. It is saved so a
     * restored screen rebuilds the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheBinding cacheServiceClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id of the app label, found once in onCreate. It fills the fallback share text.
     */
    int appNameResId = -1;
    /**
     * Pending permission flow. The request code is 1, 2 or 3 for ringtone, notification or alarm,
     * and the track is the row position. Both are -1 when nothing is pending and are reset after
     * every outcome.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;
    private PlayerType streamType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Tint for buttons and times. Both colours are replaced in applyControlColors, which onCreate
     * calls before any indicator is drawn.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * audioServiceBound becomes true on connect. audioServiceBinding is set when bindService is
     * called, so onStart does not bind twice while a connection is pending.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    /**
     * Feature switches for the context menu and options menu. Each is checked both when the menu
     * is built and when an entry is chosen.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Visibility the blink applies on its next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the thread that created the activity.
     * Fetch results and dialog changes use it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to start from the launching intent's "AutoPlayTrack" extra, or -1. It is read only on a
     * fresh start, and it is cleared once setupPlaylist or onServiceConnected has acted on it.
     */
    private int autoPlayIndex = -1;

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, and the result may be null, so the
            // following steps check audioService again.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;
            updateSeekBar();
            isProgressLoggingEnabled();
            // A service paused on this playlist resumes the blinking time display that onStop
            // stopped.
            if (audioService != null && isServicePlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // The playlists are reconciled. A non-empty service list equal to ours by isSameAs
            // replaces our instance, so the screen and the service share one object with its
            // current index and state. An empty or missing service list receives ours. A different
            // non-empty list is left playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(isAutoStartEnabled());
                        isAutoStartEnabled();
                        // The adapter may not exist yet when the playlist is still loading.
                        // setupPlaylist then attaches the shared instance later.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(isAutoStartEnabled());
                }
                isAutoStartEnabled();
                // An explicit track from the launching intent wins over autoPlayFirstTrack. Both
                // requests are cleared after use, so a later reconnect does not restart playback.
                // As in setupPlaylist, it starts only when the service is stopped, or paused on
                // another playlist.
                if (autoPlayIndex >= 0) {
                    if (audioService.isStopped()
                            || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                    autoPlayFirstTrack = false;
                } else if (autoPlayFirstTrack) {
                    playTrackAt(0);
                    autoPlayFirstTrack = false;
                }
            }
            // Indicators are redrawn from the stored preferences, because the service may have
            // joined with another mode.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The audioService reference stays set. The next playTrackAt sees the false flag and
            // binds again.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection. The cache service's own methods are
            // called at once, so this step expects a non-null reference.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache file is selected before this screen's file is merged into it. Only
            // then are row states synced, because CacheStatusTask does nothing without
            // cacheService.
            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442492_cache.dat");
            startCacheSync();
            isAutoStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Cleared with the bound flag, so no stale cache client outlives the connection.
            cacheServiceClient = null;
            isAutoStartEnabled();
        }
    };

    // Toggles the current time text while playback is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the time view between visible and invisible. stopBlinking forces it
            // back to visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-rescheduling loop that moves the seek bar once a second. It re-posts only while the
     * service reports playing, so a pause or stop ends the loop, and updateSeekBar starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    // A position of -1 still goes to the seek bar, but the time text shows "0:00"
                    // instead of a formatted negative value.
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                isProgressLoggingEnabled();
            }
        }
    };

    /**
     * Builds share text for one item and wraps it in the listening_to string. Artist, album and
     * year join in that order with commas. For example title "Song", artist "A" and year "2001"
     * give "Song (A, 2001)", album "B" alone gives "Song (B)", and a web uri adds " " and the uri.
     * Without a title the uri alone is used, and a null item formats an empty string.
     */
    private String getShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // The uri is appended only for web uris, so asset or local paths are never shared.
                text = item.hasWebUri() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(com.jalvomex.nadadering.mobilelegends.R.string.listening_to, text);
    }

    /**
     * Stores the request before any dialog, because the dialog callbacks and
     * onRequestPermissionsResult read it from the fields. When the permission is already granted,
     * the ringtone starts at once and the request is cleared. Codes 1, 2 and 3 become ringtone
     * types 1, 2 and 4, which getRingtoneTypeName accepts.
     */
    private void requestStoragePermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = trackIndex;
        // A result other than granted, which is 0, starts the request flow. When the system asks
        // for a rationale, the confirm dialog comes first.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(com.jalvomex.nadadering.mobilelegends.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The stored code, not the parameter, is passed, so
                                // onRequestPermissionsResult routes by the same value.
                                ActivityCompat.requestPermissions(Audio442492.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request, so a later
                            // result cannot apply it.
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt is shown directly, and the fields stay set for
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        switch (requestCode) {
            case 1:
                startSetRingtone(trackIndex, 1);
                break;
            case 2:
                startSetRingtone(trackIndex, 2);
                break;
            case 3:
                startSetRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionRequestTrack = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. A file older than
     * maxStaleAge milliseconds is presumably rejected, and 0 is passed while restoring the info
     * dialog. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast in
     * PlaylistManagerReceiver, and the second falls back to expandPlaylist.
     */
    private void loadCachedPlaylist(long maxStaleAge) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.action.LOAD",
                null, this, Audio442492_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442492_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxStaleAge);
        startService(intent);
    }

    /**
     * Fills the fields that onPrepareDialog shows in dialog 2. Artist, album and year are blanked,
     * so those sections stay hidden for this kind of info. TrackMetadata.empty() is compared by
     * identity, so only that instance counts as no stream info.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata info) {
        String shoutcast;
        if (info != null && info != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A known song title is added under the item title after a blank line, for example
            // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // A non-zero status selects the online text. Current and unique listeners share one
            // line, followed by peak, maximum and bitrate, each on its own line.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0
                    ? com.jalvomex.nadadering.mobilelegends.R.string.metadata_status_online
                    : com.jalvomex.nadadering.mobilelegends.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.jalvomex.nadadering.mobilelegends.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.jalvomex.nadadering.mobilelegends.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(com.jalvomex.nadadering.mobilelegends.R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(com.jalvomex.nadadering.mobilelegends.R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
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
     * Called when a fetch completes. It clears the task and item first, so saved state no longer
     * resumes the fetch. The dialog work is posted through handler: the progress dialog is removed
     * before the info dialog is filled and shown with its scroll at the top.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }

    /**
     * Sequential mode resets the shuffle icon and uses the secondary colour. Shuffle keeps the
     * current drawable and uses the primary colour. Any other value takes the sequential look and
     * returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources()
                            .getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which may be a
     * different object. The service's list is shuffled only when there is no activity playlist or
     * hasSameOrder reports a different order. Otherwise the order from the shuffle above is
     * kept.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Our list is reshuffled every time shuffle is chosen, even when it was already on.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // The mode is stored by enum name and read back with valueOf in getShuffleMode.
                // commit writes synchronously, so an immediate read sees the new value.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        // Menu choices pass null and get no toast. The shuffle button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off uses the plain repeat icon in the secondary colour, one-track the repeat-one icon in the
     * primary colour, and all-tracks the plain icon in the primary colour. The colorPrimary filter
     * set for all-tracks is replaced by the SRC_IN filter after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, com.jalvomex.nadadering.mobilelegends.R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources()
                            .getDrawable(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service first, then our playlist, then the indicator and the stored
     * "REPEAT_MODE" name that getRepeatMode reads back. A missing service or playlist is skipped
     * rather than failing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * One listener serves both buttons and tells them apart by the which argument. The cancel
     * listener covers back presses and outside taps, which fire neither button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while the service plays our playlist, so another screen's playback leaves
     * play visible here. Exactly one of the two buttons takes space.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServicePlaylist();
        // Buttons are looked up lazily and cached, so this works before or after onCreate wires
        // them.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private static boolean isSeekBarUpdateEnabled() {
        return true;
    }

    /**
     * False when the cache service is not bound or the name is empty. Otherwise it checks that the
     * file exists at the cache service's path for that name. It is called from CacheStatusTask
     * with an item's uri.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * True for any non-null value that differs from lastBadHtml, including when lastBadHtml is
     * null. Callers pass an item's uri.
     */
    boolean isNewTrackInfo(String currentBadHtml) {
        return currentBadHtml != null && !currentBadHtml.equals(lastBadHtml);
    }

    /**
     * On API 23 and later, system settings can be written only after the user allows it on the
     * system screen. OK opens that screen for this package with request code 50, and
     * onActivityResult continues with the storage step. Cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.permissionRequestCode = requestCode;
        this.permissionRequestTrack = trackIndex;
        showConfirmDialog(getString(com.jalvomex.nadadering.mobilelegends.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                            // The package URI makes the settings screen open directly on this
                            // app's entry.
                            intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                            startActivityForResult(intent, 50);
                            return;
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track if it still exists
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list matches our current playlist, its position is kept as is.
                // Otherwise the service list must equal the new list by isSameAs, or the service
                // keeps its own list and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's current index is trusted only when it still points at the item
                    // being played. Otherwise the item is found in the new list by identity and
                    // then by uri. For example, a track at index 1 in the service list that sits
                    // at index 3 in the new list makes the new list's current index 3.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the player state lets rows and the play button agree with the service
                // before the list is handed over.
                newPlaylist.playerState = audioService.getState();
            }
            // When the service has no playlist at all, the new one is handed over without index
            // matching.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A single Toast is reused, so rapid mode changes replace its text instead of queueing several
     * toasts.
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

    private static boolean isProgressLoggingEnabled() {
        return false;
    }

    /**
     * A colour of -1 means none was supplied, so the toolbar theme's text colour is used. When
     * that theme attribute is missing, primaryColor keeps its previous value. The secondary colour
     * is derived from the same theme and otherwise equals the primary. The indicators get the
     * secondary tint here, and updateShuffleIndicator and updateRepeatIndicator recolour them per
     * mode later.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, com.jalvomex.nadadering.mobilelegends.R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResourceId(this, com.jalvomex.nadadering.mobilelegends.R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
        }
        ImageView playView = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.play);
        if (playView != null) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(primaryColor);
        }
        TextView timeCurrentView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(primaryColor);
        }
        ImageView prevView = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotalView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(primaryColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, not a live
     * stream, and telephony present for type 1. Each failure shows a long toast
     * and stops. On success SetRingtoneService does the work.
     */
    private void startSetRingtone(int index, int type) {
        // "mounted" is the external storage state for usable media. Any other state ends with the
        // no-external-storage toast naming the type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(com.jalvomex.nadadering.mobilelegends.R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone, which getRingtoneTypeName maps to the ringtone
                    // string. Notification and alarm sounds are allowed on devices without a
                    // phone.
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this,
                                com.jalvomex.nadadering.mobilelegends.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the numeric type.
                    // Completion is reported back through the RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.jalvomex.nadadering.mobilelegends.R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private static boolean isNowPlayingLoggingEnabled() {
        return true;
    }

    /**
     * Makes the row current in our playlist before anything else, so the service receives a list
     * already pointing at it. Playback starts only when the adapter has an item at that row and
     * the service is connected. With the service present but unbound, the same play intent is used
     * to bind again, and onServiceConnected then refreshes the bar.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            // Auto-play is turned off because the explicit TRACK_INDEX extra picks the track.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes the next setStatusText look it up again.
            titleView = null;
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent, audioServiceConnection, 1);
                return;
            }
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private static boolean isAutoStartEnabled() {
        return false;
    }

    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the ringtone type to its display name: 1 gives the ringtone, 2 the notification sound
     * and 4 the alarm sound. Any other value throws IllegalArgumentException, so callers convert
     * request codes 1, 2 and 3 to 1, 2 and 4 first.
     */
    private String getRingtoneTypeName(int type) {
        int ringtoneTypeId;
        if (type != 4) {
            switch (type) {
                case 1:
                    ringtoneTypeId = com.jalvomex.nadadering.mobilelegends.R.string.ringtone;
                    break;
                case 2:
                    ringtoneTypeId = com.jalvomex.nadadering.mobilelegends.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            ringtoneTypeId = com.jalvomex.nadadering.mobilelegends.R.string.alarm_sound;
        }
        return getString(ringtoneTypeId);
    }

    /**
     * The text is stored even when the view cannot be found, so it survives into the saved state
     * and later comparisons.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Publishes a base playlist with the stored modes and this class as owner as the manager's
     * current playlist. The EXPAND request then carries the resource array ids, and the manager
     * fills the playlist and saves it to the JSON file. The refresh spinner runs until a
     * PLAYLIST_EXPANDED broadcast or an ERROR broadcast with ERROR_EXPANDING stops it.
     */
    private void expandPlaylist() {
        // The application context keeps the service intent independent of this activity instance.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio442492_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio442492/playlist_867437_245788_442492";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio442492_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442492_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Starts a CacheStatusTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // Each call replaces the field, so only the latest task can be cancelled in onStop.
        cacheStatusTask = new CacheStatusTask();
        cacheStatusTask.activity = this;
        cacheStatusTask.execute();
    }

    /**
     * Attaches the playlist to the list, syncs cache states and restores the scroll position saved
     * in "listIndex". Without a recycler it does nothing. A launch request then starts playback
     * only when the service is stopped, or paused on another list, so a track already playing or
     * paused here continues. For example "AutoPlayTrack" 2 with the service stopped calls
     * playTrackAt(2). Without a connected service, the request waits for onServiceConnected.
     */
    private void setupPlaylist() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once and later calls only swap its playlist, so the row layout
        // and listeners are kept.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.jalvomex.nadadering.mobilelegends.R.layout.audio_list_row_audio442492));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayIndex >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else {
                // With neither request pending, the method returns before the autoPlayFirstTrack
                // reset below.
                if (!autoPlayFirstTrack) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsService) {
                    playTrackAt(0);
                }
            }
            autoPlayFirstTrack = false;
        }
    }

    /**
     * Named file separate from getPreferences. It holds the shuffle and repeat modes, while the
     * activity's own preferences hold list position and player state.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode by enum name, defaulting to off. An unknown stored name makes
     * valueOf throw. The playlist and service fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode repeatMode;
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            repeatMode = null;
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same pattern as getRepeatMode with "PLAYLIST_MODE" and sequential as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.ShuffleMode shuffleMode;
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        } else {
            shuffleMode = null;
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row as "listIndex", which setupPlaylist scrolls back to. A -1
     * from the layout manager, meaning no row is fully visible, becomes 0. With a playlist, its
     * player state name and current index are stored as well.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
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
     * False whenever either side is missing. isSameAs decides whether the service's list is this
     * screen's playlist.
     */
    private boolean isServicePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 write access to system settings comes with installation, so no runtime check
     * is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * When no TelephonyManager is returned, the device is treated as having telephony.
     */
    private boolean hasTelephony() {
        // "phone" is the telephony service name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view as a progress display. Before the menu exists the
     * request is remembered, and onCreateOptionsMenu calls this again.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the pending flag, so a menu created later does not show a finished refresh as
     * running.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Rebuilds the control bar from the service. When the service is prepared on our playlist, max
     * becomes the duration and the 1 s progress loop starts if playing. A value of -1 from
     * getCurrentPosition or getDuration shows as 0:00. Otherwise the bar is disabled and reset, and the
     * title shows no_track.
     */
    private void updateSeekBar() {
        // Looked up on every call because onStop sets the field to null.
        this.seekBar = (SeekBar) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.seekbar);
        if (this.seekBar != null) {
            if (audioService != null && isServicePlaylist()) {
                this.seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    this.seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when there is no cached view or
                    // text, or it still shows no_track, so an error or status text set by a
                    // broadcast stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track))) {
                        setStatusText(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTimeText(positionText);
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                // Only user moves act. Seeking affects the service only while it plays our list,
                // but the time text follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setStatusText(getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track));
            stopBlinking();
            // Rows are redrawn so that no row still shows as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Publishes our playlist through the manager's static current playlist before the SAVE
     * request, which writes it to the same JSON file that loadCachedPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.action.SAVE",
                null, this, Audio442492_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442492_playlist.json");
        Audio442492_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Does nothing until the time view has been found. Otherwise it stops the timer and leaves the
     * time visible, whichever blink phase it was in.
     */
    void stopBlinking() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both indicators are drawn from the stored modes, not from the playlist fields.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the -1 RecyclerView uses for a row without a position, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id selects the action: 6 track info,
     * 1 ringtone, 2 notification sound, 3 alarm sound and 4 share. onContextItemSelected reads
     * both back. The ringtone entry also needs telephony, and the info entry needs a non-null
     * item.
     */
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, com.jalvomex.nadadering.mobilelegends.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.jalvomex.nadadering.mobilelegends.R.string.Audio442492_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(com.jalvomex.nadadering.mobilelegends.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettingsPermission. When writing is now allowed and a
        // request is pending, the flow continues with the storage permission. Otherwise the
        // pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    requestStoragePermission(permissionRequestCode, permissionRequestTrack);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        // Every result, including code 50, also goes to the base class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands our playlist to the service and starts its current index, or 0 when there
            // is no playlist. Without a service the click is ignored.
            if (id == com.jalvomex.nadadering.mobilelegends.R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == com.jalvomex.nadadering.mobilelegends.R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == com.jalvomex.nadadering.mobilelegends.R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go to the service only when it plays our list. Otherwise only
                // our playlist's current index moves and the rows redraw, without starting
                // playback.
                if (id == com.jalvomex.nadadering.mobilelegends.R.id.prev) {
                    if (isServicePlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == com.jalvomex.nadadering.mobilelegends.R.id.next) {
                    if (isServicePlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
                if (id == com.jalvomex.nadadering.mobilelegends.R.id.indicator_shuffle) {
                    // Toggles between sequential and shuffle based on the stored mode.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(com.jalvomex.nadadering.mobilelegends.R.string.audio_shuffle_is_on));
                        return;
                    }
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(com.jalvomex.nadadering.mobilelegends.R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == com.jalvomex.nadadering.mobilelegends.R.id.indicator_repeat) {
                    // Cycles off, then one track, then all tracks, then off again, with a toast at
                    // each step.
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(com.jalvomex.nadadering.mobilelegends.R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(com.jalvomex.nadadering.mobilelegends.R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(com.jalvomex.nadadering.mobilelegends.R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item id -1 goes to the base class. Group 6 opens the info flow, groups 1 to 3 enter the
     * permission steps, group 4 shares the row, and groups 11 to 19 act on the cache or player for
     * that row. Group ids outside these reach the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean changed = false;
                groups: switch (groupId) {
                    case 1:
                        // When writing settings needs the user's consent, that screen comes first
                        // and onActivityResult then continues with the storage step for the same
                        // row.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStoragePermission(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareEnabled) {
                            if (this.playlist != null) {
                                AudioItem audioItem = this.playlist.getItem(itemId);
                                if (audioItem != null) {
                                    String shareText = getShareText(audioItem);
                                    // When the item's share text is empty, the text names the app
                                    // label instead.
                                    String text = shareText.length() == 0
                                            ? getString(com.jalvomex.nadadering.mobilelegends.R.string.listening_to,
                                            ColorUtils.getLabel(this, appNameResId)) : shareText;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this,
                                            com.jalvomex.nadadering.mobilelegends.R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.error_no_playlist,
                                        Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        // Live streams and items that cannot be cached cannot be
                                        // downloaded, so they fall through to the plain return
                                        // true.
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                            // Each PendingIntent gets its own request code from
                                            // IdGenerator, so pending intents for different rows
                                            // do not overwrite one another.
                                            int requestCode = IdGenerator.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = audioItem.title;
                                            // The play intent carries everything the service needs
                                            // to start this row after the download: the index, the
                                            // playlist id, the manager's action prefix, the title,
                                            // and a PendingIntent that reloads the saved JSON
                                            // playlist.
                                            Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                                    null, this, AudioService.class);
                                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                                                    itemId);
                                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
                                                    0);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                                                        currentPlaylist.id);
                                            }
                                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                                    Audio442492_PlaylistManager.getActionPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE",
                                                        title);
                                            }
                                            Intent loadIntent = Audio442492_PlaylistManager.createLoadIntent(this,
                                                    "Audio442492_playlist.json");
                                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service gets the download call
                                                // directly. Otherwise a DOWNLOAD intent with
                                                // autoplay set and the same PendingIntent starts the
                                                // cache service.
                                                if (cacheService != null) {
                                                    cacheService.download(audioItem.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                                        null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                                        audioItem.uri);
                                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
                                                        true);
                                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                                                        service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this,
                                                    com.jalvomex.nadadering.mobilelegends.R.string.error_unable_to_start_audio_service,
                                                    Toast.LENGTH_LONG).show();
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                                            // Queues the row for background download without
                                            // playing it, directly or through a DOWNLOAD intent
                                            // with autoplay false.
                                            if (cacheService != null) {
                                                cacheService.queueDownload(audioItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                                    audioItem.uri);
                                            cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
                                                    false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 13:
                                    // Cancelling needs a bound cache service. There is no intent
                                    // fallback.
                                    if (this.playlist != null && cacheService != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            cacheService.cancelDownload(audioItem.uri);
                                            return true;
                                        }
                                    }
                                    break groups;
                                case 14:
                                case 15:
                                    playTrackAt(itemId);
                                    break;
                                case 16:
                                    // Pause and stop apply only when the row is the current track
                                    // of the service playing our list. Other rows are ignored.
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                case 17:
                                    if (audioService != null && this.playlist != null
                                            && this.playlist.isSameAs(audioService.getPlaylist())
                                            && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.startIndex = 0;
                                        audioService.setAutoPlay(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                                audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break groups;
                                // On the current track, the service seeks to 0 and a 0 is stored
                                // for the track's uri in the cache service. For other rows only
                                // the stored value is reset. The rows redraw when anything
                                // changed.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSameAs(audioService.getPlaylist())
                                                && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.startIndex = 0;
                                            audioService.setAutoPlay(false);
                                            audioService.seekTo(0);
                                            if (cacheService != null) {
                                                cacheService.setIntValue(this.playlist.getUri(itemId), 0);
                                            }
                                            changed = true;
                                        } else if (cacheService != null) {
                                            cacheService.setIntValue(this.playlist.getUri(itemId), 0);
                                            changed = true;
                                        }
                                        if (changed) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break groups;
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem audioItem = this.playlist.getItem(itemId);
                                        if (audioItem != null) {
                                            // Deletes the cached file for the row, directly or
                                            // through a DELETE intent.
                                            if (cacheService != null) {
                                                cacheService.deleteFromCache(audioItem.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                                    audioItem.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break groups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                // The item is stored before showDialog(3), because onPrepareDialog reads it to
                // start the fetch.
                AudioItem audioItem = this.playlist.getItem(itemId);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The steps here run in order: the control bar, button listeners and recycler are set up
        // first, because restoring text and setupPlaylist look up those views.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.jalvomex.nadadering.mobilelegends.R.string.Audio442492_activity_title);
        ViewStub stub = (ViewStub) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(com.jalvomex.nadadering.mobilelegends.R.layout.music_controls);
            // -1 leaves the inflated layout with its own id.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        recyclerView = (RecyclerView) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = ColorUtils.getLabelResId(this);
        }
        boolean restoringTrackInfo;
        if (bundle != null) {
            // A restore counts as showing info when the dialog was open or a fetch was still in
            // progress. This makes the cached playlist load with a maximum age of 0 below.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // A recreated screen does not read the launch request again, so it is not replayed.
        if (intent != null && bundle == null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstTrack = false;
        // When the manager is not busy, expandable tracks load the saved playlist, which arrives
        // by broadcast, and plain tracks are built from the resource arrays here and set up at
        // once.
        if (!Audio442492_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_types,
                    com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 0 is passed while a track-info dialog is being
                // restored.
                loadCachedPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio442492/playlist_867437_245788_442492";
                Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
                        com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_files,
                        com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_titles,
                        com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_descriptions,
                        com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                setupPlaylist();
            }
        } else {
            // While the manager is already loading, the result will arrive by broadcast. Only a
            // fresh start recomputes the flags, because a restore already read them, and a running
            // expansion shows the spinner.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_types,
                        com.jalvomex.nadadering.mobilelegends.R.array.Audio442492_track_files);
            }
            if (Audio442492_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            // Rotation of the default display at creation.
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 makes applyControlColors take its colours from the toolbar theme until
        // onToolbarSwatchReady supplies real ones.
        applyControlColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in a field, so onPrepareDialog can fill it each time
                // the dialog is shown.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(com.jalvomex.nadadering.mobilelegends.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(com.jalvomex.nadadering.mobilelegends.R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so a dismissed dialog is not rebuilt
                        // after recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(com.jalvomex.nadadering.mobilelegends.R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling stops the fetch and removes the dialog, so the next info
                            // request creates it again.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(com.jalvomex.nadadering.mobilelegends.R.menu.audio_list_options_menu, menu);
        // Share is shown as an action with its icon when enabled, and otherwise removed from the
        // menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(com.jalvomex.nadadering.mobilelegends.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(com.jalvomex.nadadering.mobilelegends.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.jalvomex.nadadering.mobilelegends.R.id.share);
        }
        // The refresh entry exists only for expandable playlists. Finding it here lets a spinner
        // requested before the menu existed start now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(com.jalvomex.nadadering.mobilelegends.R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(com.jalvomex.nadadering.mobilelegends.R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so its callback does not touch a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case com.jalvomex.nadadering.mobilelegends.R.id.goto_current_track:
                // Scrolls to the current track only while the service plays our list and is not
                // stopped. Otherwise a toast says there is no current track.
                if (isServicePlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, com.jalvomex.nadadering.mobilelegends.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.jalvomex.nadadering.mobilelegends.R.id.refresh:
                {
                    // The list position is saved first, so setupPlaylist can return to it after
                    // the expanded playlist arrives.
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            // The repeat entries need a playlist. Without one they leave handled false for the
            // base class.
            case com.jalvomex.nadadering.mobilelegends.R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.jalvomex.nadadering.mobilelegends.R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.jalvomex.nadadering.mobilelegends.R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.jalvomex.nadadering.mobilelegends.R.id.share:
                {
                    String shareText = "";
                    // A prepared service supplies the now-playing text and, for web uris, the
                    // track uri. Otherwise our playlist's current item is used. An empty result
                    // falls back to the app label.
                    if (audioService != null && audioService.isPrepared()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0
                                && !nowPlaying.equals(getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track))) {
                            shareText = getString(com.jalvomex.nadadering.mobilelegends.R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.hasWebUri()) {
                            if (shareText.length() > 0) {
                                shareText = shareText + " ";
                            }
                            shareText = shareText + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        shareText = getShareText(playlist.getCurrentItem());
                    }
                    String text = shareText.length() == 0
                            ? getString(com.jalvomex.nadadering.mobilelegends.R.string.listening_to,
                            ColorUtils.getLabel(this, appNameResId)) : shareText;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", text);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            // These entries leave handled false, so super.onOptionsItemSelected also receives them
            // after the mode is set.
            case com.jalvomex.nadadering.mobilelegends.R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case com.jalvomex.nadadering.mobilelegends.R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case com.jalvomex.nadadering.mobilelegends.R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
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
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position current before the screen may be
        // recreated.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section of the info dialog shows its heading, divider and text only when its
            // string is non-empty, and otherwise all three are GONE. A missing title shows
            // track_has_no_title.
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(com.jalvomex.nadadering.mobilelegends.R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.artist_text);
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
                View albumHeading = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.album_text);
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
                View yearHeading = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.year_text);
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
                View shoutcastHeading = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.shoutcast_text);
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
                View descriptionHeading = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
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
                return;
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for the stored item. Each path either records the running
            // task or posts a completion, so the progress dialog is not left without a result.
            final AudioItem item = this.gettingTrackInfoItem;
            if (item != null) {
                // Live streams are queried with MetadataFetchTask when isNewTrackInfo accepts
                // the uri. Otherwise the dialog is shown at once with no stream details.
                if (item.type.isLive()) {
                    if (isNewTrackInfo(item.uri)) {
                        this.gettingTrackInfoItem = item;
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio442492$16(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }
                this.gettingTrackInfoItem = item;
                TrackInfoCallback metadataListener = new Audio442492$17(this, item);
                // Asset tracks are read through a file descriptor on the asset path, which is the
                // playlist folder plus the uri when a folder is set. For example folder "music"
                // and uri "a.mp3" give "music/a.mp3". Other tracks are fetched by uri with
                // StreamInfoTask.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Audio442492$18(this, item));
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to fetch, the progress dialog is removed and the error toast shown. The
            // removal is posted because the dialog is still being prepared when this runs.
            if (handler != null) {
                handler.post(new Audio442492$19(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat sub-menu entries that match the stored modes, each time
        // the menu opens.
        MenuItem shuffleItem = menu.findItem(com.jalvomex.nadadering.mobilelegends.R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? com.jalvomex.nadadering.mobilelegends.R.id.shuffle_mode_off
                        : com.jalvomex.nadadering.mobilelegends.R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(com.jalvomex.nadadering.mobilelegends.R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = com.jalvomex.nadadering.mobilelegends.R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = com.jalvomex.nadadering.mobilelegends.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = com.jalvomex.nadadering.mobilelegends.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1, 2 and 3 map to ringtone types 1, 2 and 4 and start only when the first result
        // is granted, which is 0. Other codes go to the base class. The pending request is cleared
        // in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.permissionRequestTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.permissionRequestTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    startSetRingtone(this.permissionRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        this.permissionRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When the screen comes back, an EXPANDED status triggers expandPlaylist again, and a
        // SAVED one reloads the file if it is under a day old.
        if (playlistExpandable) {
            // The ad refresh happens here only for expandable playlists.
            AdHelper.refresh();
            PlaylistStatus status = Audio442492_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadCachedPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set before the base class builds the retained object and cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The keys match those read in onCreate, including "LastBad7Html". The scroll is read from
        // the live dialog only while it is showing, so an older value is not overwritten.
        if (gettingTrackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.jalvomex.nadadering.mobilelegends.R.id.scrollview);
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type is read again on every start.
        streamType = PodcastPreferences.getPlayerType(this);
        // Both services are bound under the same guard, so an audio connection that is still
        // pending also skips the cache bind.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, 1);
        }
        // Receivers are registered with LocalBroadcastManager, so only in-process local broadcasts
        // reach them. The null checks keep a repeated onStart from registering twice.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects, this shows the stopped bar with no_track.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving, so edits such as a reshuffle
        // reach the file.
        if (playlistExpandable && !Audio442492_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        // Unbinding resets both audio flags, so the next onStart binds again.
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cached views are dropped and found again later.
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
        // The blink starts again from onServiceConnected after the next onStart binds.
        stopBlinking();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no swatch colour. Then only the control colours are updated, and a text colour
        // of -1 makes applyControlColors read the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(com.jalvomex.nadadering.mobilelegends.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(com.jalvomex.nadadering.mobilelegends.R.layout.audio_main);
    }

    /**
     * Listens for RINGTONE_SET and ERROR from SetRingtoneService. Both actions are recognised
     * without changing any screen state.
     */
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
     * Handles the playlist manager's results. A loaded or expanded playlist becomes ours with the
     * stored repeat and shuffle modes, which override those in the file, and is synced with the
     * service before the list is set up. A failed load starts expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean serviceUsesPlaylist = true;
            if (loaded) {
                // The service keeps using its list only when it has none or its list equals ours.
                // With no service at all, our list is not pushed.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio442492_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced before setupPlaylist, so its current track is found in
                    // the new list before any launch request is acted on.
                    syncServicePlaylist(playlist);
                    setupPlaylist();
                    updateModeIndicators();
                    // The loaded playlist is written back at once, carrying the modes just
                    // applied.
                    savePlaylist();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isSeekBarUpdateEnabled();
                    updateSeekBar();
                    isProgressLoggingEnabled();
                    // A service paused on this list makes the time blink again after the reload.
                    if (audioService != null && isServicePlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isAutoStartEnabled();
                }
                return;
            }
            // A failed load is followed by expansion from the resource arrays, which shows the
            // refresh spinner.
            if ("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a load, except that nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding. The spinner is always
                // stopped.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceUsesPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio442492_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    setupPlaylist();
                    updateModeIndicators();
                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    isAutoStartEnabled();
                }
                stopRefreshProgress();
                return;
            }
            // PLAYLIST_SAVED needs no action. For ERROR, only a STATUS extra naming
            // ERROR_EXPANDING matters, because it must stop the refresh spinner started by
            // expandPlaylist. The extra must be a PlaylistStatus constant name, or valueOf
            // throws.
            if (!"com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442492.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
                    switch (managerStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isAutoStartEnabled();
        }
    }

    /**
     * Applies playback broadcasts to the control bar only while the service plays our list. Events
     * from other lists are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylist()) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must be a PlaybackState name, because valueOf throws for null or
                // unknown values.
                String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new track's text and the pause button, stops any blink
                    // and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and clears the title unless it already shows
                    // no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null
                                && !statusText.equals(getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    // Playing rebuilds the bar through updateSeekBar, which restarts the
                    // one-second progress loop.
                    case Playing:
                        {
                            isSeekBarUpdateEnabled();
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // After every state change the rows redraw and the cache states are synced again
                // to mark the current row.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra moves the bar to 0.
                    int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                isProgressLoggingEnabled();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingLoggingEnabled();
                String nowPlaying = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. A stopped service blanks the title when it held
                // other text, so the last track's name does not linger.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(com.jalvomex.nadadering.mobilelegends.R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            // TRACK_CHANGED needs nothing here. An ERROR replaces the title with its message when
            // one is supplied.
            if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of every track in line with the cached files and the player state
    final class CacheStatusTask extends AsyncTask {
        Audio442492 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly. It stops between
         * rows once cancelled. The result is true when any cache state was changed, which
         * onPostExecute uses to redraw the list.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean servicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, the current item is compared against a
                    // placeholder from AudioItem.empty().
                    AudioItem currentItem = servicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                // An entry marked cached whose file is gone, or with the cache
                                // disabled, loses the mark. A DOWNLOADED entry not yet marked
                                // gains it when its file exists, and otherwise drops back to NONE.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(uri))) {
                                        activity.cacheService.setCached(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        activity.cacheService.setCached(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download enabled, entries left QUEUED are queued
                                // again, unless they are live streams or cannot be cached. A
                                // PLAYING or STREAMING state on a row that is not the service's
                                // current track becomes STOPPED.
                                if (networkAvailable && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!servicePlaylist || !isCurrent)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row reflects the player: STREAMING or PLAYING while
                            // playing, depending on isStreaming, and PAUSED when paused. Any other
                            // player state leaves the row unchanged.
                            if (servicePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run. No playback states are changed.
                    int size = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.contains(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(uri)) {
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
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Redraws only when the task was not cancelled, something changed and the list still
            // exists.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
