/*
 * Shows a list of audio tracks with player controls, and drives a bound AudioService for playback
 * and a bound AudioCacheService for downloaded copies. onStart binds both services and registers
 * three local broadcast receivers. The service callbacks, the player's broadcasts and the
 * playlist-manager broadcasts then update the shared playlist field, the seek bar, the title text
 * and the play/pause buttons. The playlist is built directly from resource arrays, or, when it is
 * expandable, it is loaded or expanded by Audio442483_PlaylistManager and picked up from the
 * PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast. onStop undoes what onStart set up: it unbinds,
 * unregisters, cancels the cache sync task and saves an expandable playlist.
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
 * Activity that is its own listener for the control buttons and, through PlaylistAdapter's two
 * listener interfaces, for row clicks and row context menus. Most behaviour depends on three
 * shared fields: playlist (this screen's list), audioService and audioCacheService. Each of them
 * can be null at almost any point, so nearly every method checks them first.
 */
public class Audio442483
extends AndromoActivity
implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    /**
     * Besides laying out rows, refreshList uses it to scroll back to the saved row,
     * savePlaylistState reads the first fully visible row from it, and the go-to-current-track
     * menu item scrolls it.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not looked up yet; onCreate fills it from ColorUtils.getLabelResId. The share paths
     * use it for the fallback text when no track text can be built.
     */
    int appNameId = -1;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. refreshControls
     * replaces it with the service's text only while it is null or equals no_track. It is saved
     * and restored across recreation.
     */
    private String statusText;
    private int toolbarColor;
    /**
     * Defaults used until applyThemeColors runs. The accent colours the play, pause, previous and
     * next buttons and the time and title text; the tint colours the shuffle and repeat indicators
     * when they are off.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    /**
     * serviceBinding is set as soon as a bind to the player is requested, and serviceBound once
     * the connection callback runs. onStart binds only when both are false, so a bind that is
     * already in flight is not repeated.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Taken from the binder in playerConnection and set to null in onDestroy. onStop unbinds but
     * leaves this field as it is, so every use checks it for null rather than relying on
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean cacheBound = false;
    /**
     * autoPlayTrack comes from the launch intent's AutoPlayTrack extra, where -1 means none.
     * refreshList and onServiceConnected each consume these flags once they have both a playlist
     * and a service, and they reset them so autoplay happens at most once.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    private Playlist playlist;
    /**
     * True when Playlist.isExpandable says the resource arrays need expanding. The list then comes
     * from the playlist manager, is reloaded or re-expanded in onRestart, and is saved in onStop.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheTask;
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * A single Toast instance that showToast reuses, replacing its text before each show.
     */
    private Toast toast = null;
    private LocalBroadcastManager localBroadcastManager;
    private CacheBinding pendingTask;
    /**
     * Switches for the context-menu entries and the share options item. onCreateContextMenu checks
     * them when adding entries, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Carry a ringtone request across permission dialogs, the system settings screen and the
     * permission callback. The code is 1 for ringtone, 2 for notification and 3 for alarm, and the
     * track is the row position. -1 means nothing is pending. Both are reset when the request
     * finishes or the user declines.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestTrack = -1;
    /**
     * The options-menu refresh entry, kept only while needRefresh is set. Expanding or collapsing
     * its action view shows or hides the refresh progress.
     */
    private MenuItem refreshItem;
    /**
     * Set when an expansion starts before the options menu exists, so onCreateOptionsMenu can show
     * the progress later. Saved across recreation.
     */
    private boolean progressWanted;
    private boolean needRefresh;
    /**
     * These views are looked up lazily and cached. onStop clears titleView and seekBar, so the
     * next refresh finds them again in the current layout.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    // toggles the current time display while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (textBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after each tick so runs alternate between hidden and visible. Starting
                // from false, the first tick hides the time; resetBlink makes it visible again
                // when blinking stops.
                textBlinkOn = !textBlinkOn;
            }
        }
    });
    private boolean textBlinkOn = false;
    /**
     * Created while the activity is being built, so it is bound to the main thread. Runnables
     * posted from fetch callbacks therefore touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Set when the activity hands over a non-configuration instance, which happens during a
     * configuration change, and cleared again in onPause.
     */
    private boolean retainedForConfig;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private static boolean firstRun = true;
    /**
     * Once the cache service connects, it is pointed at the shared audio_cache.dat, this screen's
     * own cache file is merged into it, and a sync starts so the rows show current cache states.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442483_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The reference in audioCacheService is kept here; the methods that use it check only
            // for null, not cacheBound.
            cacheBound = false;
            pendingTask = null;
        }
    };
    /**
     * Once the player connects, this refreshes the controls, resumes the paused blink, reconciles
     * the two playlists, runs any pending autoplay and redraws the shuffle and repeat indicators,
     * in that order.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Runs before the playlists are reconciled, so the controls at first reflect whatever
            // list the service already holds.
            refreshControls();
            if (audioService != null
                    && isPlayingCurrent()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused
                        && blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null
                    && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service has no list, it adopts this screen's list. If it holds an equal
                // list, this screen switches to the service's instance so both share one current
                // index and player state. If it holds a different list, the service keeps it
                // untouched.
                if (servicePlaylist == null
                        || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        // The adapter must show the service's instance too; otherwise the rows
                        // would keep drawing the replaced list's index and state.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track from the launch intent wins over the generic pending flag.
                // Both are reset, so autoplay happens at most once per request. As in the list
                // refresh, the track starts only when the service is stopped, or paused on another
                // list.
                if (autoPlayTrack >= 0) {
                    boolean same = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped()
                            || (audioService.isPaused()
                            && !same)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Both modes are read from preferences, not from the service, so the indicators match
            // what the user last chose.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Polls once a second while playing. It copies the service position into the seek bar and the
     * time label, and reposts itself only while isPlaying is true, so it stops by itself on pause
     * or stop. refreshControls starts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null
                    || seekBar == null) return;
            int time = audioService.getCurrentPosition();
            if (time != -1) {
                seekBar.setProgress(time);
                setCurrentTime(TimeFormatter.format(time));
            } else {
                // -1 means the service has no position. SeekBar clamps -1 to its minimum of 0, and
                // the label shows 0:00.
                seekBar.setProgress(time);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater,  1000);
            }
        }
    };

    /**
     * State of the track-info dialog (id 2), kept in fields so onPrepareDialog can fill the view
     * and onSaveInstanceState can save it. pendingItem is the item whose info is being fetched
     * behind the progress dialog (id 3). currentTask is that fetch, kept so it can be cancelled.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingItem;
    TrackInfoTask currentTask;

    /**
     * Builds the share text for one item. The title comes first, followed by whichever of artist,
     * album and year are present, comma separated in parentheses, and then the URI when it is a
     * web URI. Example: title Song, artist A, no album, year 1999 gives Song (A, 1999). With no
     * title, the URI alone is used. The result is always passed through the listening_to format
     * string, even when it is empty.
     */
    private String buildNowPlayingText(AudioItem ai) {
        String retval = "";
        String title = "";
        String artist;
        String album;
        String year;
        if (ai != null) {
            title = ai.title;
            if (title != null
                    && title.length() > 0) {
                boolean haveArtist;
                boolean haveAlbum;
                boolean haveYear;
                artist = ai.artist;
                haveArtist = (artist != null && artist.length() > 0);
                album = ai.album;
                haveAlbum = (album != null && album.length() > 0);
                year = ai.year;
                haveYear = (year != null && year.length() > 0);
                if (haveArtist
                        || haveAlbum
                        || haveYear) {
                    retval = title + " (";
                    if (haveArtist) {
                        retval += artist;
                        if (haveAlbum) retval += ", " + album;
                        if (haveYear) retval += ", " + year;
                    } else {
                        if (haveAlbum) {
                            retval += album;
                            if (haveYear) retval += ", " + year;
                        } else {
                            if (haveYear) retval += year;
                        }
                    }
                    retval += ")";
                } else retval = title;
                if (ai.hasWebUri()) {
                    // The space is added only when text already exists, so a bare web URI does not
                    // start with a space.
                    if (retval.length() > 0) retval += " ";
                    retval += ai.uri;
                }
            } else {
                // No title: fall back to the URI, and leave the text empty if that is missing too.
                title = ai.uri;
                if (title != null
                        && title.length() > 0) {
                    retval = ai.uri;
                }
            }
        }
        retval = getString(R.string.listening_to, retval);
        return retval;
    }

    /**
     * Second step of setting a sound, after settings-write access is confirmed; this step needs
     * external-storage write permission. If it is granted, setRingtone runs at once for the
     * request code. Otherwise the system is asked, behind a rationale dialog when Android says one
     * should be shown. The request code is also the permission request code, so
     * onRequestPermissionsResult maps 1, 2 and 3 back to ringtone, notification and alarm.
     */
    private void saveWithPermission(int requestCode, int currentTrack) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = currentTrack;
        // Both pending fields are stored before any branch, so the asynchronous paths can finish
        // the request later.
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )) {
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the field set above; it still equals requestCode
                                        // unless another request replaced it while the dialog was
                                        // open.
                                        ActivityCompat.requestPermissions(
                                                Audio442483.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode
                                        );
                                        break;
                                    // Declining or dismissing the rationale drops the request, so
                                    // a later permission result cannot act on a stale track.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode
                );
            }
        } else {
            // Permission already held: apply at once. Example: code 2 on row 4 calls
            // setRingtone(4, TYPE_NOTIFICATION). Unknown codes do nothing.
            switch (requestCode) {
                case 1:
                    setRingtone(currentTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(currentTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(currentTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing maxage as the
     * maximum age in milliseconds. The answer arrives later as a broadcast: PLAYLIST_LOADED adopts
     * the list, and PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxage) {
        Intent intent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.action.LOAD",
                null,
                this,
                Audio442483_PlaylistManager.class
        );
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442483_playlist.json"
        );
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxage
        );
        startService(intent);
    }

    /**
     * Called when an info fetch finishes. It first clears the pending fetch, then posts the view
     * work to handler so it runs on the main thread whatever thread called in. That work closes
     * the progress dialog, fills the dialog fields and opens dialog 2.
     */
    void showTrackInfo(
            final AudioItem ai,
            final TrackMetadata tm) {
        currentTask = null;
        pendingItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                String text;
                removeDialog(3);
                // TrackMetadata.empty() is compared by identity, so only that shared instance
                // counts as no metadata. With real metadata, the stream's song title goes under
                // the item title after a blank line, and a status block of online state, listener
                // counts and bitrate is built.
                if (tm != null
                        && tm != TrackMetadata.empty()) {
                    String newline = System.getProperty("line.separator");
                    if (tm.getSongTitle().length() > 0) {
                        trackInfoTitle = ai.title + newline + newline
                                + tm.getSongTitle();
                    } else trackInfoTitle = ai.title;
                    // A status of 0 picks the offline text; any other value picks online.
                    text = getString(
                            tm.status == 0
                                    ? R.string.metadata_status_offline
                                    : R.string.metadata_status_online
                    ) + newline
                            + getString(R.string.metadata_current_listeners, tm.currentListeners, tm.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners, tm.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners, tm.maxListeners)
                            + newline + getString(R.string.metadata_bitrate, tm.bitrate);
                } else {
                    trackInfoTitle = ai.title;
                    text = "";
                }
                trackInfoShoutcast = text;
                // clear any values left from a previous dialog
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = ai.description;
                trackInfoScrollY = 0;
                // This flag makes onPrepareDialog fill the view. It is also saved, so the dialog
                // content is rebuilt after recreation.
                showingTrackInfo = true;
                showDialog(2);
                isNewBadHtml(ai.uri);
            }
        });
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the tint colour. SHUFFLE keeps the current icon and
     * only switches to the accent colour, so the highlight alone marks shuffle as on. Any other
     * value resets to the tinted icon.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        int color;
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator == null) return;
        switch (mode) {
            case SEQUENTIAL:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = tintColor;
                break;
            case SHUFFLE:
                color = accentColor;
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Applies a shuffle mode to this screen's list and to the service's list, saves it under
     * PLAYLIST_MODE and shows an optional toast. The service's list is reshuffled only when its
     * order differs from the freshly shuffled local list, or when there is no local list. When
     * both are the same object they already agree, so the list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }
        Playlist servicePlaylist = (audioService != null
                ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null
                    ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the preference file before returning, so the mode survives even if
                // the process ends right after.
                prefsEditor.commit();
            }
        }
        if (toastText != null
                && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * OFF shows the repeat icon in the tint colour. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the repeat icon, both in the accent colour. The final colour filter is applied
     * after the switch for all three known modes.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        int color;
        ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicator == null) return;
        switch (mode) {
            case OFF:
                color = tintColor;
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                break;
            case ONE_TRACK:
                color = accentColor;
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                break;
            case ALL_TRACKS:
                color = accentColor;
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(
                        ThemeUtils.getAttrColor(
                                this,
                                R.attr.colorPrimary
                        )
                );
                break;
            default:
                indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                indicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                return;
        }
        indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Sets the mode on the service and on the local list, redraws the indicator and saves it under
     * REPEAT_MODE, which getRepeatMode reads back. The toast is skipped when the text is null or
     * empty, as menu selections pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("REPEAT_MODE", mode.name());
                prefsEditor.commit();
            }
        }
        if (toastText != null
                && toastText.length() > 0) {
            showToast(toastText);
        }

    }

    /**
     * One listener serves both buttons, so callers tell OK from Cancel by the which argument.
     * Dismissing by back or an outside touch goes to cancelListener instead.
     */
    private void showConfirmDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. Pause is shown only when the caller reports playing and
     * the service is playing this screen's list; otherwise play is shown. So another list playing
     * in the service still shows play here.
     */
    private void updatePlayPauseButtons(boolean activePlay) {
        activePlay = activePlay && isPlayingCurrent();
        if (playButton == null) playButton =
                    (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (activePlay) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton =
                    (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (activePlay) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Saved and restored under LastBad7Html. isNewBadHtml treats a URI equal to it as already
     * seen, and onPrepareDialog then shows empty metadata instead of fetching.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;

    /**
     * True only when the cache service is bound, the key is non-empty and a file exists at the
     * service's path for that key. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(String key) {
        return audioCacheService != null
                && key != null
                && key.length() > 0
                && new File(audioCacheService.getPath(key)).exists();
    }

    /**
     * A null URI never counts as new. Any other URI counts unless it equals lastBadHtml, which
     * starts as null, so at first every non-null URI is new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null
                && !html.equals(lastBadHtml);
    }

    /**
     * Needed where writing system settings requires the user's opt-in, which is API 23 and up, as
     * canWriteSettings decides. A confirm dialog explains the need, then the system's
     * manage-write-settings screen opens for this package with request code 50. onActivityResult
     * then continues with saveWithPermission if access was granted.
     */
    private void requestSettingsPermission(int requestCode, int currentTrack) {
        pendingRequestCode = requestCode;
        pendingRequestTrack = currentTrack;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                }
        );
    }

    /**
     * Moves the current position of the service's playlist over to a newly
     * loaded playlist and hands that playlist to the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService == null
                || newPlaylist == null) return;
        Playlist current = audioService.getPlaylist();
        if (current != null) {
            Playlist.prepare();
            // Carries the play position over only when the service's list is not the one this
            // screen now holds but is the same list as the new one. The PLAYLIST receivers assign
            // the new list to playlist before calling here. If the service holds an unrelated
            // list, the method returns and the service keeps its own list.
            if (!current.matches(playlist)) {
                if (!current.isSameAs(newPlaylist)) return;
                int index = current.getCurrentIndex();
                // The service list's index is trusted only while the item there is still the item
                // being played. Otherwise the playing item is searched for in the new list, first
                // by identity and then by URI. If neither search finds it, index stays -1,
                // isValidIndex rejects it and the new list's own index is left alone.
                if (index == -1
                        || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                    AudioItem item = audioService.getCurrentItem();
                    if (item != null) {
                        index = newPlaylist.indexOf(item);
                        if (index == -1) index = newPlaylist.indexOfUri(item.uri);
                    } else index = -1;
                }
                if (newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index);
            }
            // The new list takes the service's playback state whenever the service had a list,
            // even when no position was carried over.
            newPlaylist.playerState = audioService.getState();
        }
        // Reached when the service has no list, when the new list is the same list, or when the
        // service's list already matches this screen's playlist.
        audioService.setPlaylist(newPlaylist);
        audioService.startIndex = 0;
    }

    private void showToast(String text) {
        if (text == null
                || text.length() == 0) return;
        // Created once and reused; later calls only change the text and show it again.
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    /**
     * A color of -1 means: take the accent from the toolbar theme's text colour; any other value
     * is used as the accent directly. The tint is the toolbar theme's secondary text colour for
     * that accent, or the accent itself when no toolbar theme is set. With -1 and no toolbar
     * theme, accentColor keeps its previous value. The colours are then applied to each control
     * that is present.
     */
    private void applyThemeColors(int color) {
        int ttc = 0;
        if (color == -1) {
            ttc = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (ttc != 0) {
                color = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, ttc)
                );
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        // The theme attribute is read again here because the first lookup happens only on the -1
        // path.
        ttc = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (ttc != 0) tintColor =
                ThemeUtils.getSecondaryTextColor(
                        ThemeUtils.getThemedContext(this, ttc),
                        accentColor
                );
        ImageView img = (ImageView)findViewById(R.id.play);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.pause);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null) text.setTextColor(accentColor);
        text = (TextView)findViewById(R.id.time_current);
        if (text != null) text.setTextColor(accentColor);
        img = (ImageView)findViewById(R.id.prev);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView)findViewById(R.id.next);
        if (img != null) img.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_shuffle);
        if (img != null) img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        img = (ImageView) findViewById(R.id.indicator_repeat);
        if (img != null) img.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        text = (TextView) findViewById(R.id.time_total);
        if (text != null) text.setTextColor(accentColor);
    }

    /**
     * Checks run in this order: external storage is mounted, the row has an item, the item is not
     * a live stream, and, for the ringtone type only, the device has a phone. Each failure shows a
     * long toast and stops. On success SetRingtoneService is started with the item, the playlist
     * folder and the type, and its outcome is broadcast to SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            Toast.makeText(
                    this,
                    getString(
                            R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)
                    ),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }
        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(position)) {
                audioItem = playlist.getItem(position);
            }
            if (audioItem == null) {
                Toast.makeText(
                        this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            if (audioItem.type.isLive()) {
                Toast.makeText(
                        this,
                        getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeName(type)
                        ),
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            // Notification and alarm sounds are still allowed on devices without a phone; only the
            // ringtone type needs one.
            if (!hasPhone()
                    && type == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(
                        this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG
                ).show();
                return;
            }
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra(
                    "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM",
                    audioItem
            );
            intent.putExtra(
                    "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
                    playlist.folder
            );
            intent.putExtra(
                    "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE",
                    type
            );
            startService(intent);
        } else {
            Toast.makeText(
                    this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG
            ).show();
        }
    }

    /**
     * Returns the display name for the type used in error toasts. Any type other than the three
     * RingtoneManager types throws IllegalArgumentException; every caller here passes one of the
     * three.
     */
    private String ringtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException(
                        "Invalid type: " + type
                );
        }
        return getString(resId);
    }

    private void setCurrentTime(String timestamp) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timestamp);
    }

    private void setTotalTime(String timestamp) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) totalTimeView.setText(timestamp);
    }

    /**
     * Returns audio_event, built from the type name.
     */
    private static String eventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Selects the row in the local list, hands the list to the service and starts it with the
     * service's play action and a TRACK_INDEX extra. The item comes from the adapter, so with no
     * adapter or no item at that row nothing is started, although the local index has already
     * moved. If the service is not bound, the same intent is used to bind, and the connection
     * callback refreshes the controls.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item == null
                || audioService == null) return;
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        audioService.setAutoPlay(false);
        Intent serviceIntent = new Intent(
                audioService.getPlayAction(),
                null,
                this,
                audioService.getClass()
        );
        serviceIntent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                position
        );
        startService(serviceIntent);
        // Clearing the view makes the next refreshControls look it up again, and a null titleView
        // is one of the cases where it shows the service's now-playing text.
        titleView = null;
        if (!serviceBound) {
            serviceBinding = true;
            bindService(
                    serviceIntent,
                    playerConnection,
                    BIND_AUTO_CREATE
            );
        } else refreshControls();
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // A new task is created on every call; only the latest is kept, so onStop can cancel it.
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    /**
     * Puts the current playlist into the adapter, creating the adapter the first time, starts a
     * cache sync and scrolls to the saved listIndex. Then it performs any pending autoplay once.
     * An explicit autoPlayTrack wins. A track starts only when the service is stopped, or paused
     * on a different list, so a paused session of this same list is not restarted.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        int playlistPosition = 0;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio442483
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        // Activity-private preferences that savePlaylistState writes; the row defaults to 0 on
        // first run.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            playlistPosition = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(playlistPosition);
            }
        }
        if (playlist != null
                && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !same)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared whether or not the track started, so a later refresh cannot replay the
                // launch request.
                autoPlayTrack = -1;
            } else {
                // Without a pending flag this returns before touching autoPlayPending, which is
                // already false.
                if (!autoPlayPending) return;
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()
                        || (audioService.isPaused()
                        && !same)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Builds a playlist shell from the path, source, saved modes and owner class name, and parks
     * it in the manager's static current-playlist slot. It then starts the manager's EXPAND action
     * with the four resource arrays and asks it to save after expanding. The result comes back as
     * PLAYLIST_EXPANDED, and updateRefreshItem shows progress now or once the menu exists.
     */
    private void expandPlaylist() {
        Playlist toSave;
        Intent intent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio442483_PlaylistManager.class
        );
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio442483/playlist_867437_245788_442483";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        toSave = builder.build();
        // Must run before startService, because the manager takes its starting list from this slot
        // rather than from the intent.
        Audio442483_PlaylistManager.setCurrentPlaylist(toSave);
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442483_track_files
        );
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442483_track_titles
        );
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442483_track_descriptions
        );
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442483_track_types
        );
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442483_playlist.json"
        );
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );
        startService(intent);
        updateRefreshItem();
    }

    /**
     * Shared preference file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from
     * getPreferences, the per-activity file that holds the list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.jalvomex.nadadering.mobilelegends.AudioActivity",
                Context.MODE_PRIVATE
        );
    }

    /**
     * The saved preference comes first and defaults to OFF. valueOf throws
     * IllegalArgumentException for a stored name that is not a mode. Because a default is
     * supplied, mode is null only when getPrefs returns null; then the playlist's mode, then the
     * service's, then OFF is used.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) mode = Playlist.RepeatMode.valueOf(
                prefs.getString(
                        "REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()
                )
        );
        if (mode == null) {
            if (playlist != null) mode = playlist.repeatMode;
            else if (audioService != null) mode = audioService.getRepeatMode();
            else mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same lookup order as getRepeatMode, under PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) mode = Playlist.ShuffleMode.valueOf(
                prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()
                )
        );
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    private void savePlaylistState() {
        if (layoutManager == null) return;
        // NO_POSITION, for example an empty list or a row taller than the screen, is stored as 0.
        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", listIndex);
                if (playlist != null) {
                    // Player state and current track are written only when a playlist exists;
                    // listIndex is always written.
                    prefsEditor.putString("playerState", playlist.playerState.name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                prefsEditor.commit();
            }
        }
    }

    /**
     * True when the service's list is the same as this screen's list according to
     * Playlist.isSameAs; it does not check that anything is playing. Controls use it to decide
     * whether to send a command to the service or only move the local selection.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Below API 23 the permission is granted at install, so it always counts as allowed there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager counts as having a phone; only an explicit PHONE_TYPE_NONE blocks
     * the ringtone option.
     */
    private boolean hasPhone() {
        TelephonyManager tm =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (tm == null
                || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With the menu built, this expands the refresh item's action view now. Otherwise it sets
     * progressWanted so onCreateOptionsMenu does it later.
     */
    private void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    private void resetSeekBarState() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    /**
     * Also clears progressWanted, so a menu built later does not show progress that has already
     * finished.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
        progressWanted = false;
    }

    /**
     * Brings the controls in line with the service. If the service is missing or is playing a
     * different list, everything is reset to the no-track state and the rows are redrawn.
     * Otherwise the seek bar maximum is the duration, the position and total time are shown, and
     * polling starts while playing. The seek listener is attached only on this second path; a user
     * drag seeks only while the service plays this list.
     */
    private void refreshControls() {
        // Always looked up again, since onStop clears the field and the layout may have changed.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null
                || !isPlayingCurrent()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.isPrepared()) {
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when it has not been shown yet or shows no_track, so an
            // error or status text set by the receiver is kept.
            if (titleView == null
                    || statusText == null
                    || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1) {
                seekBar.setProgress(currentPosition);
                setCurrentTime(TimeFormatter.format(currentPosition));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                setTotalTime(TimeFormatter.format(totalTime));
            } else {
                setTotalTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else seekBar.setProgress(0);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlayingCurrent()) {
                        audioService.seekTo(progress);
                    }
                    // The label follows the drag even when the service is on another list,
                    // although no seek is sent then.
                    setCurrentTime(TimeFormatter.format(progress));
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * statusText is stored even when the view is missing, so onSaveInstanceState and
     * refreshControls still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Parks the current playlist in the manager's static slot, then starts the SAVE action, which
     * writes it to the JSON file. onStop calls this unless the manager is already saving.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.action.SAVE",
                null,
                this,
                Audio442483_PlaylistManager.class
        );
        intent.putExtra(
                "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442483_playlist.json"
        );
        Audio442483_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops the blink and forces the time visible, because the blink may have stopped on a hidden
     * tick. Nothing happens before the time view has been looked up.
     */
    void resetBlink() {
        if (blinker != null
                && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) return;
        playTrack(position);
        eventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids are the action codes that onContextItemSelected switches on, and each item id
     * is the row position. Track info (group 6) is added only when the row has an item; ringtone
     * (1) is added only on devices with a phone; notification (2), alarm (3) and share (4) depend
     * on their switches.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // return if there is no playlist or the position is invalid
        if (playlist == null
                || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (ringtoneEnabled && hasPhone())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (notificationEnabled)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442483_activity_title);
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
        return getResources().getStringArray(
                R.array.activity_000_classes
        );
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared static checker whether the parent screen can be reached, using the
        // material key.
        return parentChecker.isReachable(this, "material");

    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 is the write-settings screen opened by requestSettingsPermission. Access is
     * checked again with canWriteSettings instead of being read from resultCode. When access is
     * present and a request is pending, the storage-permission step runs next; otherwise the
     * request is dropped.
     */
    @Override
    protected void onActivityResult(int
                                            requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1
                        && pendingRequestTrack != -1) {
                    saveWithPermission(pendingRequestCode, pendingRequestTrack);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the list to the service and plays the current index. Pause and stop forward to
     * the service. Previous and next go to the service when it plays this list, and otherwise only
     * move the local selection and redraw. Shuffle toggles, and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, then OFF again.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play always hands over this screen's list, so pressing play here switches the
                // service away from any other list it held.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                int position = playlist != null
                        ? playlist.getCurrentIndex()
                        : 0;
                serviceIntent.putExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                        position
                );
                serviceIntent.putExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
                        0
                );
                startService(serviceIntent);
                eventAction();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(
                        new Intent(
                                audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrent()) {
                startService(
                        new Intent(
                                audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            } else {
                // The service is on another list or stopped, so only the highlighted row changes;
                // nothing plays until the user presses play.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrent()) {
                startService(
                        new Intent(
                                audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        )
                );
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG
                    ).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The current mode is read from preferences, so the toggle follows the last saved
            // choice even before a playlist exists.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            } else setShuffleMode(
                    Playlist.ShuffleMode.SEQUENTIAL,
                    getString(R.string.audio_shuffle_is_off)
            );
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;
                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;
                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;
                default:
                    return;
            }
        }
    }

    /**
     * The group id selects the action and the item id is the row position; -1 goes straight to the
     * base class. Groups 1 to 3 check settings-write access first, 4 shares, 6 opens track info,
     * and 11 to 19 are cache and playback actions. Only cases that end with break, which are 11,
     * 14 and 15, reach the analytics calls after the switch.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1)
            return super.onContextItemSelected(item);
        AudioItem ai;
        int tba;
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                if (!ringtoneEnabled) return true;
                if (canWriteSettings()) {
                    // Example: choosing the alarm entry on row 5 with settings access calls
                    // saveWithPermission(3, 5); without access, requestSettingsPermission stores
                    // the same values and asks first.
                    saveWithPermission(1, position);
                } else requestSettingsPermission(1, position);
                return true;
            case 2:
                if (!notificationEnabled) return true;
                if (canWriteSettings()) {
                    saveWithPermission(2, position);
                } else requestSettingsPermission(2, position);
                return true;
            case 3:
                if (!alarmEnabled) return true;
                if (canWriteSettings()) {
                    saveWithPermission(3, position);
                } else requestSettingsPermission(3, position);
                return true;
            case 4:
                if (!shareEnabled) return true;
                Intent shareIntent = null;
                if (playlist != null) {
                    ai = playlist.getItem(position);
                    if (ai != null) {
                        String nowPlaying = buildNowPlayingText(ai);
                        // Falls back to the app label in the listening_to text if the built text
                        // is empty.
                        if (nowPlaying.length() == 0) {
                            nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                    } else {
                        tba = R.string.error_could_not_get_selected_item;
                        Toast.makeText(this, tba, Toast.LENGTH_LONG).show();
                    }
                } else {
                    tba = R.string.error_no_playlist;
                    Toast.makeText(this, tba, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
                return true;
            case 6:
                if (playlist == null) return true;
                ai = playlist.getItem(position);
                if (ai != null) {
                    ai.type.isLive();
                    // showDialog(3) shows the progress dialog, and onPrepareDialog starts the
                    // fetch for pendingItem.
                    pendingItem = ai;
                    showDialog(3);
                }
                return true;
            case 11:
                // play and keep
                if (playlist == null) return true;
                ai = playlist.getItem(position);
                if (ai == null
                        || !ai.isCacheable()
                        // live streams are not cached
                        || ai.type.isLive()) return true;
                // A fresh id is used as the PendingIntent request code. PendingIntents that differ
                // only in extras count as the same, so a unique code keeps this intent and its
                // track index from being merged with an earlier one.
                final int actionId = IdGenerator.next();
                String trackTitle = ai.title;
                intent = new Intent(
                        "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                        null,
                        this,
                        AudioService.class
                );
                intent.putExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                        position
                );
                intent.putExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
                        0
                );
                if (playlist != null) {
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID",
                            playlist.id
                    );
                }
                intent.putExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                        Audio442483_PlaylistManager.getActionPrefix()
                );
                if (trackTitle != null
                        && !trackTitle.isEmpty()) {
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.TITLE",
                            trackTitle
                    );
                }
                // The playlist load intent goes along as a PendingIntent extra, so the service can
                // get the playlist manager to load this list.
                Intent loadIntent = Audio442483_PlaylistManager.createLoadIntent(
                        this,
                        "Audio442483_playlist.json"
                );
                intent.putExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(
                                this,
                                IdGenerator.next(),
                                loadIntent,
                                0
                        )
                );
                // The play intent is wrapped and handed to the cache service together with the
                // autoplay flag. A null PendingIntent shows an error toast and nothing is
                // downloaded.
                PendingIntent pendingIntent = PendingIntent.getService(
                        this,
                        actionId,
                        intent,
                        0
                );
                if (pendingIntent == null) {
                    Toast.makeText(
                            this,
                            R.string.error_unable_to_start_audio_service,
                            Toast.LENGTH_LONG
                    ).show();
                    return true;
                }
                // With the cache service bound, it is called directly. Otherwise the same request
                // is sent as a DOWNLOAD intent with the URI, the autoplay flag and the play
                // intent.
                if (audioCacheService != null) {
                    audioCacheService.download(
                            ai.uri,
                            false,
                            true,
                            pendingIntent
                    );
                } else {
                    Intent downloadIntent = new Intent(
                            "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );
                    downloadIntent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                            ai.uri
                    );
                    downloadIntent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
                            true
                    );
                    downloadIntent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                            pendingIntent
                    );
                    startService(downloadIntent);
                }
                break;
            case 12:
                if (playlist == null) return true;
                ai = playlist.getItem(position);
                if (ai == null
                        || !ai.isCacheable()
                        // live streams are not cached
                        || ai.type.isLive()) return true;
                // Queues a download without autoplay, either directly or through a DOWNLOAD intent
                // with AUTOPLAY false.
                if (audioCacheService != null) {
                    audioCacheService.queueDownload(ai.uri);
                } else {
                    intent = new Intent(
                            "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                            ai.uri
                    );
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
                            false
                    );
                    startService(intent);
                }
                return true;
            case 13:
                // Cancelling needs the bound cache service; without it the selection does nothing.
                if (playlist == null
                        || audioCacheService == null) return true;
                ai = playlist.getItem(position);
                if (ai != null) {
                    audioCacheService.cancelDownload(ai.uri);
                }
                return true;
            case 14:
            case 15:
                playTrack(position);
                break;
            case 16:
                // pause now
                if (audioService == null
                        || playlist == null
                        || !playlist.isSameAs(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(position)) return true;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(pauseIntent);
                return true;
            case 17:
                // stop now
                if (audioService == null
                        || playlist == null
                        || !playlist.isSameAs(audioService.getPlaylist())
                        || !playlist.isCurrentIndex(position)) return true;
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()
                );
                startService(stopIntent);
                return true;
            case 18:
                // rewind the track to its start
                if (audioService == null
                        || playlist == null) return true;
                boolean playlistChanged = false;
                if (playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setIntValue(playlist.getUri(position), 0);
                    }
                    playlistChanged = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setIntValue(playlist.getUri(position), 0);
                    playlistChanged = true;
                }
                if (playlistChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                return true;
            case 19:
                // discard cached or cache-pending file
                if (playlist == null) return true;
                // With the cache service bound, the entry is deleted directly; otherwise a DELETE
                // intent is sent with the URI.
                ai = playlist.getItem(position);
                if (ai == null) return true;
                if (audioCacheService != null) {
                    audioCacheService.deleteFromCache(ai.uri);
                } else {
                    intent = new Intent(
                            "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                            ai.uri
                    );
                    startService(intent);
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
        eventAction();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Builds the screen in this order: toolbar title, control stub, click listeners, list, then
     * saved state. Autoplay extras are read only on a fresh launch. The playlist is loaded or
     * built unless the manager is still loading it. Last come volume keys, the ad, rotation and
     * theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio442483_activity_title);
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // being given a new one.
            controlsStub.setInflatedId(-1);
            View v = controlsStub.inflate();
            if (v == null) controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton =
                (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton =
                (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton control = (ImageButton) findViewById(R.id.prev);
        if (control != null) control.setOnClickListener(this);
        control = (ImageButton) findViewById(R.id.next);
        if (control != null) control.setOnClickListener(this);
        control = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (control != null) control.setOnClickListener(this);
        control = (ImageButton) findViewById(R.id.indicator_repeat);
        if (control != null) control.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never change the list's size, so RecyclerView can skip re-measuring itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) appNameId = ColorUtils.getLabelResId(this);

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pendingItem means an info fetch was running before recreation; the zero-age
            // load below depends on that.
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only when there is no saved state, so recreation after a rotation does not start
        // the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // playlist gets initialized here

        if (!Audio442483_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio442483_track_types,
                    R.array.Audio442483_track_files
            );
            if (playlistExpandable) {
                // needRefresh keeps the refresh item in the options menu, so the user can expand
                // the list again.
                needRefresh = true;
                // One day. 0 is passed instead when the
                // track-info dialog was open or its data was being fetched before recreation.
                loadPlaylist(
                        (showingTrackInfo || gettingTrackInfo
                        ? 0 : DateUtils.DAY_IN_MILLIS)
                );
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio442483/playlist_867437_245788_442483";
                Playlist.PlaylistExpander tracksBuilder = builder.fromResources(
                        this,
                        R.array.Audio442483_track_files,
                        R.array.Audio442483_track_titles,
                        R.array.Audio442483_track_descriptions,
                        R.array.Audio442483_track_types
                );
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = getRepeatMode();
                tracksBuilder.ownerClassName = getClass().getName();
                // A list that needs no expanding is built directly from the four resource arrays,
                // with the saved modes applied, and shown at once.
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // While the manager is loading, the PLAYLIST_LOADED broadcast delivers the list.
                // On a fresh start the flags are recomputed here; after recreation the restored
                // values are kept.
                needRefresh = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio442483_track_types,
                        R.array.Audio442483_track_files
                );
            }

            // If an expansion is already running, its progress is shown again.
            if (Audio442483_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is visible.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );

        Display display = ((WindowManager)getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();
        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady applies them again
        // once a colour is known.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 is the track-info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3
     * is the progress dialog shown while info is fetched; cancelling it cancels the running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case 2:
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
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
                ProgressDialog gettingInfoDialog = new ProgressDialog(this);
                gettingInfoDialog.setMessage(getString(R.string.getting_track_info));
                gettingInfoDialog.setIndeterminate(true);
                gettingInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            // removeDialog drops the managed dialog, so it is not shown again when
                            // the activity is restored.
                            removeDialog(3);
                        }
                    }
                });
                return gettingInfoDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    View trackInfoView;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the action bar with the share icon; when sharing is off it
        // is removed.
        if (shareMenuEnabled) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else menu.removeItem(R.id.share);
        // The refresh item is kept only for expandable lists; a progress request made before the
        // menu existed is carried out here.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) updateRefreshItem();
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(
                inflater,
                menu,
                false
        );
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout)
        );
    }

    /**
     * Cancels any running info fetch and drops the references, so a late result finds no pending
     * item.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items that handle the selection set result. Otherwise the base class gets the item,
     * including after the two shuffle entries, which leave result false. Go-to-current scrolls
     * only when the service plays this list and is not stopped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                if (isPlayingCurrent() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    result = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The visible row is saved first; refreshList scrolls back to it once
                // PLAYLIST_EXPANDED arrives.
                savePlaylistState();
                // refreshList() is called from playlistManagerReceiver
                // once the playlist has been expanded
                expandPlaylist();
                eventAction();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's now-playing text, skipped when it equals no_track, plus
                // the web URI of the playing item. Without a prepared service it falls back to the
                // local current item through buildNowPlayingText.
                if (audioService != null
                        && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track)))
                            nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if (ai != null) {
                        if (ai.hasWebUri()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying += " ";
                            }
                            nowPlaying += ai.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorUtils.getLabel(this, appNameId));
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(
                                    audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass())
                    );
                }
                result = true;
                break;
        }
        return (result ? result : super.onOptionsItemSelected(item));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here rather than in onStop so the position is stored whenever the screen leaves
        // the foreground.
        savePlaylistState();
        retainedForConfig = false;
    }

    /**
     * Dialog 2: writes each stored field into its section and hides a section's heading, line and
     * text when its value is empty; the title falls back to track_has_no_title. Dialog 3: starts
     * the fetch for pendingItem. Live streams get a metadata fetch, or empty metadata at once when
     * the URI equals lastBadHtml. Assets get an AssetInfoTask, and other items a StreamInfoTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog d) {
        super.onPrepareDialog(id, d);
        TextView text;
        final ScrollView scrollView;
        switch (id) {
            case 2:
                // Skipped when the dialog is not marked as showing or its view was never created.
                if (!showingTrackInfo
                        || trackInfoView == null) break;
                text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) text.setText(
                        trackInfoTitle == null
                                || trackInfoTitle.length() == 0
                                ? getString(R.string.track_has_no_title)
                                : trackInfoTitle);
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null
                        || trackInfoArtist.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null
                        || trackInfoAlbum.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null
                        || trackInfoYear.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null
                        || trackInfoShoutcast.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null
                        || trackInfoDescription.length() == 0) {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                } else {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        scrollView = (ScrollView)
                                trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll happens after the new text has been laid out;
                        // scrolling sooner could be clamped to the old content height.
                        if (scrollView != null) scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                            scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                break;
            case 3:
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    if (item.type.isLive()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new TrackMetadataResultListener(this, item));
                            currentTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback fileInfoHandler = new TrackInfoReceiver(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(fileInfoHandler);
                            currentTask = assetTask;
                            try {
                                String filename = item.uri;
                                // The playlist folder prefixes the asset name. Example: folder
                                // tracks and URI a.mp3 open tracks/a.mp3; a null or empty folder
                                // leaves the name alone.
                                String folder = (playlist != null ? playlist.folder : null);
                                if (folder != null
                                        && !"".equals(folder)) {
                                    filename = folder + "/" + filename;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                // A file that cannot be opened clears the fetch and posts an empty
                                // info dialog rather than leaving the progress dialog open.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (handler != null) handler.post(new ShowEmptyTrackInfoTask(this, item));
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(fileInfoHandler);
                            currentTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no pending item, for example when the progress dialog is restored
                    // without one, it is removed and the error toast shown.
                    if (handler != null) handler.post(new ShowTrackInfoErrorTask(this));
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the radio entries that match the saved modes each time the menu opens, so they
        // follow toggles made with the indicator buttons.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                MenuItem submenuItem = submenu.findItem(
                        (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                                ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on)
                );
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                MenuItem submenuItem;
                int id;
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
                        id = R.id.repeat_mode_off;
                }
                submenuItem = submenu.findItem(id);
                if (submenuItem != null) submenuItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The permission callback carries only the code, so the track comes from pendingRequestTrack,
     * stored when the request started. An empty grantResults means the request was interrupted,
     * and nothing is applied. Both pending fields are reset on every path.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are refreshed. EXPANDED status re-runs the expansion; SAVED
        // reloads the file when it is at most one day old.
        if (playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442483_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A running fetch is saved as its item, so onCreate knows an info request was in progress.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the info dialog is showing;
        // otherwise the stored value is saved as it is.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWanted);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the player and cache services if no bind is in place or
     * pending, and registers each receiver that onStop cleared. It ends with a control refresh,
     * which shows the no-track state until the player connects.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound
                && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.jalvomex.nadadering.mobilelegends.audio.action.START",
                    null,
                    this,
                    AudioService.class
            );
            intent.putExtra(
                    "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
                    0
            );
            bindService(
                    intent,
                    playerConnection,
                    BIND_AUTO_CREATE
            );
            // The cache service is bound inside the same guard, so it is bound once together with
            // the player.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }
        // The receivers are checked for null because onStop unregisters them and sets them to
        // null; this keeps any receiver from being registered twice.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
        }
        if (setRingtoneReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, broadcastFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter(
                            "com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            broadcastFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            broadcastFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            broadcastFilter.addAction(
                    "com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.ERROR"
            );
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, broadcastFilter);
        }
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onServiceConnected starts the blink again when the screen comes back paused.
        resetBlink();
        // An expandable list is written back unless the manager is already saving one.
        if (playlistExpandable
                && !Audio442483_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // serviceBinding is cleared only when the connection completed; an unbound pending bind
        // keeps blocking a new bind in onStart.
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
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        // The views are set to null so the next start looks them up again; this also makes
        // playTrack and refreshControls reload the title.
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int toolbarRgb) {
        // -1 means no swatch colour; the control bar background then stays as it is, but theme
        // colours are still applied from toolbarRgb.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlLayout != null) controlLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(toolbarRgb);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the player's broadcasts only while the service plays this screen's list; everything
     * else is ignored. Each STATE_CHANGED redraws the rows and starts a cache sync after the
     * buttons are updated.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) return;
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The state name is parsed with valueOf, so an unknown name throws
                // IllegalArgumentException, and a missing name throws NullPointerException.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows pause, so the user can stop a track that is
                        // still loading.
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the time blink; Playing, Preparing and Stopped all stop
                        // it.
                        if (blinker != null) blinker.start();
                        break;
                    case Stopped:
                        resetSeekBarState();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // After a stop the title is blanked, unless it already reads no_track.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null
                        || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // While stopped, a new now-playing text is replaced by an empty title, unless
                    // the title already shows no_track.
                    if (audioService != null
                            && audioService.getState()
                            == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts that SetRingtoneService
     * sends.
     */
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
     * Handles results from the playlist manager. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the
     * manager's current list with the saved modes, sync the service, refresh the rows and
     * indicators, and hand the list to the service if it had no list or was on the old one.
     * PLAYLIST_NOT_LOADED starts an expansion. ERROR_EXPANDING hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                boolean sameAsServicePlaylist = false;
                if (audioService != null) {
                    // Computed before playlist is replaced, so it compares the service's list with
                    // the list being replaced.
                    sameAsServicePlaylist =
                            (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Audio442483_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Callers assign the new playlist to playlist before calling
                    // syncServicePlaylist, so its matches(playlist) check compares the
                    // service's playlist with the new one, not with the one just replaced.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded list is written back at once, so the saved file carries the
                    // current modes and index.
                    savePlaylist();
                    if (sameAsServicePlaylist) {
                        // audioService is not null here: sameAsServicePlaylist can only be true
                        // when it was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshControls();
                    // blink the time display while playback is paused
                    if (audioService != null
                            && isPlayingCurrent()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused
                                && blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean sameAsServicePlaylist = false;
                if (audioService != null) {
                    sameAsServicePlaylist =
                            (audioService.getPlaylist() == null
                                    || audioService.getPlaylist().isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio442483_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // No save here: the expansion was started with SAVE_AFTER_EXPANDING, so the
                    // manager stores the result itself.
                    if (sameAsServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442483.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String raw = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (raw == null) return;
                // valueOf throws IllegalArgumentException if the status is not a known
                // PlaylistStatus name; a missing status returns above.
                PlaylistStatus status = PlaylistStatus.valueOf(raw);
                switch (status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        return;
                    case ERROR_EXPANDING:
                        hideRefreshItem();
                        return;
                    default:
                        return;
                }
            }
        }

    }

    /**
     * Background pass that brings the cache service's records in line with the files on disk and
     * the player. It runs for every row of the playlist, stops early if cancelled, and returns
     * whether any record changed, so onPostExecute redraws only then.
     */
    class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Object[] params) {
            boolean found = false;
            if (playlist != null
                    && audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean queue = CacheSettings.isAutoDownloadEnabled();
                if (audioService != null) {
                    boolean isCurrentContext
                            = playlist.isSameAs(audioService.getPlaylist());
                    // When the service plays another list, an empty item stands in so no row
                    // counts as current.
                    AudioItem item = isCurrentContext
                            ? audioService.getCurrentItem()
                            : AudioItem.empty();
                    for (int i = 0, n = playlist.size(); i < n; i++) {
                        if (isCancelled()) break;
                        AudioItem ai = playlist.getItem(i);
                        if (ai == null) continue;
                        String filename = ai.uri;
                        boolean current = ai.isSameAs(item);
                        if (audioCacheService.contains(filename)) {
                            CacheItem ci =
                                    audioCacheService.getItem(filename);
                            if (ci.cached) {
                                // A row marked cached is unmarked when caching is off or its file
                                // is gone. Example: with keepFiles false, the flag is cleared even
                                // though the file still exists.
                                if (!(keepFiles && cachedFileExists(filename))) {
                                    audioCacheService.setCached(filename, false);
                                    found = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepFiles && cachedFileExists(filename)) {
                                    audioCacheService.setCached(filename, true);
                                } else {
                                    audioCacheService.setState(
                                            filename,
                                            CacheItem.CacheState.NONE
                                    );
                                }
                                found = true;
                            }
                            CacheItem.CacheState state = ci.state;
                            // Queued rows are queued again only while auto-download is on and the
                            // item can be cached.
                            if (queue && state == CacheItem.CacheState.QUEUED) {
                                // live streams are never downloaded
                                if (ai.isCacheable() && !ai.type.isLive())
                                    audioCacheService.queueDownload(ai.uri);
                            } else if ((state
                                    == CacheItem.CacheState.PLAYING
                                    || state
                                    == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentContext
                                    || !current)) {
                                audioCacheService.setState(filename,
                                        CacheItem.CacheState.STOPPED);
                                found = true;
                            }
                        }
                        // The playing row gets STREAMING, PLAYING or PAUSED from the service. In
                        // any other player state continue skips it, and found stays unchanged.
                        if (isCurrentContext && current) {
                            CacheItem.CacheState state;
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else state = CacheItem.CacheState.PLAYING;
                            } else if (audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else continue;
                            audioCacheService.setState(
                                    filename,
                                    state
                            );
                            found = true;
                        }
                    }
                } else {
                    // With no player bound, only the file checks run; playback states are left as
                    // they are.
                    for (int i = 0, n = playlist.size(); i < n; i++) {
                        if (isCancelled()) break;
                        AudioItem ai = playlist.getItem(i);
                        if (ai == null) continue;
                        String filename = ai.uri;
                        if (audioCacheService.contains(filename)) {
                            CacheItem ci =
                                    audioCacheService.getItem(filename);
                            if (ci.cached) {
                                if (keepFiles && cachedFileExists(filename)) continue;
                                audioCacheService.setCached(filename, false);
                            } else {
                                if (ci.state != CacheItem.CacheState.DOWNLOADED) continue;
                                if (keepFiles && cachedFileExists(filename)) {
                                    audioCacheService.setCached(
                                            filename,
                                            true
                                    );
                                } else {
                                    audioCacheService.setState(
                                            filename,
                                            CacheItem.CacheState.NONE
                                    );
                                }
                            }
                            found = true;
                        }
                    }
                }
            }
            return new Boolean(found);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Boolean found) {
            // A cancelled task never touches the views, even if its work had already finished.
            if (isCancelled()) return;
            if (found.booleanValue()
                    && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }

}
