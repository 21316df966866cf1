/*
 * Shows one playlist of audio tracks in a list with transport controls, and drives AudioService by
 * binding to it and by sending it start-service intents that carry a track index. The playlist is
 * either built from resource arrays in onCreate or loaded, expanded and saved by
 * Audio442192_PlaylistManager, whose answers arrive as local broadcasts that
 * PlaylistManagerReceiver adopts. Player events reach AudioServiceReceiver, which updates the seek
 * bar, title and buttons, while AudioCacheService and CacheSyncTask keep each row's offline-cache
 * state in step. Services and receivers are attached in onStart and released in onStop, so
 * audioService and cacheService may be null at other times.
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

public class Audio442192 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable asks it with the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Last background color other than -1 received in onToolbarSwatchReady, which also paints it
     * on the music controls bar.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, is saved
     * under StatusText, and is compared with the no_track string to decide whether a new
     * now-playing text may replace what is shown.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy, not on disconnect or unbind, so
     * every caller tests it for null instead of trusting serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Null until the cache connection arrives; the menu actions that download or delete fall back
     * to starting AudioCacheService with an intent while it is null, and CacheSyncTask reports no
     * change.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * All three receivers register with this local manager, so they only see broadcasts sent
     * inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Most recent sync task, cancelled in onStop; startCacheSync replaces the reference each time
     * it runs.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill its sections and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog: saved on recreation, re-applied after layout in
     * onPrepareDialog, and reset to 0 by postTrackInfo for a new track.
     */
    int trackInfoScrollY;
    /**
     * Texts for dialog 2, written by showTrackInfo and saved across recreation; a null or empty
     * value hides that whole section of the dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched behind progress dialog 3. A non-null value is saved as a
     * parcelable so that a recreated screen treats the fetch as pending, and postTrackInfo clears
     * it once results arrive.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose URI equals this value skips the metadata fetch and gets empty metadata
     * instead; it survives recreation under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resource arrays need expanding through the playlist manager; then the
     * playlist is loaded, expanded and saved by that service, onRestart reloads it and onStop
     * saves it.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the first bind or refreshList with a playlist starts track 0; onCreate clears it
     * and both users clear it after acting, so playback is not started twice.
     */
    private boolean playFirstTrack;
    /**
     * Set when the framework asks to retain state across a configuration change, and cleared in
     * onPause.
     */
    private boolean configChanging;
    /**
     * Found in onCreate; several methods call getAdapter on it without a null check, so the layout
     * must provide the recycler view.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null before the menu exists or when the action was removed;
     * refresh progress is shown by expanding its action view.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made before the options menu existed, so
     * onCreateOptionsMenu can replay it; it is also saved across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether the refresh item stays in the options menu; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; its OK button and cancel clear it, and onCreate
     * restores it after recreation.
     */
    boolean showingTrackInfo;
    /**
     * This screen's playlist. It may be a different object from the service's playlist even when
     * isSameAs holds; onServiceConnected adopts the service's instance when the two match.
     */
    private Playlist playlist;
    private CacheBinding cacheBinding;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate resolves it; the resolved label is the fallback share text when a track
     * yields no description.
     */
    int labelResId = -1;
    /**
     * Request code 1, 2 or 3 of a set-as-sound attempt that waits on a dialog, the system settings
     * screen or a permission answer; -1 when nothing is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index of that pending attempt, -1 when none; both fields are always set and cleared
     * together.
     */
    private int pendingTrackIndex = -1;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One toast reused for every message, so quick toggles of shuffle or repeat replace the text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private int accentColor = -536870913;
    private int iconTint = -536870913;
    /**
     * True only between onServiceConnected and onServiceDisconnected or onStop; onStop unbinds
     * only when it is set.
     */
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared in onStop when the player was bound; keeps
     * onStart from binding again while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Switches for context-menu entries and the share action; the entries are checked both when
     * the menus are built and again when one is chosen.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies: true shows the elapsed time, false hides it.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted here from
     * info-fetch callbacks run on the UI thread where dialogs can be shown.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, -1 when none; consumed once by
     * onServiceConnected or refreshList, whichever finds both the playlist and the service first.
     */
    private int autoPlayTrack = -1;
    /**
     * Once the player binds, the activity reconciles its playlist with the service's and may start
     * the requested auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service object comes from the binder's reference and may be null, so every step
            // below tests audioService again.
            Audio442192.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio442192.this.serviceBound = true;
            // Redraws the seek bar, times and buttons now that the service state can be read.
            Audio442192.this.refreshControls();
            // A service already paused on this playlist sends no new state broadcast, so the blink
            // is started here for a screen that returns to a paused track.
            if (Audio442192.this.audioService != null && Audio442192.this.isPlayingPlaylist()
                    && Audio442192.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio442192.this.startBlinking();
            }
            // Three cases: the service holds a non-empty playlist that is the same as this one,
            // which is adopted; it holds none or an empty one, which is replaced by this screen's;
            // or it plays a different playlist, which is left untouched.
            if (Audio442192.this.playlist != null && Audio442192.this.audioService != null) {
                Playlist servicePlaylist = Audio442192.this.audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio442192.this.playlist.isSameAs(servicePlaylist)) {
                        // Sharing the service's instance gives both sides one current index and
                        // order, so the adapter is repointed to it as well.
                        Audio442192.this.playlist = servicePlaylist;
                        Audio442192.this.audioService.startIndex = 0;
                        Audio442192.this.audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) Audio442192.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Hands over this screen's playlist with the same startIndex and auto-play
                    // settings that playTrack uses before it sends a play action.
                    Audio442192.this.audioService.setPlaylist(Audio442192.this.playlist);
                    Audio442192.this.audioService.startIndex = 0;
                    Audio442192.this.audioService.setAutoPlay(false);
                }
                // A track requested through the AutoPlayTrack extra wins over playFirstTrack. Both
                // are cleared so that a later reconnect does not start playback again. As in
                // refreshList, the track starts only when the service is stopped, or paused on
                // another playlist.
                if (Audio442192.this.autoPlayTrack >= 0) {
                    AudioService service = Audio442192.this.audioService;
                    if (service.isStopped() || service.isPaused() && !Audio442192.this.playlist.isSameAs(service.getPlaylist()))
                        Audio442192.this.playTrack(Audio442192.this.autoPlayTrack);
                    Audio442192.this.autoPlayTrack = -1;
                    Audio442192.this.playFirstTrack = false;
                } else if (Audio442192.this.playFirstTrack) {
                    Audio442192.this.playTrack(0);
                    Audio442192.this.playFirstTrack = false;
                }
            }
            // Shuffle and repeat indicators follow the stored preferences, not the service's
            // playlist.
            Audio442192.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            Audio442192.this.serviceBound = false;
        }
    };
    /**
     * Once the cache service binds, this screen's own cache file is merged after useCache selects
     * the shared one, and the rows are synced, since a sync run before this point changes nothing.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            Audio442192.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio442192.this.cacheBound = true;
            Audio442192.this.cacheService.useCache("audio_cache.dat");
            Audio442192.this.cacheService.mergeCache("Audio442192_cache.dat");
            Audio442192.this.startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheService keeps its last value; only the flag and the binding are dropped.
            Audio442192.this.cacheBound = false;
            Audio442192.this.cacheBinding = null;
        }
    };
    // Blinks the elapsed time while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // INVISIBLE rather than GONE, so the time text keeps its space and the controls
            // do not shift while it blinks.
            if (Audio442192.this.currentTimeText != null) {
                // Worked trace: blinkState starts false, so the first tick hides the time and sets
                // the flag true, and the next tick shows it again; stopBlinking forces the text
                // visible but leaves the flag as it was.
                if (Audio442192.this.blinkState) {
                    Audio442192.this.currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    Audio442192.this.currentTimeText.setVisibility(View.INVISIBLE);
                }
                Audio442192.this.blinkState = !Audio442192.this.blinkState;
            }
        }
    });
    /**
     * Reschedules itself on the seek bar every 1000 ms while the service reports playing, so the
     * chain ends by itself on pause or stop, and also when onStop has set seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio442192.this.audioService != null && Audio442192.this.seekBar != null) {
                int position = Audio442192.this.audioService.getCurrentPosition();
                // -1 means the service has no position; the seek bar clamps that progress to its
                // minimum and the time reads "0:00".
                if (position != -1) {
                    Audio442192.this.seekBar.setProgress(position);
                    Audio442192.this.setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    Audio442192.this.seekBar.setProgress(position);
                    Audio442192.this.setCurrentTimeText("0:00");
                }
                if (Audio442192.this.audioService.isPlaying()) {
                    Audio442192.this.seekBar.postDelayed(Audio442192.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share line for one track, always wrapped by the listening_to string. With title
     * "T", no album, artist "A" and year "Y" it yields "T (A, Y)", followed by " " and the URI
     * when the item has a web URI; with no title it falls back to the URI alone, and with neither
     * only the wrapper remains.
     */
    private String describeTrack(AudioItem audioitem) {
        String shareText = "";
        if (audioitem != null) {
            String title = audioitem.title;
            // The tags are used only when there is a title, so a bare URI never gets an empty "()"
            // appended.
            if (title != null && title.length() > 0) {
                String album = audioitem.album;
                String artist = audioitem.artist;
                String year = audioitem.year;
                boolean hasAlbum = false;
                if (album != null && album.length() > 0)
                    hasAlbum = true;
                boolean hasArtist = false;
                if (artist != null && artist.length() > 0)
                    hasArtist = true;
                boolean hasYear = false;
                if (year != null && year.length() > 0)
                    hasYear = true;
                // Tags join in album, artist, year order with ", " and skip absent ones; with only
                // a year, "T" becomes "T (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    String titleWithTags = title + " (";
                    if (hasAlbum) {
                        titleWithTags += album;
                        if (hasArtist)
                            titleWithTags += ", " + artist;
                        if (hasYear)
                            titleWithTags += ", " + year;
                    } else if (hasArtist) {
                        titleWithTags += artist;
                        if (hasYear)
                            titleWithTags += ", " + year;
                    } else if (hasYear)
                        titleWithTags += year;
                    title = titleWithTags + ")";
                }
                // Local and asset tracks share their title only; web tracks add the URI after a
                // single space.
                if (audioitem.hasWebUri())
                    shareText = (title.length() > 0 ? title + " " : title) + audioitem.uri;
                else
                    shareText = title;
            } else {
                String uri = audioitem.uri;
                if (uri != null && uri.length() > 0)
                    shareText = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, shareText);
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification and alarm, and map to TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM in setAsSound. The code and track index are kept in
     * pendingPermissionRequest and pendingTrackIndex while a dialog or permission request is open.
     * Every path that ends the attempt resets them to -1.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The pending fields are written before any branch so that the dialog listener and
        // onRequestPermissionsResult can read the attempt back later.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        // 0 is PackageManager.PERMISSION_GRANTED. The callers check WRITE_SETTINGS first, so
        // external storage is the second permission in the chain.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // The rationale dialog appears only when the platform says the user has refused
            // before; otherwise the request goes straight out below.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // -2 is DialogInterface.BUTTON_NEGATIVE and -1 BUTTON_POSITIVE. Only the
                        // positive button keeps the pending fields, because
                        // onRequestPermissionsResult reads the track index from them.
                        switch (which) {
                            case -2:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Audio442192.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequest);
                                return;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }

                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }

                });
                return;
            }
            // The request code is the same 1, 2 or 3, so onRequestPermissionsResult can map it
            // back to a sound type.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held: the sound is set at once and the pending state is cleared
        // below; codes other than 1, 2 or 3 do nothing.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * maxAgeMillis is the maximum age in milliseconds passed to the manager. Callers use one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager service does the load and answers with a PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED broadcast; PlaylistManagerReceiver expands the resources on the
        // second answer.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.action.LOAD", null, this, Audio442192_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442192_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the dialog 2 fields from the track and optional stream metadata. Artist, album and
     * year are always cleared here, so those sections stay hidden in onPrepareDialog.
     */
    private void showTrackInfo(AudioItem audioitem, TrackMetadata trackmetadata) {
        String shoutcastText;
        // The empty metadata is compared by reference with TrackMetadata.empty(), so the caller
        // must pass that same object to mean no metadata.
        if (trackmetadata != null && trackmetadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // With title "T" and a current song "S" the title becomes "T", two line separators,
            // then "S"; an empty song title leaves "T".
            if (trackmetadata.getSongTitle().length() > 0)
                trackInfoTitle = audioitem.title + lineSeparator + lineSeparator + trackmetadata.getSongTitle();
            else
                trackInfoTitle = audioitem.title;
            // A non-zero status reads as online; the counts fill the listener, peak, maximum and
            // bitrate lines, one per line.
            shoutcastText = getString(trackmetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(trackmetadata.currentListeners), Integer.valueOf(trackmetadata.uniqueListeners))
                    + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(trackmetadata.peakListeners))
                    + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(trackmetadata.maxListeners))
                    + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(trackmetadata.bitrate));
        } else {
            trackInfoTitle = audioitem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    /**
     * Receives fetch results, possibly from another thread, and moves the dialog work to the UI
     * thread through handler.
     */
    void postTrackInfo(final AudioItem audioitem, final TrackMetadata trackmetadata) {
        // Task and item are cleared first, so a recreation after results arrive no longer counts
        // as a pending fetch.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog so it is built anew for the next fetch, then shows
                    // dialog 2; onPrepareDialog fills it from the fields just set.
                    Audio442192.this.removeDialog(3);
                    Audio442192.this.showTrackInfo(audioitem, trackmetadata);
                    Audio442192.this.trackInfoScrollY = 0;
                    Audio442192.this.showingTrackInfo = true;
                    Audio442192.this.showDialog(2);
                    Audio442192.this.isNewHtml(audioitem.uri);
                }
            });
        }
    }

    /**
     * Sequential shows the plain icon tinted with iconTint; shuffle keeps the current drawable and
     * uses the accent color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shufflemode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shufflemode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconTint;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                // Any other mode resets to the plain icon and iconTint and returns before the
                // shared tint step below.
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both this screen's playlist and the service's, redraws the indicator,
     * stores the choice under PLAYLIST_MODE and shows the message when one is given.
     */
    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shufflemode;
            // Turning shuffle on reshuffles at once; turning it off only changes the mode field
            // here.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE) {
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
            servicePlaylist.shuffleMode = shufflemode;
            // The service's list is shuffled only when there is no local list or its order differs
            // from the local one, so a list that already matches the local order keeps it.
            if (shufflemode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shufflemode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                // Stored by enum name; getShuffleMode reads it back with valueOf, which throws
                // IllegalArgumentException for a name that no longer matches a constant.
                editor.putString("PLAYLIST_MODE", shufflemode.name());
                // commit writes synchronously, so the choice is on disk before the toast appears.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Off shows the plain repeat icon tinted with iconTint; one-track switches to the repeat-one
     * icon; both one-track and all-tracks end with the accent color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatmode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatmode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconTint;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                // Any other mode falls back to the plain icon with iconTint and returns before the
                // shared tint.
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is updated before the local playlist and the indicator. The choice is kept under
     * REPEAT_MODE, and a toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatmode, String message) {
        // The service gets the mode first, so the track that is playing follows the new mode even
        // when this screen has no playlist.
        if (audioService != null) {
            audioService.setRepeatMode(repeatmode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatmode;
        }
        updateRepeatIndicator(repeatmode);
        SharedPreferences sharedpreferences = getPrefs();
        if (sharedpreferences != null) {
            SharedPreferences.Editor editor = sharedpreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatmode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener) {
        // One click listener serves both buttons and tells them apart by the button id; the cancel
        // listener covers back and touches outside, which press neither button.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    /**
     * Exactly one of the play and pause buttons is visible. Pause shows
     * only when playing is set and the service is playing this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = false;
        if (playing && isPlayingPlaylist())
            showPause = true;
        // Buttons are looked up lazily and cached, because this can run from a broadcast before
        // onCreate has stored them.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }

    private boolean isCachedFileAvailable(String url) {
        // Checks the file the cache service maps the URL to on disk; CacheSyncTask calls this from
        // its background thread.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    private boolean isNewHtml(String url) {
        // A null URL counts as not new; any other URL is new unless it equals lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * WRITE_SETTINGS cannot be asked for with a runtime request; the user toggles it on a system
     * screen, and the pending fields carry the attempt across that trip.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                    case -1:
                        // The package URI opens this app's own write-settings page; request code
                        // 50 is matched in onActivityResult, which continues with the storage
                        // check.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }

        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }

        });
    }

    // Hands the new playlist to the service, keeping the track that is currently playing selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // Nothing is handed over while either the service or the new list is missing.
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                // Prepares the Playlist class before the comparisons below.
                Playlist.prepare();
                // Compares the service's list with the playlist field, which the receivers have
                // already set to newPlaylist. When they do not match and the service plays an
                // unrelated list, that list is left untouched.
                if (!currentPlaylist.matches(playlist)) {
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service list's index is trusted only when it still points at the item
                    // the service is playing. Otherwise the item is searched in the new list,
                    // first by identity and then by URI; for example, a service item whose URI now
                    // sits at index 2 moves the selection to 2.
                    int pos = currentPlaylist.getCurrentIndex();
                    if (pos == -1 || !AudioItem.areSame(currentPlaylist.getItem(pos), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            pos = newPlaylist.indexOf(serviceItem);
                            if (pos == -1) {
                                pos = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            pos = -1;
                        }
                    }
                    // A missing or -1 position leaves the new list's own current index as it is.
                    if (newPlaylist.isValidIndex(pos)) {
                        newPlaylist.setCurrentIndex(pos);
                    }
                }
                // The playback state is copied so rows drawn from the new list show the same state
                // as the player.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service had no playlist, in which case the new list is simply
            // installed.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then only has its text changed.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means take the primary color of the toolbar theme; if no toolbar theme resolves,
     * accentColor keeps its previous value. iconTint is derived from the accent and used for the
     * shuffle and repeat indicators. The transport buttons and time texts use the accent itself.
     */
    private void applyThemeColors(int color) {
        // When no toolbar theme resolves, color stays -1 but accentColor keeps its earlier value,
        // so the views below are tinted with that.
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        iconTint = accentColor;
        int themeRef = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        // The secondary text color is derived from the accent; without a toolbar theme iconTint
        // equals the accent.
        if (themeRef != 0)
            iconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeRef), accentColor);
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null)
            playView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null)
            pauseView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(accentColor);
        TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(accentColor);
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null)
            prevView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null)
            nextView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null)
            shuffleView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null)
            repeatView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setTextColor(accentColor);
    }

    /**
     * trackIndex is a track index and soundType a RingtoneManager type; any other type throws in
     * getSoundTypeName on the error paths. External storage must be mounted, live streams are
     * refused, and a ringtone needs telephony. SetRingtoneService does the work and reports back
     * through the RINGTONE_SET and ERROR broadcasts.
     */
    private void setAsSound(int trackIndex, int soundType) {
        // "mounted" is Environment.MEDIA_MOUNTED; read-only or removed storage ends here with a
        // toast naming the sound type.
        if (!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Each refusal below shows a long toast and returns, so nothing reaches SetRingtoneService
        // unless a valid, non-live track exists.
        if (playlist != null) {
            AudioItem audioitem = null;
            if (playlist.isValidIndex(trackIndex))
                audioitem = playlist.getItem(trackIndex);
            if (audioitem != null) {
                // Live streams have no fixed file that could become a sound.
                if (audioitem.type.isLive()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // Only the ringtone type needs a phone radio; notification and alarm sounds are
                // allowed on devices without telephony.
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                // The service receives the item, the playlist folder and the RingtoneManager type,
                // and answers with the RINGTONE_SET or ERROR broadcast.
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", audioitem);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
                return;
            }
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeText == null)
            totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null)
            totalTimeText.setText(text);
    }

    /**
     * Selects the track locally, then hands the whole playlist to the service and sends a play
     * action with the index, binding first when the service is not bound yet.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // The item is read through the adapter, so refreshList must have attached one; without it
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem;
        if (adapter != null)
            audioitem = (AudioItem) adapter.getItem(trackIndex);
        else
            audioitem = null;
        // audioService can still be set while unbound after a disconnect, which is why the bind
        // check follows below.
        if (audioitem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshControls look it up again and replace
            // the old title with the new now-playing text.
            trackTitleText = null;
            // bindService with flag 1 (BIND_AUTO_CREATE) uses the same play intent;
            // refreshControls then runs from onServiceConnected rather than here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, 1);
                return;
            }
            refreshControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeText == null)
            currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null)
            currentTimeText.setText(text);
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the RingtoneManager types used by setAsSound are accepted.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons see the new text.
        statusText = title;
        if (trackTitleText == null)
            trackTitleText = (TextView) findViewById(R.id.track_title);
        if (trackTitleText != null)
            trackTitleText.setText(title);
    }

    private void expandPlaylist() {
        // The manager expands the resource arrays named by the extras and, because
        // SAVE_AFTER_EXPANDING is set, saves the result under the playlist file; it reports back
        // with PLAYLIST_EXPANDED.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442192_PlaylistManager.class);
        // The manager receives a playlist that has only path, source, stored modes and owner class
        // set, through a static hand-off that must happen before the service starts.
        Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
        playlistexpander.path = "Audio442192/playlist_867437_245788_442192";
        playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistexpander.shuffleMode = getShuffleMode();
        playlistexpander.repeatMode = getRepeatMode();
        playlistexpander.ownerClassName = getClass().getName();
        Audio442192_PlaylistManager.setCurrentPlaylist(playlistexpander.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442192_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442192_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442192_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442192_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442192_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or marks it pending until the menu exists; the
        // PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast hides it.
        updateRefreshProgress();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches or updates the adapter, starts a cache sync, restores the saved list position, and
     * then acts on a pending auto-play request.
     */
    private void refreshList() {
        if (recyclerView == null)
            return;
        // The adapter is created once with this activity as item-click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442192));
        } else {
            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter != null)
                playlistadapter.setPlaylist(playlist);
        }
        startCacheSync();
        // listIndex is written by savePlaylistState in onPause and before a refresh, so the list
        // returns to where the user left it.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }
        if (playlist != null && audioService != null) {
            // Worked case: launched with AutoPlayTrack 4 while the service is stopped, track 4
            // plays; if the service is paused on this same playlist, nothing starts, yet the
            // request is still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else {
                if (!playFirstTrack)
                    return;
                // Same rule for the first track: it starts only when the service is stopped, or
                // paused on another playlist.
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
            }
            playFirstTrack = false;
        }
    }

    /**
     * Shuffle and repeat modes live in this named file. The list position and track use
     * getPreferences(MODE_PRIVATE), which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatmode = null;
        SharedPreferences sharedpreferences = getPrefs();
        // The default is OFF when nothing is stored. valueOf either returns a constant or throws,
        // so the fallbacks below run only when getPrefs returned null.
        if (sharedpreferences != null)
            repeatmode = Playlist.RepeatMode.valueOf(sharedpreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if (repeatmode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            if (audioService != null)
                return audioService.getRepeatMode();
            repeatmode = Playlist.RepeatMode.OFF;
        }
        return repeatmode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shufflemode = null;
        SharedPreferences sharedpreferences = getPrefs();
        // Defaults to SEQUENTIAL; as in getRepeatMode, the fallbacks below apply only when no
        // preferences object is available.
        if (sharedpreferences != null)
            shufflemode = Playlist.ShuffleMode.valueOf(sharedpreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shufflemode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private void savePlaylistState() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION (-1) comes back when no row is fully visible, for example
            // in an empty list, and is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;
            SharedPreferences sharedpreferences = getPreferences(MODE_PRIVATE);
            if (sharedpreferences != null) {
                SharedPreferences.Editor editor = sharedpreferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Player state and current track are saved by enum name and index
                        // alongside the list position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Counts as playing this playlist whenever the service's list is the same as this one,
     * whatever the playback state; this gate decides whether controls and broadcasts act on the
     * service.
     */
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Below API 23 there is no runtime check for writing system settings, so it reports true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * A device without a telephony manager is treated as having one. PHONE_TYPE_NONE means no
     * phone radio, such as on a Wi-Fi-only tablet.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        return telephonymanager == null || telephonymanager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request for onCreateOptionsMenu to replay.
     */
    private void updateRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void resetProgress() {
        // Re-found here because onStop clears the cached seek bar.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void hideRefreshProgress() {
        // The pending flag is cleared as well, so a menu built later does not start the spinner
        // again.
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        startProgressWhenActionReady = false;
    }

    private void refreshControls() {
        // Looked up on every call, since onStop nulls the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Active branch: the service plays this playlist. Otherwise every control is reset to
            // its empty state, the blink stops and the rows are redrawn.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                // Duration, position and title are read only after the service reports the track
                // prepared; before that only the progress is zeroed.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing, or the no_track text, is shown, so
                    // a message already set from a broadcast is not overwritten here.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    String timeText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        timeText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    // A duration of -1 shows "0:00".
                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // Starts the one-second updater only while playing; a paused track keeps a
                    // still position.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Each call installs a fresh listener; only changes made by the user seek, and
                // only while this screen's playlist is the one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingPlaylist())
                                audioService.seekTo(progress);
                            // The time text follows the thumb even when the seek is not sent to
                            // the service.
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }

                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        // The manager service reads the playlist from the static hand-off set just below, before
        // it handles the SAVE intent; it answers with PLAYLIST_SAVED or ERROR.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.action.SAVE", null, this, Audio442192_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442192_playlist.json");
        Audio442192_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null)
            blinker.start();
    }

    void stopBlinking() {
        // Does nothing before the time view has been looked up, so a blink started earlier keeps
        // running until a later call finds the view.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu contextmenu, int position) {
        // Each entry uses its group id for the action and its item id for the track index, which
        // onContextItemSelected reads back.
        if (playlist == null || !playlist.isValidIndex(position))
            return;
        AudioItem audioitem = playlist.getItem(position);
        if (audioitem != null) {
            contextmenu.setHeaderTitle(audioitem.title);
            // The track info entry appears only when the row has an item; the header falls back to
            // a generic title otherwise.
            contextmenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextmenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also requires a phone radio, matching the refusal in setAsSound.
        if (showRingtoneMenu && hasTelephony())
            contextmenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (showNotificationMenu)
            contextmenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (showAlarmMenu)
            contextmenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (showShareMenu)
            contextmenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442192_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50 is the write-settings request. The result code is not used: the permission is read
        // again, and when granted the storage step of the pending attempt runs next.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
            } else {
                // Still no permission after returning from settings, so the attempt is dropped.
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play, pause and stop need a service; previous and next fall back to moving the local
        // selection when the service plays another list or none.
        if (view == null)
            return;
        int viewId = view.getId();
        if (viewId == R.id.play) {
            if (audioService == null)
                return;
            // Play always installs this screen's playlist in the service and starts at its current
            // index, or 0 when there is no playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            int trackIndex;
            if (playlist != null)
                trackIndex = playlist.getCurrentIndex();
            else
                trackIndex = 0;
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            startService(intent);
            getEventName();
            getActivityTitleForAnalytics();
            return;
        }
        if (viewId == R.id.pause) {
            if (audioService == null)
                return;
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return;
        }
        if (viewId == R.id.stop) {
            if (audioService == null)
                return;
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return;
        }
        if (viewId == R.id.prev) {
            // While the service plays this list it handles previous itself and the screen follows
            // its broadcasts; otherwise only the local selection moves and the rows are redrawn.
            if (isPlayingPlaylist()) {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
                return;
            }
            if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        if (viewId == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
                return;
            }
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
        }
        // Shuffle toggles between the two modes, based on the stored mode rather than the
        // playlist's field.
        if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            return;
        }
        if (viewId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (getRepeatMode()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {
        // The item id carries the track index set in onCreateContextMenu; -1 means no track, and
        // the menu is passed on unchanged.
        int trackIndex = menuitem.getItemId();
        if (trackIndex != -1) {
            switch (menuitem.getGroupId()) {
                case 1:
                    if (showRingtoneMenu) {
                        // Sound entries first secure WRITE_SETTINGS, then external storage inside
                        // setSoundWithPermission; codes 1, 2 and 3 travel through both steps.
                        if (canWriteSettings())
                            setSoundWithPermission(1, trackIndex);
                        else
                            requestWriteSettingsPermission(1, trackIndex);
                        return true;
                    }
                    break;

                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, trackIndex);
                        else
                            requestWriteSettingsPermission(2, trackIndex);
                        return true;
                    }
                    break;

                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, trackIndex);
                        else
                            requestWriteSettingsPermission(3, trackIndex);
                        return true;
                    }
                    break;

                // Shares the described track as plain text through a chooser-less SEND intent; a
                // missing playlist or item shows an error toast instead.
                case 4:
                    if (!showShareMenu)
                        break;
                    Intent intent = null;
                    int errorResId = 0;
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            String shareText = describeTrack(audioitem);
                            if (shareText.length() == 0)
                                shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", shareText);
                        } else {
                            errorResId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorResId = R.string.error_no_playlist;
                    }
                    if (errorResId != 0)
                        Toast.makeText(this, errorResId, Toast.LENGTH_LONG).show();
                    if (intent != null)
                        startActivity(intent);
                    return true;

                // Track info: the item is stored and dialog 3 shown, whose onPrepareDialog starts
                // the matching fetch task.
                case 6:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            audioitem.type.isLive();
                            trackInfoItem = audioitem;
                            showDialog(3);
                        }
                    }
                    return true;

                // Download then play, for cacheable non-live tracks only. The play intent carries
                // the track index, playlist id, manager prefix, title and a pending intent that
                // reloads the playlist file.
                case 11:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem == null || !audioitem.isCacheable() || audioitem.type.isLive()) {
                            break;
                        }
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // intents that differ only in extras would otherwise reuse an existing
                        // PendingIntent with its old extras when flags are 0.
                        int requestCode = IdGenerator.next();
                        String title = audioitem.title;
                        Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442192_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio442192_PlaylistManager.createLoadIntent(this, "Audio442192_playlist.json");
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                        PendingIntent pendingintent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingintent != null) {
                            // The bound cache service downloads directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY set starts it and passes the play intent along.
                            if (cacheService != null) {
                                cacheService.download(audioitem.uri, false, true, pendingintent);
                            } else {
                                Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingintent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                    return true;

                // Queues a background download without autoplay; non-cacheable or live tracks fall
                // through to the common true result.
                case 12:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null && audioitem.isCacheable() && !audioitem.type.isLive()) {
                            if (cacheService != null) {
                                cacheService.queueDownload(audioitem.uri);
                            } else {
                                Intent downloadIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioitem.uri);
                                downloadIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                            return true;
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; there is no intent fallback here.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            cacheService.cancelDownload(audioitem.uri);
                            return true;
                        }
                    }
                    break;

                // Both play entries start the chosen track through playTrack.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return true;

                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                    break;

                // Restarting rewinds the service when the row is current in it, and resets the
                // stored integer the cache service keeps for the track's URI, so the row redraws
                // from the start.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean flag = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
                            audioService.startIndex = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                                cacheService.setIntValue(playlist.getUri(trackIndex), 0);
                            flag = true;
                        } else if (cacheService != null) {
                            cacheService.setIntValue(playlist.getUri(trackIndex), 0);
                            flag = true;
                        }
                        if (flag) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                // Deleting goes through the bound cache service when present, or through a DELETE
                // intent otherwise.
                case 19:
                    if (playlist != null) {
                        AudioItem audioitem = playlist.getItem(trackIndex);
                        if (audioitem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFromCache(audioitem.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioitem.uri);
                                startService(deleteIntent);
                            }
                            return true;
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(menuitem);
            }
            // Every listed group reaches here after a break, so it is reported as handled even
            // when nothing was done; only other groups go to the superclass.
            return true;
        } else {
            return super.onContextItemSelected(menuitem);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        // The superclass sets the content view through setContentView(), so the views looked up
        // below exist after this call.
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442192_activity_title);
        // The controls are inflated from their stub before any button lookup; without the stub the
        // buttons are simply not found and get no listeners.
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null) {
            viewstub.setLayoutResource(R.layout.music_controls);
            // The root of the inflated layout keeps its own id.
            viewstub.setInflatedId(View.NO_ID);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);
        // The recycler must be in the layout; it is used without a null check here and in later
        // methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (labelResId == -1)
            labelResId = ColorUtils.getLabelResId(this);
        boolean flag = false;
        // flag ends up true when the info dialog was showing or an info fetch was pending, which
        // later picks a playlist load age of 0 instead of one day.
        if (bundle != null) {
            flag = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = flag;
            // The keys must match those written in onSaveInstanceState exactly.
            lastBadHtml = bundle.getString("LastBad7Html");
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                flag = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // Restores the title text before the service connects, so the screen does not flash
            // the no_track text.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenActionReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // A recreated screen does not play the launch intent's track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrack = false;
        // When a manager operation is already running, for example one started by a previous
        // instance, no new one is started; its broadcast will deliver the playlist.
        if (!Audio442192_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio442192_track_types, R.array.Audio442192_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Expandable playlists always come from the manager, which answers through
                // PlaylistManagerReceiver.
                loadPlaylist(!showingTrackInfo && !flag ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // Fixed playlists are built directly from the four resource arrays with the stored
                // modes and shown at once, with no refresh action.
                Playlist.PlaylistExpander playlistexpander = new Playlist.PlaylistExpander(this);
                playlistexpander.path = "Audio442192/playlist_867437_245788_442192";
                playlistexpander = playlistexpander.fromResources(this, R.array.Audio442192_track_files, R.array.Audio442192_track_titles, R.array.Audio442192_track_descriptions, R.array.Audio442192_track_types);
                playlistexpander.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistexpander.shuffleMode = getShuffleMode();
                playlistexpander.repeatMode = getRepeatMode();
                playlistexpander.ownerClassName = getClass().getName();
                playlist = playlistexpander.build();
                refreshList();
            }
        } else {
            // On a fresh start the expandable flag is recomputed; after recreation it comes from
            // the bundle.
            if (bundle == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio442192_track_types, R.array.Audio442192_track_files);
            }
            if (Audio442192_PlaylistManager.isExpanding(this))
                updateRefreshProgress();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
        // -1 takes colors from the toolbar theme until onToolbarSwatchReady supplies real ones.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        showingTrackInfo = false;
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        showingTrackInfo = false;
                    }

                }).create();

            case 3:
                ProgressDialog progressdialog = new ProgressDialog(this);
                progressdialog.setMessage(getString(R.string.getting_track_info));
                progressdialog.setIndeterminate(true);
                progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        // Cancelling stops the fetch and removes the dialog, so the next request
                        // creates it anew; a late result would still be posted through
                        // postTrackInfo.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return progressdialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            // The share item is pinned to the toolbar when enabled and removed otherwise.
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null) {
                menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuitem != null) {
                    menuitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady)
                updateRefreshProgress();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The fetch is cancelled so no result is posted to a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        // Cleared so code that runs late sees no service.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        boolean flag;
        // flag true means the item was handled here; false passes it on to the superclass.
        switch (menuitem.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track only when the service plays this list and is not
                // stopped; otherwise a toast explains there is none.
                if (isPlayingPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    return true;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                flag = true;
                break;

            case R.id.refresh:
                // The list position is saved first, so refreshList scrolls back to it when the
                // expanded playlist arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                flag = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    flag = true;
                    break;
                }
                flag = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    flag = true;
                    break;
                }
                flag = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    flag = true;
                    break;
                }
                flag = false;
                break;

            case R.id.share:
                String shareText = "";
                // Prefers the service's now-playing text, skipping the no_track text, plus its web
                // URI; without a prepared track it describes this list's current item, and with
                // neither the app label is shared.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, nowPlaying);
                    AudioItem audioitem = audioService.getCurrentItem();
                    if (audioitem != null && audioitem.hasWebUri()) {
                        if (shareText.length() > 0)
                            shareText = shareText + " ";
                        shareText = shareText + audioitem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                }
                String text = shareText;
                if (shareText.length() == 0)
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                flag = true;
                break;

            case R.id.shuffle_mode_off:
                // Both shuffle items leave flag false after switching the mode, so the superclass
                // sees them too.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                flag = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                flag = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                flag = true;
                break;

            default:
                flag = false;
                break;
        }
        if (!flag) {
            if (super.onOptionsItemSelected(menuitem)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so refreshList can restore the position even if the process ends
        // in the background.
        savePlaylistState();
        configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For dialog 2, each section's heading, rule and text share one visibility, so a section
        // without text takes no space at all.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the dialog has laid out its text;
                        // before layout there is no content height to scroll within.
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            sv.post(new Runnable() {
                                @Override
                                public final void run() {
                                    sv.scrollTo(0, Audio442192.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts one fetch chosen by the track kind: stream metadata for live tracks,
            // file info for assets, stream info for everything else.
            AudioItem audioitem = trackInfoItem;
            if (audioitem != null) {
                // A live URI equal to lastBadHtml skips the network fetch and shows the dialog at
                // once with empty metadata.
                if (audioitem.type.isLive()) {
                    if (isNewHtml(audioitem.uri)) {
                        trackInfoItem = audioitem;
                        TrackDownloadListener metadataHandler = new TrackDownloadListener(this, audioitem);
                        MetadataFetchTask metadatafetchtask = new MetadataFetchTask(metadataHandler);
                        trackInfoTask = metadatafetchtask;
                        metadatafetchtask.execute(new String[]{audioitem.uri});
                        return;
                    }
                    postTrackInfo(audioitem, TrackMetadata.empty());
                    return;
                }
                trackInfoItem = audioitem;
                TrackInfoResultHandler infoHandler = new TrackInfoResultHandler(this, audioitem);
                // Assets are opened through the AssetManager, so the descriptor must be opened
                // here on the main thread before the task starts.
                if (audioitem.isAsset()) {
                    AssetInfoTask assetinfotask = new AssetInfoTask(infoHandler);
                    trackInfoTask = assetinfotask;
                    try {
                        String uri = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Worked path: folder "f" and URI "a.mp3" open "f/a.mp3"; a null or empty
                        // folder opens "a.mp3" as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetinfotask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException ioexception) {
                        // An asset that cannot be opened clears the fetch state and shows the
                        // dialog for the item without file details.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackDialogTask(this, audioitem));
                        }
                        return;
                    }
                }
                StreamInfoTask streaminfotask = new StreamInfoTask(infoHandler);
                trackInfoTask = streaminfotask;
                streaminfotask.execute(new String[]{audioitem.uri});
                return;
            }
            // With no item, for example after an item that could not be restored, an error
            // runnable is posted instead.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries from the stored modes each time the menu opens, so they match
        // toggles made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem shuffleChoice = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (shuffleChoice != null)
                    shuffleChoice.setChecked(true);
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatmode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatmode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatChoice = repeatMenu.findItem(itemId);
                if (repeatChoice != null)
                    repeatChoice.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes match setSoundWithPermission: 1 is ringtone (TYPE_RINGTONE), 2 is
     * notification (TYPE_NOTIFICATION), 3 is alarm (TYPE_ALARM). An empty result array means the
     * request was interrupted and counts as denied; 0 is PERMISSION_GRANTED. The pending state is
     * cleared whatever the answer.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0)
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Coming back to the activity reloads a playlist handled by the manager. EXPANDED is expanded
     * again, and SAVED is loaded with a maximum age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.refresh();
            PlaylistStatus playliststatus = Audio442192_PlaylistManager.getStatus(this);
            if (playliststatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playliststatus == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Records that the activity is going through a configuration change; onPause clears the
        // flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is saved only while a fetch is pending, which is how onCreate recognises one.
        if (trackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog, since trackInfoScrollY itself is updated
        // only here and in postTrackInfo.
        if (showingTrackInfo && trackInfoView != null) {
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
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both services are bound together with BIND_AUTO_CREATE; the player intent carries the
        // START action so the service is created even when nothing plays yet.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, 1);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, 1);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the fields
        // after unregistering, so a start and stop pair never registers twice.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistManagerFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
        }
        // Shows the empty or current state right away; the full state arrives from
        // onServiceConnected.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are saved on stop unless the manager is already saving or expanding
        // one.
        if (playlistIsExpandable && !Audio442192_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        // The running sync is cancelled so it does not redraw a hidden list; any earlier task it
        // replaced keeps running.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // serviceBinding is cleared only with serviceBound, so a bind still pending at stop keeps
        // onStart from binding again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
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
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View caches are dropped so the next start looks them up again, and the progress updater
        // stops at its next tick.
        trackTitleText = null;
        seekBar = null;
        hideRefreshProgress();
        // Started again in onServiceConnected when the next start finds the service paused.
        stopBlinking();
    }

    /**
     * A backgroundColor of -1 leaves the controls background unchanged. textColor goes to
     * applyThemeColors, where -1 means use the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarColor);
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
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts of SetRingtoneService.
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Handles load, not-loaded, expanded and error answers from the playlist manager;
            // saved answers need no action.
            String action = intent.getAction();
            boolean loaded = "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean serviceFollows = true;
            // Whether the service follows the new list is decided against the old playlist, before
            // it is replaced: only a bound service that has no list or plays the same list
            // follows.
            if (loaded) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceFollows = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                // The manager hands the list over through a static, and the stored repeat and
                // shuffle modes override whatever the loaded file held.
                Playlist loadedPlaylist = Audio442192_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    // The loaded list is written back through the manager at once.
                    savePlaylist();
                    // serviceFollows stays true only when audioService is non-null, so the calls
                    // below cannot meet a null service.
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // A reload while paused would otherwise show a still time, so the blink is
                    // restarted.
                    if (audioService != null && isPlayingPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // Same adoption as a load, without saving, since expandPlaylist already asked the
            // manager to save after expanding; the refresh spinner then stops.
            if ("com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    serviceFollows = false;
                }
                Playlist.RepeatMode repeatmode = getRepeatMode();
                Playlist.ShuffleMode shufflemode = getShuffleMode();
                Playlist newPlaylist = Audio442192_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceFollows) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Error answers carry a PlaylistStatus name; only an expanding error needs action,
            // which is stopping the refresh spinner.
            if (!"com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442192.PlaylistManager.broadcast.ERROR".equals(action)) {
                String s = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (s != null) {
                    PlaylistStatus playliststatus = PlaylistStatus.valueOf(s);
                    switch (playliststatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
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
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist())
                return;
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The state extra must hold a PlaybackState name; valueOf throws for a null or
                // unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        // Preparing shows the new title, the pause button and a zeroed time while
                        // the track loads.
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped player blanks the title, unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts blinking the elapsed time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows and resyncs cache states, since the current
                // row's state changes with the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                startCacheSync();
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions arrive in the same unit as the seek bar's maximum set from
                // getDuration.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text arriving while the player is
                // stopped and a real title is shown becomes "" so the stopped screen stays blank.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    text = "";
                setTrackTitle(text);
                return;
            }
            // Track changes need no work here; an error message replaces the title.
            if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {

        /**
         * Set before execute, and read from the background thread.
         */
        Audio442192 activity;

        @Override
        protected final Object doInBackground(Object[] aobj) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            // Both a playlist and a bound cache service are required; otherwise the result is
            // false.
            if (playlist != null && activity.cacheService != null) {
                boolean keepOffline = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                // With a service bound, rows are compared with the player; without one, only the
                // cached and downloaded flags are reconciled.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Rows of another playlist are compared against an empty item, so no row here
                    // counts as the one playing.
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioitem = activity.playlist.getItem(index);
                        if (audioitem != null) {
                            String url = audioitem.uri;
                            boolean isCurrentItem = audioitem.isSameAs(currentItem);
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheitem = activity.cacheService.getItem(url);
                                // A cached flag survives only when keeping offline copies is on
                                // and the file still exists; for example, with the setting off a
                                // cached row is unmarked and counted as a change.
                                if (cacheitem.cached) {
                                    if (!(keepOffline && activity.isCachedFileAvailable(url))) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheitem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (keepOffline && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                // The state read before the updates above decides the queue and
                                // stop step.
                                CacheItem.CacheState cachestate = cacheitem.state;
                                // Queued rows are queued again only while auto download is on, and
                                // only for cacheable non-live tracks.
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED) {
                                    if (audioitem.isCacheable() && !audioitem.type.isLive()) {
                                        activity.cacheService.queueDownload(audioitem.uri);
                                    }
                                } else if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    // A row marked playing or streaming that is not the player's
                                    // current item is set to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves the row
                            // as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.cacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.cacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    changed = false;
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioitem = activity.playlist.getItem(index);
                        if (audioitem != null) {
                            String url = audioitem.uri;
                            if (activity.cacheService.contains(url)) {
                                CacheItem cacheitem = activity.cacheService.getItem(url);
                                // Without a player only two fixes apply: unmark rows whose offline
                                // copy is not allowed or missing, and settle finished downloads as
                                // in the branch above.
                                if (cacheitem.cached) {
                                    if (keepOffline && activity.isCachedFileAvailable(url)) {
                                        continue;
                                    }
                                    activity.cacheService.setCached(url, false);
                                } else {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (keepOffline && activity.isCachedFileAvailable(url)) {
                                        activity.cacheService.setCached(url, true);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.NONE);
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
            // The boxed flag becomes onPostExecute's argument.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean changed = (Boolean) obj;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

    }
}
