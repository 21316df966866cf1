/*
 * Shows one fixed audio playlist in a list with a control bar (seek bar, elapsed and total time,
 * title, play/pause, previous/next, shuffle and repeat), and drives a bound playback service
 * through start intents while mirroring its state. The playlist is either built directly from
 * resource arrays or, when it can be expanded, loaded, expanded and saved by a playlist-manager
 * service that reports back through local broadcasts handled by PlaylistManagerReceiver. onStart
 * binds the player and cache services and registers three local receivers, and onStop undoes all
 * of that, so service references and cached views are only current between those two calls. Row
 * context menus lead to track info dialogs, setting a ringtone, notification or alarm sound after
 * storage and write-settings permission checks, sharing, and cache download, cancel and delete
 * actions. Shuffle and repeat modes are stored in shared preferences and pushed into both the
 * local playlist and the service's playlist.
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

public class Audio442496 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Maximum age passed to loadPlaylist: 24 × 3600 × 1000 = 86,400,000 ms, one day. onCreate
     * passes 0 instead while a track info dialog is being restored, and onRestart passes this
     * value when the manager reports a saved playlist.
     */
    private static final long PLAYLIST_CACHE_TIMEOUT = 24L*3600L*1000L;
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. A key changed on one side only means
     * the saved value is silently not restored.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private Toast toast = null;
    /**
     * Starting tint for the play, pause, previous and next buttons, the title and both time
     * labels. applyThemeColors replaces it at the end of onCreate and again when the toolbar
     * swatch arrives.
     */
    private int accentColor = -536870913;
    private int toolbarColor;
    /**
     * Tint for the shuffle and repeat indicators when their mode is off. applyThemeColors first
     * copies accentColor into it and then overrides it with the toolbar theme's secondary text
     * color when a toolbar theme is set.
     */
    private int iconColor = -536870913;
    /**
     * Set by playerConnection once the binder hands over the service, and cleared in onDestroy. It
     * can be null between those points, so callers check it or go through isPlayingCurrentPlaylist
     * first.
     */
    private AudioService audioService;
    /**
     * serviceBound becomes true on connection; serviceBinding becomes true as soon as bindService
     * is called. onStart checks both so that a connection still in progress is not requested a
     * second time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches that gate both the context menu entries offered in onCreateContextMenu and
     * the handling in onContextItemSelected; all start enabled.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    private View trackInfoView;
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread; used
     * to move track info results onto it.
     */
    private final Handler handler = new Handler();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Row index from the launching intent's AutoPlayTrack extra, or -1 for none.
     */
    private int autoPlayTrack = -1;
    private boolean refreshPending;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    private CacheBinding cacheStatusListener;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each run flips the elapsed-time label between visible and invisible, which makes it blink
     * while playback is paused. It is started on a Paused state and stopped through stopBlinking,
     * which also leaves the label visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });
    /**
     * pendingTrackIndex and pendingRequestCode carry a context-menu request (codes 1 ringtone, 2
     * notification, 3 alarm) across the permission dialogs and system settings screen; -1 in
     * either means nothing is pending.
     */
    private int pendingTrackIndex = -1;
    /**
     * -1 until onCreate asks ColorUtils; used as the fallback share text when no track text can be
     * built.
     */
    int labelResId = -1;
    /**
     * The text last shown as the track title. It is saved across recreation and compared against
     * the no_track placeholder to decide whether a real title is showing.
     */
    private String statusText;
    private int pendingRequestCode = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private boolean retainingConfig;
    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null before the menu is created or when the
     * menu dropped that entry.
     */
    private MenuItem refreshItem;
    /**
     * Set when a refresh spinner is requested before refreshItem exists; onCreateOptionsMenu then
     * starts the spinner once the item is available. It is also saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh entry; onCreate sets it for playlists the manager
     * can expand.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Content of the track info dialog, filled before showDialog(2) and read in onPrepareDialog.
     * It is saved in onSaveInstanceState so a recreated dialog shows the same text and scroll
     * position.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched for the progress dialog; onPrepareDialog reads it to choose
     * and start the fetch, and it is saved across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running fetch; cancelled from the progress dialog's cancel listener and from onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * Compared with a live item's uri in isDifferentFromLastBad; a live item whose uri equals it
     * gets empty metadata instead of a new fetch. volatile makes a write from another thread
     * visible to the main thread.
     */
    volatile String lastBadHtml;
    /**
     * The activity's own playlist. Load and expand broadcasts replace it, and onServiceConnected
     * swaps in the service's instance when both describe the same list.
     */
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    /**
     * Updates the seek bar and elapsed time from the service, then re-posts itself one second
     * later while the service reports playing. A paused or stopped service ends the chain, and so
     * does a null seekBar, which onStop sets.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                // A position of -1 is shown as 0:00 rather than passed to the time formatter.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    // Posting through the seek bar uses the view's own message queue;
                    // refreshPlaybackUi starts the chain again whenever it finds the service
                    // playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };
    /**
     * Connection to the playback service. On connect it installs or adopts a playlist, applies any
     * pending auto-play, and refreshes the controls and mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // serviceReference.get() can yield null, so every later use below is guarded by an
            // audioService null check.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // With no playlist yet, for example while the manager is still loading it, nothing is
            // installed here; PlaylistManagerReceiver hands the list over when it arrives.
            if (playlist != null && audioService != null) {
                Playlist oldPlaylist = audioService.getPlaylist();
                // If the service holds no playlist, this activity's playlist is installed without
                // starting playback, because setAutoPlay(false) is used.
                if (oldPlaylist == null || oldPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(oldPlaylist)) {
                    playlist = oldPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);

                    // recyclerView is assigned in onCreate, which runs before onStart binds the
                    // service, so it is set by the time this callback runs.
                    PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pla != null) {
                        pla.setPlaylist(oldPlaylist);
                    }
                }
                // autoPlayTrack is used once and then reset to -1, so a later reconnection does
                // not restart the same track. A non-negative autoPlayTrack takes precedence over
                // refreshPending. As in refreshPlaylistView, it starts only when the service is
                // stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
            // Indicators are redrawn from the stored modes, which do not depend on the service's
            // list.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service. Once bound, it selects the cache data files and starts a
     * sync of the rows' cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            // useCache receives the shared file name before mergeCache receives this screen's
            // file, and the sync is started only afterwards, so it reads whatever both calls
            // loaded.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442496_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping the listener on disconnect keeps a stale binding from being used.
            cacheStatusListener = null;
        }
    };

    /**
     * Entry for setting a sound once write-settings is allowed. The request code doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound type was asked
     * for. Without WRITE_EXTERNAL_STORAGE it asks for it and returns, leaving the pending fields
     * for the result callback; with it granted it calls setRingtone at once.
     */
    private void prepareSetSound(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the request is shown only after the user
            // confirms an explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK requests the permission using the stored pending code;
                                // Cancel, any other button and the cancel listener below all clear
                                // the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio442496.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // No rationale needed: request directly; the answer arrives in
            // onRequestPermissionsResult with this same request code.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Example: code 2 and position 5 with permission granted call setRingtone(5,
        // TYPE_NOTIFICATION). Codes other than 1 to 3 do nothing.
        switch (requestCode) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        // Reached only after a direct call, so the pending request has been served and is cleared.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Builds share text such as "Title (Artist, Album, Year)", leaving out empty parts and the
     * parentheses when all three are empty, then wraps it in the listening_to string. Example:
     * title "Song", no artist, album "Live", year "1999" gives "Song (Live, 1999)". With no title
     * the uri alone is used; a null item or one with neither title nor uri passes an empty string
     * to listening_to.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlayingText = "";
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
                    nowPlayingText = title + " (";
                    if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasAlbum) {
                            nowPlayingText += ("," + " " + album);
                        }
                        if (hasYear) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasYear) {
                            nowPlayingText += (", " + year);
                        }
                    } else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                // For web items the uri follows the title text after one space.
                if (item.hasWebUri()) {
                    if (nowPlayingText.length() > 0)
                        nowPlayingText += " ";
                    nowPlayingText += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * True only for a non-null value that differs from lastBadHtml; null gives false.
     * onPrepareDialog uses it to decide whether a live stream's metadata is fetched.
     */
    private boolean isDifferentFromLastBad(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Requires a bound cache service and a non-empty name, then checks that the file exists at the
     * path the cache service gives for that name. CacheSyncTask calls it from its background
     * thread.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Asks the playlist-manager service to load the saved JSON playlist no older than the given
     * age. The outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second makes the receiver expand the playlist instead.
     */
    private void loadPlaylist(long cacheTimeoutMillis) {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.action.LOAD",
                null, this, Audio442496_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442496_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
                cacheTimeoutMillis);
        startService(intent);
    }

    /**
     * Used on Android M and later when the app may not yet modify system settings. OK opens the
     * system screen for this package with request code 50, and onActivityResult resumes the stored
     * request once the grant is present; Cancel or dismissal clears it.
     */
    private void requestWriteSettings(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                startActivityForResult(intent, 50);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is created lazily and reused, its text replaced on each call; a null or empty
     * message shows nothing.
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
     * SHUFFLE only retints the current drawable with the accent color; SEQUENTIAL and any other
     * value reset the drawable and use the inactive iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            switch (mode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pause is shown only when the caller reports playing and the service plays this activity's
     * playlist; otherwise play is shown. Example: the service playing another screen's list leaves
     * the play button visible here. Buttons are looked up once and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean localIsPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (localIsPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (localIsPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the track info dialog for a live item. The work is posted to the handler so the dialog
     * is handled on the main thread; it clears the fetch state, removes the progress dialog (3),
     * fills the fields and shows dialog 2.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio442496.this.removeDialog(3);
                    String shoutcast = "";
                    // Null metadata or the shared empty instance, compared by reference, gives a
                    // dialog with only the item's title and description and no stream block.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String newline = System.getProperty("line.separator");
                        // A known song title goes under the item title after two line separators;
                        // otherwise the item title stands alone.
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title +
                                    newline + newline + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status reads as online. Listener counts, peak, maximum
                        // and bitrate follow, each on its own line.
                        shoutcast += getString(metadata.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + newline + getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + newline + getString(
                                R.string.metadata_max_listeners, metadata.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are not filled from stream metadata, so
                    // onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS are tinted with the
     * accent color, while OFF and any other value use the repeat icon with the inactive iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    view.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling where it
     * turns on, then redraws the indicator, stores the mode name under PLAYLIST_MODE and shows the
     * reason as a toast if given.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String reason) {
        Playlist oldPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            oldPlaylist = audioService.getPlaylist();
        }
        if (oldPlaylist != null) {
            oldPlaylist.shuffleMode = mode;
            // The service's list is not reshuffled when hasSameOrder reports that it already
            // matches the local order, so the two lists do not end up in different orders.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !oldPlaylist.hasSameOrder(playlist))) {
                oldPlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the next getShuffleMode reads the new value.
                editor.commit();
            }
        }
        if (reason != null && reason.length() > 0) {
            showToast(reason);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, stores the
     * name under REPEAT_MODE and shows the reason as a toast if given.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String reason) {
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
        if (reason != null && reason.length() > 0) {
            showToast(reason);
        }
    }

    /**
     * An override of -1 means derive the accent from the toolbar theme's text color; with no
     * toolbar theme the accent is left as it was. Any other value becomes the accent directly. The
     * player controls and time labels take the accent, and the shuffle and repeat indicators take
     * iconColor.
     */
    private void applyThemeColors(int colorOverride) {
        if (colorOverride == -1) {
            int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                colorOverride = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                accentColor = colorOverride;
            }
        } else {
            this.accentColor = colorOverride;
        }
        this.iconColor = this.accentColor;
        int slug = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (slug != 0) {
            // The secondary text color of the themed toolbar context, with the accent passed as
            // the fallback argument.
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, slug), this.accentColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView stopView = (ImageView) findViewById(R.id.pause);
        if (stopView != null) {
            stopView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.accentColor);
        }
        TextView currentView = (TextView) findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(this.accentColor);
        }
        ImageView prevView = (ImageView) findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextView = (ImageView) findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalView = (TextView) findViewById(R.id.time_total);
        if (totalView != null) {
            totalView.setTextColor(this.accentColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442496_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // Lowercasing gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Makes the row current in the local playlist, then, only when the adapter has an item there
     * and the service is bound, hands the playlist to the service and sends its play action with
     * the row index. Without an item or a service, only the local current index changes.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter pla = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = pla != null ? (AudioItem) pla.getItem(position) : null;
        if (audioItem == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
        startService(intent);
        // Clearing the cached title view makes refreshPlaybackUi treat the title as unset and take
        // the service's now-playing text for the new track.
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            // Binding through the play intent lets onServiceConnected refresh the controls once
            // the service is available.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Stores the first fully visible row (0 when none is) as listIndex, plus the player state and
     * current track, in this activity's private preferences; refreshPlaylistView scrolls back to
     * listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Maps the three RingtoneManager types to display names for error messages; any other type
     * throws IllegalArgumentException. The callers here pass only those three.
     */
    private String getRingtoneTypeName(int typeId) {
        int textRes;
        switch (typeId) {
            case RingtoneManager.TYPE_ALARM:
                textRes = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                textRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                textRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + typeId);
        }
        return getString(textRes);
    }

    private boolean isPlayingCurrentPlaylist() {
        // True only when a service is bound, a playlist exists, and the service's playlist
        // isSameAs this one; many controls act on the service only in that case.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used by requestWriteSettings. When the grant is now present and both
        // pending values are set, prepareSetSound runs again and may still stop to ask for storage
        // permission.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingRequestCode == -1 || pendingTrackIndex == -1)) {
                    prepareSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before API 23 (M) no separate grant is needed to write system settings.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index with an item,
     * not a live stream, and for ringtones a phone-capable device. Each failure shows its own long
     * toast. When all pass, SetRingtoneService is started with the item, the playlist folder and
     * the sound type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private boolean isPhoneAvailable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports no
        // phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The menu item id carries the row position and the group id carries the action, as set up in
     * onCreateContextMenu. An id of -1 goes to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids 1, 2, 3, 4 and 6 are the entries added in onCreateContextMenu; 11 to 19 drive
        // cache and playback actions on the row.
        int groupId = item.getGroupId();
        // The info entry stores the item and shows progress dialog 3, whose onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.type.isLive();
                    this.pendingItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            case 1:
                // Groups 1 to 3 go straight to prepareSetSound when settings may be written,
                // otherwise through requestWriteSettings first; the group id is reused as the
                // request code throughout.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        prepareSetSound(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                return true;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        prepareSetSound(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                return true;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        prepareSetSound(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                return true;
            case 4:
                // Shares the row's text through ACTION_SEND as text/plain, falling back to the app
                // label when the text is empty.
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        ColorUtils.getLabel(this, labelResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                return true;
            // Download-and-play: a PendingIntent for the player's PLAY action carries the row
            // index, player type 0, playlist id, manager prefix and title, plus a nested
            // PendingIntent that reloads the playlist from JSON. It goes to the cache service,
            // directly when bound or inside a DOWNLOAD start intent otherwise. Live and
            // uncacheable items are ignored.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        // PendingIntent matching ignores extras, so fresh request codes from
                        // IdGenerator keep PendingIntents for different rows from resolving to the
                        // same one.
                        int requestCode = IdGenerator.next();
                        Playlist cp = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                        if (cp != null) {
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                                    cp.id);
                        }
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio442496_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        }
                        Intent managerIntent = Audio442496_PlaylistManager.createLoadIntent(
                                this, "Audio442496_playlist.json");
                        playIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), managerIntent, 0));
                        PendingIntent contentIntent = PendingIntent.getService(this,
                                requestCode, playIntent, 0);
                        if (contentIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri,
                                        false, true, contentIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                        audioItem.uri);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                                        contentIntent);
                                startService(intent);
                            }
                            // A successful hand-off breaks out of the switch to the common return
                            // true after it.
                            break;
                        }
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                return true;
            // Queue a download without auto-play, directly on the bound cache service or through a
            // DOWNLOAD start intent with AUTOPLAY false.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            case 13:
                // Cancelling needs a bound cache service; otherwise nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause and stop (16, 17) act only when the service plays this playlist and the row is
            // its current track.
            case 16:
                if (audioService != null && playlist != null && playlist.isSameAs(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                return true;
            case 17:
                if (audioService != null && playlist != null && playlist.isSameAs(
                        audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                    return true;
                }
                return true;
            // Rewind: for the current track of this playlist, the service seeks to 0 and the cache
            // service's stored int for the uri is zeroed; for other rows only that stored int is
            // zeroed. The rows are then redrawn.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setIntValue(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setIntValue(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                return true;
            // Deletes the row's cached file, directly when bound or through a DELETE start intent
            // otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFromCache(audioItem.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Wires the control bar and list, restores saved state, reads the auto-play request, then
     * chooses the playlist source: wait for a manager already loading or expanding, ask the
     * manager to load the saved JSON, or build the list from resource arrays and show it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442496_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated layout keeps the id its root already has.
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
        // The layout must contain this RecyclerView; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }
        // true while a track info dialog is shown or being prepared
        boolean trackInfoPending;
        // Restores the track info dialog content and flags; a saved pendingItem also counts as
        // track info pending, since its fetch was under way.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The saved title is shown before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            trackInfoPending = false;
        }
        // AutoPlayTrack defaults to -1, which means no auto-play. It is consumed by
        // onServiceConnected or refreshPlaylistView. A recreated screen does not read it again, so
        // it is not replayed.
        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated screen does not auto-play again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        refreshPending = false;
        // When the manager is already busy, no new request is sent and the result arrives through
        // PlaylistManagerReceiver. On a fresh start the expandable flags are computed here; after
        // recreation the saved ones stand. The spinner runs only for an expansion.
        if (Audio442496_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio442496_track_types, R.array.Audio442496_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio442496_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio442496_track_types, R.array.Audio442496_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh start with no dialog asks for a playlist at most one day old; a
                // recreation with track info showing or pending passes 0.
                long cacheTimeout = (!showingTrackInfo && !trackInfoPending) ? PLAYLIST_CACHE_TIMEOUT : 0;
                loadPlaylist(cacheTimeout);
            } else {
                // A list that cannot be expanded is built straight from the track resource arrays,
                // with the stored modes and this class as owner, and shown without the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442496/playlist_867437_245788_442496";
                Playlist.PlaylistExpander arrays = expander.fromResources(this,
                        R.array.Audio442496_track_files, R.array.Audio442496_track_titles,
                        R.array.Audio442496_track_descriptions, R.array.Audio442496_track_types);
                arrays.source = Playlist.PlaylistSource.AUTOMATIC;
                arrays.shuffleMode = getShuffleMode();
                arrays.repeatMode = getRepeatMode();
                arrays.ownerClassName = getClass().getName();
                playlist = arrays.build();
                refreshPlaylistView();
            }
        }
        // Volume keys on this screen adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive colors from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track info alert; its inflated view is kept in trackInfoView so
     * onPrepareDialog can fill it, and OK or cancel clear showingTrackInfo. Dialog 3 is an
     * indeterminate progress dialog whose cancel aborts the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflator = LayoutInflater.from(this);
                trackInfoView = inflator.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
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
                        })
                        .create();
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling while no fetch is running leaves the state and dialog as they
                        // are.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return pd;
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onDestroy() {
        // Cancels any running fetch before the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and current track each time the screen leaves the foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * For dialog 2, each section (title, artist, album, year, stream, description) is filled from
     * its field; a section with text shows its heading, line and text, an empty one hides all
     * three. The title falls back to track_has_no_title. For dialog 3 it chooses and starts the
     * fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Scrolling is posted so it runs after the new description has been
                            // laid out, restoring the position saved in onSaveInstanceState.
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
                        return;
                    }
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                return;
            // Live items get a MetadataFetchTask unless their uri equals lastBadHtml, which shows
            // empty metadata; assets get an AssetInfoTask on an opened file descriptor; other
            // items get a StreamInfoTask on their uri. A null item posts a TrackInfoErrorTask.
            case 3:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isDifferentFromLastBad(item.uri)) {
                            this.pendingItem = item;
                            MetadataFetchTask metadataFetchTask = new MetadataFetchTask(
                                    new DownloadCallbackAdapter(this, item));
                            this.infoTask = metadataFetchTask;
                            metadataFetchTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoCallback callback = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(TrackInfo tags) {
                            // When no tags could be read, artist, album and year are left empty.
                            // Title and description always come from the item.
                            TrackInfo info = tags != null ? tags : new TrackInfo();
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = item.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        infoTask = assetInfoTask;
                        try {
                            String path = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null
                            // or empty folder gives "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        } catch (IOException exc) {
                            exc.printStackTrace();
                            this.infoTask = null;
                            this.pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackMetadata.empty());
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                    infoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{item.uri});
                    return;
                } else if (handler != null) {
                    handler.post(new TrackInfoErrorTask(this));
                }
                return;
            default:
                return;
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
        if (miShuffle != null) {
            SubMenu shuffleMenu = miShuffle.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem miShuffleSubMenuItem = shuffleMenu.findItem(
                        getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (miShuffleSubMenuItem != null) {
                    miShuffleSubMenuItem.setChecked(true);
                }
            }
        }
        MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
        if (miRepeat != null) {
            SubMenu repeatMenu = miRepeat.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem miRepeatSubMenuItem = repeatMenu.findItem(menuItemId);
                if (miRepeatSubMenuItem != null) {
                    miRepeatSubMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from prepareSetSound. Only a first result of PERMISSION_GRANTED proceeds;
     * an interrupted request delivers empty arrays and does nothing. The pending request is
     * cleared for every code, including those passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies only to expandable playlists: status EXPANDED starts a new expansion and SAVED
     * reloads with the one-day limit; other statuses leave the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442496_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_CACHE_TIMEOUT);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            this.playTrack(position);

            String eventName = getEventName();
            String activityTitle = this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry uses the row position as its item id and the action as its group id, which
     * onContextItemSelected reads back. An invalid position adds nothing, and the ringtone entry
     * appears only on a device with a phone.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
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
        // Records that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise no key
        // is written and onCreate restores 0.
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player, with its START action and player type 0, and the cache service unless a
     * binding exists or is in progress, then registers the three receivers with the
     * LocalBroadcastManager, so only broadcasts sent inside this process arrive. refreshPlaybackUi
     * shows the stopped state until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!(serviceBound || serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services, unregisters all receivers and drops cached views. onStart
     * redoes all of this.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio442496_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            // An explicit unbind does not deliver onServiceDisconnected, so both flags are reset
            // here.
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
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshSpinner();
        // The blink starts again from onServiceConnected after the next onStart binds.
        stopBlinking();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The share entry is removed when disabled and otherwise pinned to the toolbar with its icon;
     * the refresh entry is kept only when needRefreshAction is set. A spinner requested before the
     * menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (!shareMenuEnabled) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService
                            .getClass()));
                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // isPlayingCurrentPlaylist has already ensured audioService is not null.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                } else {
                    handled = false;
                    break;
                }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // Saves scroll position and track first, then asks the manager to expand the
                // playlist again.
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String analyticsActivityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;

            // Prefers the service's now-playing text while a track is prepared, skipping the
            // no_track placeholder, and appends the uri of a web item; otherwise uses the local
            // current item; if the text is still empty, uses the app label.
            case R.id.share:
                String text = "";
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying
                            .equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri()) {
                        if (text.length() > 0)
                            text += " ";
                        text += audioItem.uri;
                    }
                } else if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    text = buildNowPlayingText(audioItem);
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, ColorUtils.getLabel(this,
                            labelResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                // handled stays false for the shuffle entries, so super.onOptionsItemSelected is
                // still asked.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            default:
                handled = false;
                break;
        }
        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // -1 means no background color; the text color goes to applyThemeColors, where -1 means
        // derive it from the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Play hands this playlist to the service and starts it at the local current index (0 without
     * a playlist). Previous and next go through the service only when it plays this list;
     * otherwise they move the local cursor and redraw the rows. Shuffle toggles, and repeat cycles
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int resId = view.getId();
            Intent intent;
            String getEventName;
            String activityTitleForAnalytics;
            if (resId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName = getEventName();
                    activityTitleForAnalytics = getActivityTitleForAnalytics();
                }
            } else if (resId == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (resId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (resId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (resId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * statusText is kept even when no title view is found, so the text survives recreation.
     */
    private void setTrackTitle(String newTitle) {
        this.statusText = newTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(newTitle);
        }
    }

    private void stopBlinking() {
        // Does nothing until the elapsed-time label has been looked up.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Looks the seek bar up again each call, since onStop clears it. When the service plays this
     * playlist, the bar gets the duration as its max, the current position, the times, the title
     * when none is set, and a seek listener, and the progress chain starts if playing. Otherwise
     * the bar is disabled and zeroed, the title shows no_track, blinking stops and the rows are
     * redrawn.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's text replaces the title only when no title view is cached, no
                    // text was set, or the placeholder is showing, so a title from a broadcast or
                    // an error message stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String time;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, so setProgress calls from the updater do not loop
                        // back into seekTo; the seek itself happens only while this playlist is
                        // playing.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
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

    /**
     * Reads the stored name with SEQUENTIAL as default; the fallbacks run only when no preferences
     * object is returned. valueOf accepts only a ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(
                prefs.getString("PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the default name.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null ? Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getRepeatMode();
                } else {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return mode;
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // Each call creates a new task and overwrites cacheTask, which onStop cancels.
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener,
     * otherwise points it at the current playlist; restarts the cache sync; restores the saved
     * scroll row; then applies the same auto-play rule as onServiceConnected, which needs both a
     * playlist and a service.
     */
    void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                        R.layout.audio_list_row_audio442496));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            startCacheSync();
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                int topItem = preferences.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(topItem);
                }
            }
            if (!(playlist == null || audioService == null)) {
                if (autoPlayTrack >= 0) {
                    boolean playingCurrentPlaylist;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        playingCurrentPlaylist = true;
                    } else {
                        playingCurrentPlaylist = false;
                    }
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (!refreshPending) {
                    return;
                } else {
                    boolean playingCurrentPlaylist;
                    if (playlist.isSameAs(audioService.getPlaylist())) {
                        playingCurrentPlaylist = true;
                    } else {
                        playingCurrentPlaylist = false;
                    }
                    if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                        playTrack(0);
                    }
                }
                refreshPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // Shuffle and repeat live in this named file; getPreferences holds the list position and
        // player state instead.
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    /**
     * With the menu ready, the refresh item's action view is expanded now; otherwise
     * startProgressWhenReady defers it to onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean waitForMenu;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            waitForMenu = false;
        } else {
            waitForMenu = true;
        }
        startProgressWhenReady = waitForMenu;
    }

    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent is
     * sent, so it is in place when the manager handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.action.SAVE",
                null, this, Audio442496_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442496_playlist.json");
        Audio442496_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the manager a playlist built from an expander that carries only path, source, stored
     * modes and owner, plus the resource array ids to expand from, and asks for a save afterwards.
     * The result arrives as PLAYLIST_EXPANDED or an ERROR broadcast, which stops the spinner
     * started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio442496_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442496/playlist_867437_245788_442496";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio442496_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442496_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442496_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442496_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442496_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442496_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    // Hands the new playlist to the service, keeping the current track when the service plays the same list.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // If the service's list matches the current local one, its index is not
                // recomputed. Otherwise the new list is handed over only when the service's list
                // isSameAs it; if not, the method returns without touching the service.
                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = audioServicePlaylist.getCurrentIndex();
                    // The service's current item is looked up in the new list, first as an item
                    // and then by uri. Example: a track at index 3 that sits at index 5 in the new
                    // list makes 5 current; an index of -1 or an out-of-range index is not
                    // applied.
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(audioServicePlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // The new list takes the service's playback state before it replaces the service's
                // list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Reacts only while the service plays this playlist: state changes update buttons, blinking
     * and title and then redraw the rows and resync the cache; position broadcasts move the seek
     * bar; text broadcasts set the title; error broadcasts show the message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            int position;
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                int playerTypeOrdinal = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf rejects anything
                // else.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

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

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop, a real title is blanked, while the no_track placeholder is left
                        // in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();

            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder; with the service stopped while a real title is
                // showing, the title is blanked instead of taking the new text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState()
                        == AudioService.PlaybackState.Stopped && statusText != null && !statusText
                        .equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action) &&
                    "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * LOADED and EXPANDED take the manager's playlist, apply the stored modes, sync it with the
     * service and refresh the list and indicators; LOADED also saves it back and refreshes the
     * controls. NOT_LOADED starts an expansion, and an ERROR with status ERROR_EXPANDING stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            boolean equivalentAndPlaying;
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the local playlist is replaced: true when a service is bound and
                // its playlist is either absent or the same as the old local list. Example: a
                // service holding no playlist yields true, so the new list is also handed over
                // below.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    equivalentAndPlaying = false;
                } else {
                    equivalentAndPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio442496_PlaylistManager.getCurrentPlaylist();
                // When the manager has no playlist, the screen keeps its current one.
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    savePlaylist();

                    if (equivalentAndPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {

                expandPlaylist();

            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist))) {
                    equivalentAndPlaying = false;
                } else {
                    equivalentAndPlaying = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio442496_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (equivalentAndPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops once the expansion has been reported, whether or not a
                // playlist came with it.
                stopRefreshSpinner();
            } else if (!"com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.jalvomex.nadadering.mobilelegends.Audio442496.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString = intent.getStringExtra(
                        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The STATUS extra must name a PlaylistStatus constant for valueOf.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            return;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            return;
                    }
                }
            }
        }
    }

    // Brings the cache item states in line with the playlist and the player.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Must be set before execute, as startCacheSync does.
         */
        Audio442496 activity;

        /**
         * Returns whether any cache entry changed, so onPostExecute redraws only then. With a
         * bound player it also marks the playing row and stops other rows marked as playing;
         * without one it only reconciles the cached flags with the files on disk. Both loops stop
         * early when the task is cancelled.
         */
        @Override
        protected Boolean doInBackground(Void... tasks) {
            boolean removedItems = false;
            boolean playlistInCache = activity.playlist != null && activity.audioCacheService != null;
            if (playlistInCache) {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isSameAsCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, rows are compared against an empty
                    // placeholder item instead of the service's track.
                    AudioItem currentItem = isSameAsCurrentPlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();

                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean playing = item.isSameAs(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // Example: an entry flagged cached whose file is gone, or with
                                // caching disabled, loses the flag; a DOWNLOADED entry not yet
                                // flagged gets the flag if its file exists, otherwise it is reset
                                // to NONE.
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        removedItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    removedItems = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // With auto-download on, QUEUED entries for cacheable, non-live
                                // items are queued again; otherwise a row marked PLAYING or
                                // STREAMING that is not the current track of this list becomes
                                // STOPPED.
                                if (autoDownload &&
                                        cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!isSameAsCurrentPlaylist || !playing)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    removedItems = true;
                                }
                            }

                            // The current track is marked STREAMING or PLAYING while the service
                            // plays it and PAUSED while paused; other player states leave its mark
                            // unchanged.
                            if (isSameAsCurrentPlaylist && playing) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    removedItems = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.PAUSED);
                                    removedItems = true;
                                }
                            }
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        removedItems = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.isCachedFileAvailable(uri)) {
                                        activity.audioCacheService.setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    removedItems = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return new Boolean(removedItems);
        }

        @Override
        protected void onPostExecute(Boolean playlistCacheItemsRemoved) {
            // Rows are redrawn only when something changed and the list view still exists.
            if (!isCancelled() && playlistCacheItemsRemoved && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
