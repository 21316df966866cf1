/*
 * Shows one playlist in a RecyclerView and drives a bound AudioService for playback and a bound
 * AudioCacheService for each track's download and cache state. onCreate either builds the playlist
 * at once from four resource arrays or, when Playlist.isExpandable says so, asks
 * Audio442222_PlaylistManager to load or expand it. PlaylistManagerReceiver later installs the
 * result, which it reads from the manager's static current playlist. onStart binds both services
 * and registers three local broadcast receivers, and onStop saves, unbinds and unregisters, so
 * service fields can be null at almost any time. Shuffle and repeat choices are kept in a
 * preferences file and copied onto both the local and the service playlist. Context menu actions
 * cover track info, sharing, playback, caching and setting a track as a system sound after storage
 * and write-settings permission steps.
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
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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

import com.jalvomex.nadadering.mobilelegends.Playlist.AdvanceReason;
import com.jalvomex.nadadering.mobilelegends.Playlist.PlaylistSource;
import com.jalvomex.nadadering.mobilelegends.Playlist.RepeatMode;
import com.jalvomex.nadadering.mobilelegends.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Audio player activity that shows a playlist with playback controls.
 */
public class Audio442222 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Context menu group ids for the sound and share actions. The values 1 to 3 are also passed on
     * as the soundType codes and permission request codes of applySoundWithPermission, so changing
     * them breaks that mapping.
     */
    final private static int MENU_ITEM_RINGTONE = 1;
    final private static int MENU_ITEM_NOTIFICATION_SOUND = 2;
    final private static int MENU_ITEM_ALARM_SOUND = 3;
    final private static int MENU_ITEM_SHARE = 4;

    /**
     * Group ids 11 to 19 select per-track playback and cache actions in onContextItemSelected;
     * onCreateContextMenu in this class adds none of them.
     */
    final private static int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    final private static int MENU_ITEM_DOWNLOAD = 12;
    final private static int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    final private static int MENU_ITEM_PLAY = 14;
    final private static int MENU_ITEM_PLAY_ALT = 15;
    final private static int MENU_ITEM_PAUSE = 16;
    final private static int MENU_ITEM_STOP = 17;
    final private static int MENU_ITEM_RESET_POSITION = 18;
    final private static int MENU_ITEM_DELETE = 19;
    /**
     * Track info uses group 6, which differs from every other group id here, so the switch in
     * onContextItemSelected stays unambiguous.
     */
    final private static int MENU_ITEM_TRACK_INFO = 6;

    /**
     * Ids for the managed dialog API: showDialog calls onCreateDialog once per id and
     * onPrepareDialog on every show. The progress dialog starts the info fetch, and showTrackInfo
     * then replaces it with the track info dialog.
     */
    final private static int DIALOG_TRACK_INFO = 2;
    final private static int DIALOG_PROGRESS = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending sound change.
     */
    final private static int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable asks it
     * with the key "material".
     */
    private static AndromoActivity.ParentChecker sParentReachability = new AndromoActivity.ParentChecker();

    /**
     * Written only by onToolbarSwatchReady, which also paints the controls bar with it.
     */
    private int toolbarColor;

    /**
     * -1 means not yet resolved; onCreate fills it from ColorUtils, and the share actions use it
     * to get a fallback label when no track text is available.
     */
    int labelResId = -1;

    /**
     * Hold a sound request across the permission dialog or the write-settings round trip. -1 in
     * either means nothing is pending, and every outcome (grant, denial, cancel, completion)
     * resets both.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;

    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a new mode message replaces the text of the one on screen
     * instead of queuing a second toast.
     */
    private Toast toast = null;
    /**
     * Obtained in onCreate; all receivers here are registered on it in onStart and removed from it
     * in onStop, so they only hear broadcasts from this app process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Holds the most recent sync task so onStop can cancel it; it reads activity fields from a
     * background thread.
     */
    private CacheSyncTask cacheSyncTask;

    // Views
    private SeekBar seekBar;
    /**
     * These views are looked up lazily and looked up again whenever a field is null, for example
     * after onStop clears the title view.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Inflated by onCreateDialog for the track info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * activeColor tints the main controls and switched-on indicators, inactiveColor the
     * switched-off ones; applyThemeColors replaces both.
     */
    private int activeColor = 0xDFFFFFFF; // semi-transparent white
    private int inactiveColor = 0xDFFFFFFF; // semi-transparent white

    /**
     * Created in onCreate. savePlaybackPosition reads the first fully visible row from it, and
     * refreshPlaylistView scrolls it back there.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    // Services
    private AudioService audioService;
    /**
     * Null until cacheConnection connects. While it is null, the download and delete actions fall
     * back to starting AudioCacheService with an explicit intent.
     */
    private AudioCacheService audioCacheService;

    // Service connections and bound state
    private boolean audioServiceBound = false;
    /**
     * Set before bindService so a second onStart before onServiceConnected does not bind twice;
     * onStop resets it with the bound flag so the next onStart binds again.
     */
    private boolean bindRequested = false;
    private boolean cacheServiceBound;
    private CacheBinding cacheServiceHandle;

    // Menu item toggles
    private boolean ringtoneMenuEnabled = true;
    /**
     * These flags and the ringtone one above gate both the entries added in onCreateContextMenu
     * and the handling in onContextItemSelected.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * True keeps the share entry in the toolbar as an always-shown action with its own icon; false
     * removes it from the options menu.
     */
    private boolean shareActionVisible = true;

    // Track info fields
    java.lang.String trackInfoTitle;
    /**
     * These strings, with trackInfoTitle above, are the text of the track info dialog. They go
     * into the instance state bundle so an open dialog can be refilled after recreation.
     */
    java.lang.String trackInfoAlbum;
    java.lang.String trackInfoArtist;
    java.lang.String trackInfoYear;
    java.lang.String trackInfoShoutcast;
    java.lang.String trackInfoDescription;
    /**
     * Scroll offset of the dialog's scroll view. It is captured in onSaveInstanceState, reapplied
     * by a post in onPrepareDialog, and reset to 0 by showTrackInfo for each new track.
     */
    int trackInfoScrollY;
    /**
     * The item whose info is being fetched. It must be set before showDialog(DIALOG_PROGRESS),
     * because onPrepareDialog reads it to start the task. It is cleared when a result arrives or
     * the dialog is cancelled, and parcelled across recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info task; cancelling the progress dialog and onDestroy both cancel it.
     */
    TrackInfoTask currentTask;
    /**
     * isNewHtml compares a live item's uri against this value; when they are equal, the metadata
     * fetch is skipped and empty info is shown. Saved under the key "LastBad7Html".
     */
    volatile java.lang.String lastBadHtml;
    /**
     * True while the track info dialog is meant to be open. OK and cancel clear it, and a
     * recreated activity that had it set loads the saved playlist with a max age of 0.
     */
    boolean showingTrackInfo;

    // Status
    private java.lang.String statusText;
    /**
     * Phase of the pause blink; the blinker flips it on each run.
     */
    private boolean blinkVisible = false;
    /**
     * A Handler built with no Looper argument binds to the thread creating the activity, the main
     * thread, so work posted here from task callbacks runs on the UI thread.
     */
    private final android.os.Handler uiHandler = new android.os.Handler();
    private int lastRotation = -1;

    // Toggles the current time view while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each run shows the time view when the flag is true and hides it otherwise, then flips
        // the flag, so consecutive runs alternate. It is started on Paused, and stopBlinking ends
        // it with the view forced visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The activity's playlist. After the audio service connects it can be the very object the
     * service holds, and the manager's load and expand broadcasts replace it.
     */
    private Playlist playlist;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. It is
     * consumed once, by refreshPlaylistView or onServiceConnected, whichever first finds both the
     * playlist and the service present.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are available.
     */
    private boolean autoPlayPending;
    /**
     * Chooses between the manager's load or expand path and building the playlist directly from
     * resources. It is saved in the instance state so a recreated activity keeps its choice.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;

    // Playlist refresh menu item
    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh progress should be shown while the menu item did not exist yet;
     * onCreateOptionsMenu applies it once the item is created.
     */
    private boolean progressPending;
    /**
     * Whether the options menu keeps the refresh item; it is true only for expandable playlists.
     */
    private boolean needRefresh;

    /**
     * Builds "title (album, artist, year)" from the parts that are present, where the year goes
     * into the variable named shoutcast. For example title "Song", no album, artist "Band" and an
     * empty year give "Song (Band)", and a web uri U is then appended as "Song (Band) U". The
     * result is wrapped in the listening_to string, so a null item still yields that string with
     * an empty argument.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String shoutcast = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                // Single-bar OR without short-circuiting; all three flags are already computed, so
                // it matches using double bars.
                boolean hasExtras = hasAlbum | hasArtist | hasShoutcast;

                if (hasExtras) {
                    nowPlaying = title + " (";

                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                        }
                        if (hasShoutcast) {
                            nowPlaying += ", " + shoutcast;
                        }
                    } else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasShoutcast) {
                            nowPlaying += ", " + shoutcast;
                        }
                    } else if (hasShoutcast) {
                        nowPlaying += shoutcast;
                    }

                    nowPlaying += ")";
                } else {
                    nowPlaying = title;
                }

                // The web uri is appended after any parenthesis and separated by a space, so
                // shared text includes the track's link.
                if (item.hasWebUri()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An untitled item falls back to its uri alone; no web-uri check is made here, so
                // a blank uri leaves the text empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * True only when the service is bound and its playlist is the same as the local one per
     * Playlist.isSameAs. Transport buttons, the seek bar and the service broadcasts all use it to
     * decide whether the service state belongs to this screen.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null && playlist
                .isSameAs(audioService.getPlaylist()));
    }

    /**
     * True only with a bound cache service, a non-empty name, and an existing file at the path the
     * cache service gives for that name. CacheSyncTask calls it from its background thread.
     */
    private boolean cachedFileExists(java.lang.String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * A themeColor of -1 means take the text color of the toolbar theme; when that theme attribute
     * resolves to 0, activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and is replaced by the theme's secondary text color when a toolbar theme exists.
     * Playback buttons, title and times get the active color; the shuffle and repeat indicators
     * get the inactive one until their update methods retint them.
     */
    private void applyThemeColors(int themeColor) {
        if (themeColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this,
                        theme));
                activeColor = themeColor;
            }
        } else {
            activeColor = themeColor;
        }

        inactiveColor = activeColor;

        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(
                    this, theme), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalText = (TextView) findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    /**
     * The intent carries only the action and file name. The playlist itself goes through the
     * manager's static setCurrentPlaylist, which is called before startService so the value is in
     * place when the service handles the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.action.SAVE", null,
                this, Audio442222_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442222_playlist.json");
        Audio442222_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the playlist JSON with the given age limit. onCreate passes 0 while
     * track info is involved and one day otherwise. The answer arrives as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand from resources.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMs) {
        Intent intent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.action.LOAD", null,
                this, Audio442222_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442222_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMs);
        startService(intent);
    }

    // Save the list position and the playlist's playback state
    private void savePlaybackPosition() {
        // Without a layout manager there is no row to record, so neither the row nor the playback
        // state is saved.
        if (layoutManager == null) {
            return;
        }
        // NO_POSITION is returned when no row is fully visible, for example with an empty list; it
        // is stored as 0 so the restore scroll stays in range.
        int topPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (topPosition == RecyclerView.NO_POSITION) {
            topPosition = 0;
        }
        // getPreferences is this activity's private file, separate from getPrefs.
        // refreshPlaylistView reads listIndex back, and commit writes synchronously before onPause
        // returns.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putInt("listIndex", topPosition);
            if (playlist != null) {
                editor.putString("playerState", playlist.playerState
                        .name());
                editor.putInt("currentTrack", playlist.getCurrentIndex());
            }
            editor.commit();
        }
    }

    // Return the user's play mode preference for this app
    private ShuffleMode getShuffleMode() {
        // Reads the saved shuffle choice. Because a default name is supplied, valueOf either
        // returns a constant or throws IllegalArgumentException for an unknown stored name, so the
        // fallback chain runs only when getPrefs returns null: local playlist first, then the
        // service, then SEQUENTIAL.
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String shuffleString = prefs.getString("PLAYLIST_MODE",
                    ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(shuffleString);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    // Return the user's repeat mode preference for this app
    private RepeatMode getRepeatMode() {
        // Same pattern as getShuffleMode for the repeat choice: a stored name or OFF, with the
        // playlist or service fallback reached only when getPrefs returns null.
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String repeatString = prefs.getString("REPEAT_MODE",
                    RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatString);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; setShuffleMode and
     * setRepeatMode write it.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.jalvomex.nadadering.mobilelegends.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        // An AsyncTask instance can run only once, so each sync needs a fresh task; the field
        // keeps the newest one for onStop to cancel.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into the existing
     * one, then starts a cache sync and scrolls to the saved row. After that it handles at most
     * one pending autoplay request. In the condition, && binds tighter than ||, so playback starts
     * when the service is stopped, or when it is paused on a different playlist.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist,
                    R.layout.audio_list_row_audio442222));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Both the playlist and the service must exist, so whichever of this method and
        // onServiceConnected runs second consumes the autoplay request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The request is consumed even when playback was not started, for example when the
                // service is paused on this same playlist, so it never fires later.
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused()
                        && !isSamePlaylist) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Builds an empty playlist that carries the folder path, the current modes and the owner
     * class, and hands it to the manager's static slot. The intent then carries the resource array
     * ids, the file name and a flag to save after expanding. Completion comes back as
     * PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and both stop the progress indicator.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio442222_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio442222/playlist_867437_245788_442222";
        expander.source = PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio442222_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442222_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442222_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442222_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442222_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442222_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(intent);

        // Shows the progress indicator now, or defers it when the menu item does not exist yet.
        updateRefreshProgress();
    }

    /**
     * Collapses the refresh action view and drops any deferred request, so a later
     * onCreateOptionsMenu does not show progress again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * With the menu item present, its action view is expanded as a progress indicator and nothing
     * is deferred; without it, progressPending stays true so onCreateOptionsMenu can call this
     * again.
     */
    private void updateRefreshProgress() {
        boolean value = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            value = false;
        }

        progressPending = value;
    }

    /**
     * Runs in this order: controls and list set up, saved state restored, launch intent read,
     * playlist obtained or requested, then volume stream, ad, rotation and colors. The restore
     * must come before the playlist step, because the track info flags pick the load age and, on
     * recreation, the flags the manager branch keeps.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442222_activity_title);

        // The controls layout is inflated into the stub before the buttons are looked up, since
        // play, pause, prev, next and the indicators live in it.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // This leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            // If inflation returned nothing, the stub is hidden so it takes no space.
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

        // No null check here: the audio_main layout must contain R.id.recycler, and later code
        // calls getAdapter on this field directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id survives in the field only for this instance, so each create resolves it
        // again.
        if (labelResId == -1) {
            labelResId = ColorUtils.getLabelResId(this);
        }

        boolean restoringTrackInfo = false;

        // Restores the track info, the title text, the refresh flags and expandability. A saved
        // title is written back to the view at once so it survives rotation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState
                    .getBoolean("ShowingTrackInfo");
            // True when the dialog was open or a fetch was still running, which later selects a
            // load age of 0.
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState
                    .getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState
                    .getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState
                    .getInt("TrackInfoScrollY", 0);
            // statusText is replayed through setTrackTitle, which also stores it again in the
            // field.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState
                    .getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was asked for. A valid index is played once the service and
            // playlist are both ready; a recreated activity does not take it again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // The pending flag is cleared on every create, so only an explicit AutoPlayTrack index
        // triggers autoplay after launch.
        autoPlayPending = false;

        // When the manager is already loading or expanding, for instance for an earlier instance,
        // no second request is sent and the receiver will get the result. On a fresh create the
        // refresh flags are computed here; on recreation they come from the bundle. The progress
        // indicator is shown only while expanding.
        if (Audio442222_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audio442222_track_types,
                                R.array.Audio442222_track_files);
            }
            if (Audio442222_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        } else {
            // Otherwise expandable playlists are loaded from the saved JSON with an age limit, and
            // non-expandable ones are built directly.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio442222_track_types,
                    R.array.Audio442222_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAgeMs;
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAgeMs = 0;
                } else {
                    maxAgeMs = DateUtils.DAY_IN_MILLIS; // older than 24 hours
                }
                loadPlaylistWithMaxAge(maxAgeMs);
            } else {
                // Non-expandable path: the playlist is built on the main thread from the four
                // resource arrays and shown at once, with no manager broadcast involved.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio442222/playlist_867437_245788_442222";
                Playlist.PlaylistExpander tracks = expander.fromResources(this,
                        R.array.Audio442222_track_files,
                        R.array.Audio442222_track_titles,
                        R.array.Audio442222_track_descriptions,
                        R.array.Audio442222_track_types);
                tracks.source = PlaylistSource.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.ownerClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshPlaylistView();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is recorded once at creation.
        WindowManager windowManager = (WindowManager) this
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors; onToolbarSwatchReady may call this again later with
        // a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Refreshes the player type, binds both services once, registers the receivers, and paints the
     * controls with whatever state is known. The service is usually not connected yet at this
     * point, so the first paint shows the no-track state and onServiceConnected paints again.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Both services are bound together under one guard. Only the audio binding is tracked by
        // bindRequested; the cache binding sets its own flag in cacheConnection.
        if (!audioServiceBound && !bindRequested) {
            bindRequested = true;

            Intent intent = new Intent(
                    "com.jalvomex.nadadering.mobilelegends.audio.action.START", null, Audio442222.this,
                    AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The receivers are nulled in onStop, so each onStart builds and registers fresh ones.
        // This receiver takes state, now-playing text, position, track and error broadcasts from
        // the audio service.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            intentFilter
                    .addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter
                    .addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            intentFilter
                    .addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver,
                        intentFilter);
            }
        }

        // Registered for the ringtone service's success and error broadcasts.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver,
                        intentFilter);
            }
        }

        // Receives the manager's loaded, not-loaded, saved, expanded and error results for this
        // playlist.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter
                    .addAction("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter
                    .addAction("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter
                    .addAction("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver,
                        intentFilter);
            }
        }

        updatePlaybackUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only expandable playlists are refreshed on return. A manager status of EXPANDED re-runs the
     * expansion from resources, SAVED reloads the JSON if it is under a day old, and any other
     * status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refresh();

            PlaylistStatus status = Audio442222_PlaylistManager
                    .getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Writes every field that onCreate reads back. The parcel and the scroll offset are written
     * only when present, and onCreate then reads the defaults null and 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, so the restored dialog
        // reopens at the same place.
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
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState
                .putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Loads the content ad again when the base class reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Saves the visible row and playback state each time the activity leaves the foreground,
     * before it may be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();

        retainingInstance = false;
    }

    /**
     * Undoes onStart: saves the playlist, cancels the sync, unbinds, unregisters, and stops the
     * periodic UI updates.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Persist the expandable playlist unless the playlist manager is busy with it
        if (playlistExpandable && !Audio442222_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync reads activity fields from a worker thread, so it is cancelled before the
        // services it uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset along with the bound flag, which lets the next onStart bind
        // again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // progressUpdater stops reposting when seekBar is null, so clearing it here ends the
        // once-per-second position loop; the title view is looked up again on next use.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blink again after the next onStart.
        stopBlinking();

        stopRefreshProgress();
    }

    /**
     * Stops the blinker and forces the time visible so a paused blink never leaves it hidden. It
     * does nothing when the time view has not been looked up yet.
     */
    void stopBlinking() {
        if (blinker != null) {
            if (currentTimeView != null) {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels any running info fetch and drops the pending item and service reference before the
     * base class tears down.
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

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes this activity and the key "material" to the shared checker.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentReachability.isReachable(this, "material");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies audio_main, which must hold the ids onCreate looks up, including the recycler and
     * the music_controls stub.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Moves the local current index first, then reads the item through the adapter, so nothing
     * plays before refreshPlaylistView has attached one. With an item and a service, the service
     * gets this playlist and a play intent for the index. If not yet bound, the same intent is
     * used to bind, and the UI repaints on connection; otherwise it repaints now.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The adapter is null before the first refreshPlaylistView, and then item stays null and
        // nothing is sent to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }

        // startIndex and auto-play are reset on every play request so only the TRACK_INDEX extra
        // decides which track starts.
        if (item != null && audioService != null) {
            audioService
                    .setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService
                    .getPlayAction(), null, Audio442222.this,
                    audioService.getClass());
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces setTrackTitle to look the title view up again on the next update.
            trackTitleView = null;

            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks up the seek bar each time and does nothing without it. When the service is not playing
     * this playlist, every control is reset to zero and the no-track title. Otherwise, for a
     * prepared track, it fills in the max, the title, both times and schedules progressUpdater one
     * second ahead while playing. The seek listener is replaced on each call.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The list is redrawn on reset so row indicators stop showing another playlist's
            // state.
            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when the view is not yet found, no text was set,
                    // or it still shows no_track; this keeps an error message or other status on
                    // screen.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int timeMs = audioService.getCurrentPosition();
                    String timeString = "0:00";
                    // -1 from the service means the position is unknown, and the label then stays
                    // at 0:00 with the bar at the start.
                    if (timeMs != -1) {
                        seekBar.setProgress(timeMs);
                        timeString = TimeFormatter
                                .format(timeMs);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTime(timeString);
                    timeMs = audioService.getDuration();
                    if (timeMs != -1) {
                        timeString = TimeFormatter
                                .format(timeMs);
                    } else {
                        timeString = "0:00";
                    }
                    setTotalTime(timeString);
                    // Starts the periodic position loop; progressUpdater reposts itself while the
                    // service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater,
                                1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service plays this playlist;
                        // the time label follows the thumb whenever the service exists.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormatter
                                    .format(progress));
                        }
                    }
                });
                updatePlayPauseVisibility(audioService.isPlaying());
            }
        }
    }

    /**
     * Both time setters look the view up lazily and quietly skip when the layout has no such view.
     */
    private void setCurrentTime(java.lang.String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private void setTotalTime(java.lang.String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * statusText is recorded even when the view is missing, so onSaveInstanceState keeps the text
     * for the next creation.
     */
    private void setTrackTitle(java.lang.String titleString) {
        statusText = titleString;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(titleString);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playing and
     * the service plays this playlist, so a service busy with another playlist shows play here.
     */
    private void updatePlayPauseVisibility(boolean isPlaying) {
        boolean playing = (isPlaying && isPlayingCurrentPlaylist());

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
     * Click handler for the transport buttons and the shuffle and repeat indicators; a null view
     * is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        Intent intent = null;
        // Play gives the service this playlist and starts at the playlist's current index, or 0
        // without a playlist. Without a connected service the click does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService
                        .setPlaylist(playlist);
                audioService.startIndex = 0;
                intent = new Intent(audioService.getPlayAction(), null,
                        Audio442222.this, audioService.getClass());

                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next drive the service only when it plays this playlist. Otherwise they
            // move just the local current index and redraw the list, and nothing starts playing.
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getPreviousAction(), null,
                        Audio442222.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                intent = new Intent(audioService.getNextAction(), null,
                        Audio442222.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; anything other than SEQUENTIAL is treated as
            // on and switched off.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(
                        ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * One listener handles both buttons, told apart by the which argument; the cancel listener
     * covers back and outside touches, which call neither button.
     */
    private void showConfirmDialog(java.lang.String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create();
        dialog.show();
    }

    /**
     * Null or empty messages are dropped; otherwise the shared Toast gets the new text and is
     * shown again.
     */
    private void showToast(java.lang.String message) {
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
     * Sets the mode on the local playlist and shuffles it when turning shuffle on. The service's
     * playlist gets the same mode and is reshuffled only when hasSameOrder says its order differs
     * from the local one. Then the indicator, the saved preference and the optional toast are
     * updated.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, java.lang.String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (audioService != null) {
            pl = audioService.getPlaylist();
        }
        // When the service holds a different playlist object, its own mode changes too, so the
        // next track it picks follows the new setting.
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                boolean isSamePlaylist = false;
                if (playlist != null) {
                    isSamePlaylist = pl.hasSameOrder(playlist);
                }
                if (!isSamePlaylist) {
                    pl.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // The enum name is stored, which is what getShuffleMode passes to valueOf.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE tints the icon with the active color, SEQUENTIAL resets the icon and tints it
     * inactive.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color = inactiveColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told through its setter and the local playlist through its field; then the
     * indicator, the preference and the optional toast follow.
     */
    private void setRepeatMode(RepeatMode repeatMode, java.lang.String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * ONE_TRACK switches to the repeat-one icon; ONE_TRACK and ALL_TRACKS end tinted with the
     * active color, and OFF with the inactive one.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color = inactiveColor;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(
                            this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Inflates the menu, keeps or removes share, and keeps refresh only when needRefresh is set. A
     * deferred progress request is replayed now that the refresh item exists. The base overload is
     * then called with the inflater, the menu and false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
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
        // refreshMenuItem is nulled when the item is removed, so updateRefreshProgress defers
        // instead of touching a missing item.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each showing of the menu and checks the submenu entry that matches the saved
     * shuffle and repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_on;
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int id = R.id.repeat_mode_off;
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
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
                MenuItem repeatSubItem = subMenu.findItem(id);
                if (repeatSubItem != null) {
                    repeatSubItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar actions; anything left unhandled goes to the base class, whose answer
     * becomes the result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.goto_current_track:
                // Scrolls only when the service plays this playlist and is not stopped; otherwise
                // a toast says there is no current track.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped()) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    break;
                }
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                // The visible row is saved first so the rebuilt list scrolls back to it, then the
                // playlist is expanded again from resources.
                savePlaybackPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share: {
                java.lang.String nowPlaying = "";
                // The service's text is preferred while it has a prepared track. Otherwise the
                // local current item is described, then the fallback label.
                if (audioService != null && audioService.isPrepared()) {
                    java.lang.String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService
                            .getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else {
                    if (playlist != null
                            && (playlist.getCurrentIndex() != -1)) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        nowPlaying = formatNowPlaying(currentItem);
                    }
                }
                // When neither source gave text, the share falls back to the activity label
                // wrapped in listening_to.
                if (nowPlaying.length() == 0) {
                    java.lang.String title = ColorUtils.getLabel(this,
                            labelResId);
                    nowPlaying = getString(R.string.listening_to, title);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        nowPlaying);
                startActivity(shareIntent);
                break;
            }
            // The repeat entries need a playlist; without one they count as unhandled and go to
            // the base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // The shuffle entries apply the mode but still report unhandled, so the base class
            // also sees them and its return value is used.
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                handled = false;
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

    /**
     * Builds the two managed dialogs; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_PROGRESS: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and removes the dialog, so the
                // next request creates a new one.
                progressDialog
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (currentTask != null) {
                                    currentTask.cancel(true);
                                    currentTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_PROGRESS);
                                }
                            }
                        });
                return progressDialog;
            }
            // The inflated view is kept in a field because onPrepareDialog fills it and
            // onSaveInstanceState reads its scroll. Both OK and cancel mark the dialog as closed.
            case DIALOG_TRACK_INFO: {
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
        }
        return super.onCreateDialog(id);
    }

    /**
     * Called on every showDialog. For track info it fills each section and hides its heading, line
     * and text when that field is empty. For progress it starts the fetch that will end in
     * showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Only filled while marked as showing, so a dialog restored after the flag was
                // cleared keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {

                    TextView textView = (TextView) trackInfoView
                            .findViewById(R.id.title_text);
                    if (textView != null) {
                        java.lang.String title = trackInfoTitle;
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }

                    View heading = trackInfoView
                            .findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.artist_text);
                    // Artist, album and year are set to empty strings by showTrackInfo, so on that
                    // path their sections are hidden.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null
                            && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView
                            .findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView
                            .findViewById(R.id.description_text);
                    if (trackInfoDescription != null
                            && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout, when the content
                            // height is known; otherwise scrollTo would be limited by a not yet
                            // measured view.
                            final ScrollView scrollView = (ScrollView) trackInfoView
                                    .findViewById(R.id.scrollview);
                            if (scrollView != null) {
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case DIALOG_PROGRESS: {
                // Live items fetch station metadata unless their uri equals lastBadHtml, in which
                // case empty info is shown at once. Other items read tags from a bundled asset or
                // from their uri with a stream task. Every successful start stores the task in
                // currentTask so cancel and onDestroy can stop it.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLive()) {
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(
                                    new Audio442222$16(this, item));
                            currentTask = metadataTask;
                            metadataTask.execute(new java.lang.String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio442222$17(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            currentTask = assetTask;
                            try {
                                java.lang.String path = item.uri;
                                // Assets live under the playlist folder: folder "Audio" and uri
                                // "a.mp3" open "Audio/a.mp3", and a null or empty folder opens the
                                // uri as is.
                                java.lang.String category = playlist != null ? playlist.folder : null;
                                if (category != null && !"".equals(category)) {
                                    path = category + "/" + path;
                                }
                                AssetFileDescriptor descriptor = getAssets()
                                        .openFd(path);
                                assetTask
                                        .execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException e) {
                                // When opening fails, the fetch state is cleared before posting so
                                // a later request starts clean.
                                e.printStackTrace();
                                currentTask = null;
                                pendingItem = null;
                                if (uiHandler != null) {
                                    uiHandler.post(new Audio442222$18(this, item));
                                }
                                return;
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            currentTask = streamTask;
                            streamTask.execute(new java.lang.String[]{item.uri});
                        }
                    }
                } else {
                    if (uiHandler != null) {
                        uiHandler.post(new Audio442222$19(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Clears the fetch state at once, then does the UI work through uiHandler on the main thread
     * whatever thread calls it. It removes the progress dialog, fills the info fields from the
     * item and metadata, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        currentTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    java.lang.String shoutcastText = "";
                    // Identity comparison with the shared empty instance; only real metadata adds
                    // the song line and the listener block.
                    if (metadata != null
                            && metadata != TrackMetadata.empty()) {
                        java.lang.String eol = System
                                .getProperty("line.separator");
                        // The song is placed under the item title after a blank line: "Station",
                        // eol, eol, "Song".
                        if (metadata.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol
                                    + metadata.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A nonzero status selects the online text, 0 the offline one; the lines
                        // that follow add listeners, peak, maximum and bitrate, each on its own
                        // line.
                        int statusResId = metadata.status != 0 ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        shoutcastText = getString(statusResId) + eol
                                + getString(
                                R.string.metadata_current_listeners,
                                metadata.currentListeners,
                                metadata.uniqueListeners)
                                + eol
                                + getString(
                                R.string.metadata_peak_listeners,
                                metadata.peakListeners)
                                + eol
                                + getString(
                                R.string.metadata_max_listeners,
                                metadata.maxListeners)
                                + eol
                                + getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;

                    // Cleared so onPrepareDialog hides those sections for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog comes after all fields are set because onPrepareDialog reads
                    // them.
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml. For example, with lastBadHtml
     * null and uri "x" it returns true, and a null uri returns false, which leads to the empty
     * info dialog.
     */
    private boolean isNewHtml(java.lang.String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    // Brings the service's playlist in line with a newly loaded one
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Both callers assign the new playlist to the field first, so matches also compares the
        // service's playlist with the new one. When the service plays some other playlist the
        // method returns and leaves it alone. Otherwise the new playlist inherits the service's
        // current track and player state, and then the service is given the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Position repair runs only when matches is false but isSameAs is true.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the item the service
                    // reports. For example, if index 3 now holds a different item, the item is
                    // searched by identity, then by uri, and -1 means not found.
                    int newPosition = servicePlaylist.getCurrentIndex();
                    if (newPosition == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(newPosition),
                            audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            newPosition = newPlaylist.indexOf(item);
                            if (newPosition == -1) {
                                newPosition = newPlaylist.indexOfUri(item.uri);
                            }
                        } else {
                            newPosition = -1;
                        }
                    }
                    // An index that is not valid, such as -1, leaves the new playlist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(newPosition)) {
                        newPlaylist.setCurrentIndex(newPosition);
                    }
                }
                // Copies the player state so the list shows the same playing or paused state the
                // service has.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, java.lang.String[] permissions,
                                           int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            // Request codes are the menu codes 1 to 3 from applySoundWithPermission. Code 3 maps
            // to TYPE_ALARM here.
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        // The pending request is cleared after every result, including codes passed on to the base
        // class.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Records the request first, because a permission request ends in onRequestPermissionsResult
     * and needs the item index. Without storage permission it asks, with a rationale dialog when
     * Android advises one, and returns. With permission it applies the sound now. The soundType (1
     * to 3) doubles as the request code.
     */
    private void applySoundWithPermission(final int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        // Checks WRITE_EXTERNAL_STORAGE; setTrackAsSound also requires mounted external storage.
        if (android.support.v4.content.ContextCompat
                .checkSelfPermission(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio442222.this,
                                                new java.lang.String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                // Requesting directly when no rationale is advised; the result arrives in
                // onRequestPermissionsResult with soundType as its code.
                ActivityCompat.requestPermissions(this,
                        new java.lang.String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        soundType);
            }
            return;
        }

        // Menu groups 1, 2 and 3 map to the ringtone, notification and alarm types
        switch (soundType) {
            case 1:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setTrackAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Cleared after a direct apply as well, so a later write-settings return does not repeat
        // it.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False only for a TelephonyManager reporting PHONE_TYPE_NONE; a missing TelephonyManager
     * counts as having phone support.
     */
    private boolean hasPhoneSupport() {
        boolean result = false;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);
        if (telephonyManager == null
                || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            result = true;
        }
        return result;
    }

    /**
     * Records the request, then asks the user whether to open the system screen for this package's
     * write-settings permission. onActivityResult resumes from there; declining or cancelling
     * clears the request.
     */
    private void requestWriteSettingsWithPermission(final int soundType, int itemIndex) {
        pendingSoundType = soundType;
        pendingItemIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                // Started for a result so onActivityResult can check the
                                // permission again on return.
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingSoundType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * On return from write settings, the pending request continues through
     * applySoundWithPermission, which may still ask for storage permission. If the permission is
     * still missing, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingItemIndex != -1) {
                        applySoundWithPermission(pendingSoundType, pendingItemIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Takes the RingtoneManager types, not the menu codes. Passing 3 or any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int resId;

        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(resId);
    }

    /**
     * Checks run in this order: external storage mounted, playlist present, valid index, not a
     * live stream, and phone support for TYPE_RINGTONE. Each failure shows a toast, and only a full
     * pass starts SetRingtoneService.
     */
    private void setTrackAsSound(int itemIndex, int type) {
        // Each failed check ends with a toast, so the user always learns why nothing was set.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null) {
                    if (item.type
                            .isLive()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The ringtone is refused on devices without telephony. Notification and alarm
                    // sounds are still allowed there.
                    if (!hasPhoneSupport() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Hands the item, folder and system sound type to SetRingtoneService, which
                    // reports back through the RINGTONE_SET and ERROR broadcasts registered in
                    // onStart.
                    Intent intent = new Intent(this,
                            SetRingtoneService.class);
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra(
                            "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Always yields "audio_event".
     */
    private static java.lang.String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position of the selected track
        int listPosition = item.getItemId();
        // An item id of -1 carries no track position, so the base class handles it.
        if (listPosition == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int group = item.getGroupId();
        switch (group) {
            // pendingItem must be set before showDialog, because onPrepareDialog for the progress
            // dialog reads it to start the fetch.
            case MENU_ITEM_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(listPosition);
                    if (audioItem != null) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                return true;
            // The three sound entries first need write-settings permission when it is missing,
            // then storage permission; the soundType passed is the menu group 1 to 3.
            case MENU_ITEM_RINGTONE:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(1, listPosition);
                    } else {
                        requestWriteSettingsWithPermission(1,
                                listPosition);
                    }
                }
                return true;
            case MENU_ITEM_NOTIFICATION_SOUND:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(2, listPosition);
                    } else {
                        requestWriteSettingsWithPermission(2,
                                listPosition);
                    }
                }
                return true;
            case MENU_ITEM_ALARM_SOUND:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        applySoundWithPermission(3, listPosition);
                    } else {
                        requestWriteSettingsWithPermission(3,
                                listPosition);
                    }
                }
                return true;
            case MENU_ITEM_SHARE:
                // Shares text for the pressed row rather than the playing track, with the same
                // label fallback as the toolbar share.
                if (shareMenuEnabled) {
                    java.lang.String nowPlaying = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(listPosition);
                        if (audioItem != null) {
                            nowPlaying = formatNowPlaying(audioItem);
                            if (nowPlaying.length() == 0) {
                                java.lang.String title = ColorUtils.getLabel(this,
                                        labelResId);
                                nowPlaying = getString(R.string.listening_to,
                                        title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlaying);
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
                        startActivity(intent);
                    }
                }
                return true;
            // Both play ids start the pressed row through playTrackAt.
            case MENU_ITEM_PLAY:
            case MENU_ITEM_PLAY_ALT:
                playTrackAt(listPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            case MENU_ITEM_PAUSE:
                // Pause and stop act only on the row the service is currently playing in this
                // playlist; any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getPauseAction(), null,
                            Audio442222.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_ITEM_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(listPosition)) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    intent = new Intent(audioService.getStopAction(), null,
                            Audio442222.this, audioService.getClass());
                    startService(intent);
                }
                return true;
            case MENU_ITEM_RESET_POSITION:
                // For the row that is playing, the service seeks to 0 and any stored value for its
                // uri is set to 0. For any other row only the cache value is reset, which needs
                // the cache service. The list is redrawn when something was cleared.
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService
                            .getPlaylist()) && playlist.isCurrentIndex(listPosition);
                    boolean cleared = false;
                    if (isCurrentTrack) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setIntValue(
                                    playlist.getUri(listPosition), 0);
                        }
                        cleared = true;
                    } else if (audioCacheService != null) {
                        audioCacheService
                                .setIntValue(playlist.getUri(listPosition), 0);
                        cleared = true;
                    }
                    if (cleared) {
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            case MENU_ITEM_DOWNLOAD:
                // Only cacheable, non-live items are downloaded. With the bound cache service the
                // uri is queued; otherwise AudioCacheService is started with a DOWNLOAD intent
                // that has auto-play off.
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(listPosition);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLive()) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .queueDownload(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent
                                    .putExtra(
                                            "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                            audioItem.uri);
                            cacheIntent
                                    .putExtra(
                                            "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
                                            false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            case MENU_ITEM_DOWNLOAD_AND_PLAY:
                // Builds an AudioService PLAY intent for this row, with the playlist id, the
                // manager prefix, an optional title and a PendingIntent that reloads the saved
                // playlist. It is wrapped in a PendingIntent and handed with the uri to the cache
                // service download, or to a DOWNLOAD intent with auto-play on.
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(listPosition);
                    if (audioItem != null && audioItem.isCacheable()
                            && !audioItem.type.isLive()) {
                        // PendingIntents whose intents are equal and whose request codes match
                        // refer to the same token, so a fresh id keeps each download's play intent
                        // separate.
                        int requestId = IdGenerator.next();
                        Playlist pl = playlist;
                        java.lang.String title = audioItem.title;
                        intent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null,
                                this, AudioService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                                listPosition);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE",
                                0);
                        if (pl != null) {
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", pl.id);
                        }
                        intent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio442222_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", title);
                        }
                        // The reload intent gets its own id so its PendingIntent is separate from
                        // the player one.
                        Intent loadIntent = Audio442222_PlaylistManager.buildLoadIntent(
                                this, "Audio442222_playlist.json");
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(),
                                        loadIntent, 0));
                        PendingIntent player = PendingIntent.getService(this,
                                requestId, intent, 0);
                        // A null PendingIntent means the play request cannot be built, and the
                        // user sees an error toast instead of a download.
                        if (player != null) {
                            if (audioCacheService != null) {
                                audioCacheService.download(
                                        audioItem.uri, false, true,
                                        player);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent
                                        .putExtra(
                                                "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                                audioItem.uri);
                                cacheIntent
                                        .putExtra(
                                                "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY",
                                                true);
                                cacheIntent
                                        .putExtra(
                                                "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT",
                                                player);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        Toast.makeText(
                                this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }
                return true;
            case MENU_ITEM_CANCEL_DOWNLOAD:
                // Cancelling a download needs the bound cache service and has no intent fallback,
                // unlike delete.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist
                            .getItem(listPosition);
                    if (audioItem != null) {
                        audioCacheService
                                .cancelDownload(audioItem.uri);
                    }
                }
                return true;
            case MENU_ITEM_DELETE:
                // Deletion uses the bound cache service when available and otherwise starts it
                // with a DELETE intent for the uri.
                if (playlist != null) {
                    AudioItem audioItem = playlist
                            .getItem(listPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService
                                    .deleteFromCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent(
                                    "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent
                                    .putExtra(
                                            "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
                                            audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored; a tap on a row plays it.
        if (position < 0) {
            return;
        }
        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, int position) {
        // Builds the long-press menu for a valid row. The group id selects the action and the item
        // id carries the row position, which onContextItemSelected reads back.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
            // The track info entry is added only for a real item, because the handler needs the
            // item to fetch its details.
            menu.add(MENU_ITEM_TRACK_INFO, position, 0,
                    R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry is offered only with phone support, matching the refusal in
        // setTrackAsSound.
        if (ringtoneMenuEnabled && hasPhoneSupport()) {
            menu.add(MENU_ITEM_RINGTONE, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(MENU_ITEM_NOTIFICATION_SOUND, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(MENU_ITEM_ALARM_SOUND, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(MENU_ITEM_SHARE, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchTitleColor, int buttonColor) {
        // A swatch title color of -1 keeps the controls background; the button color goes to
        // applyThemeColors, where -1 again means the theme color.
        if (swatchTitleColor != -1) {
            toolbarColor = swatchTitleColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(buttonColor);
    }

    /**
     * On connection the service is taken from the binder's reference and the UI repainted, and the
     * pause blink starts if it is paused on this playlist. The two playlists are then reconciled,
     * any autoplay request is served, and the indicators are set from the saved modes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder holds the service through a reference whose get may return null, which is
            // why the later blocks check audioService again.
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            // An empty or missing service playlist gets the local one. When both are the same
            // playlist, the activity adopts the service's instance so index changes the service
            // makes show in the list.
            if (playlist != null && audioService != null) {
                Playlist pl = audioService.getPlaylist();
                if (pl == null || pl.size() == 0) {
                    audioService
                            .setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                } else {
                    boolean isSamePlaylist = playlist.isSameAs(pl);
                    if (isSamePlaylist) {
                        // After this the local field and the service share one Playlist object, so
                        // mode changes on either reach both.
                        playlist = pl;
                        audioService
                                .startIndex = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // Same precedence as refreshPlaylistView: play when stopped, or when paused on
                // another playlist. The track-0 branch here plays without that check.
                if (autoPlayTrack >= 0) {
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

            // Indicators are set here because the colors and modes are only reliable once the
            // service state is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the bound flag is cleared; the service reference stays, so other code keeps calling
        // the last instance.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
        }
    };

    /**
     * Refreshes the bar and the time label once a second while the service plays, and stops when
     * the service or the seek bar is gone or playback halts. For a -1 position the bar gets -1,
     * which ProgressBar clamps to 0, and the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int timeMs = audioService.getCurrentPosition();
                java.lang.String timeString = "0:00";
                if (timeMs != -1) {
                    seekBar.setProgress(timeMs);
                    timeString = TimeFormatter.format(timeMs);
                } else {
                    seekBar.setProgress(timeMs);
                }
                setCurrentTime(timeString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * On connection the cache service is pointed at the shared cache file, this playlist's file is
     * merged into it, and a sync brings the rows in line.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService
                    .useCache("audio_cache.dat");
            audioCacheService
                    .mergeCache("Audio442222_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheServiceHandle = null;
        }
    };

    /**
     * Activity type reported to the base class for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442222_activity_title);
    }

    /**
     * Runs on a worker thread and reads activity fields directly. It brings each row's cache entry
     * in line with the files on disk and, when bound, with the service's playback state. It
     * returns whether anything changed, and onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio442222 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean cacheChanged = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // The settings are read once per run, so a change during the loop takes effect on
                // the next sync.
                boolean allowCacheUse = CacheSettings.isCacheEnabled();
                boolean allowQueuedDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlaylistCurrent = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());
                    // The current item is taken from the service only when the service plays this
                    // playlist, so rows of another playlist are never marked as playing.
                    AudioItem currentItem = isPlaylistCurrent
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist
                            .size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist
                                .getItem(i);
                        if (item != null) {
                            java.lang.String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // A cached entry whose file is gone, or whose cache use is off, is
                            // uncached. A DOWNLOADED entry becomes cached when its file exists and
                            // reverts to NONE otherwise.
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(allowCacheUse && activity.cachedFileExists(uri))) {
                                        activity.audioCacheService.setCached(uri, false);
                                        cacheChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowCacheUse && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService
                                                .setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED entries are queued again when auto-download is allowed
                                // and the item can be cached. A PLAYING or STREAMING entry that is
                                // not the service's current row becomes STOPPED.
                                if (allowQueuedDownloads
                                        && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable()
                                            && !item.type
                                            .isLive()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlaylistCurrent || !isCurrent)) {
                                    activity.audioCacheService.setState(uri,
                                            CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The service's current row mirrors its state: STREAMING or PLAYING
                            // while playing, PAUSED while paused; when stopped the entry is left
                            // as it is.
                            if (isPlaylistCurrent && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService
                                                .setState(uri,
                                                        CacheItem.CacheState.PLAYING);
                                    }
                                    cacheChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService
                                            .setState(uri,
                                                    CacheItem.CacheState.PAUSED);
                                    cacheChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run, and entries that need no change
                    // are skipped with continue so they do not count as changes.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            java.lang.String uri = item.uri;
                            if (activity.audioCacheService
                                    .contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService
                                        .getItem(uri);
                                if (cacheItem.cached) {
                                    if (allowCacheUse && activity.cachedFileExists(uri)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowCacheUse && activity.cachedFileExists(uri)) {
                                        activity.audioCacheService
                                                .setCached(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri,
                                                CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxed in the condition below; the task only returns a Boolean, so the cast holds.
            Boolean updated = (Boolean) result;
            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates the
     * controls for the new state, redraws the rows and starts a cache sync; the other actions
     * update position, title or error text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String action = intent.getAction();
            boolean isPlaylistCurrent = isPlayingCurrentPlaylist();
            if (!isPlaylistCurrent) {
                return;
            }
            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED"
                    .equals(action)) {
                java.lang.String stateString = intent
                        .getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // valueOf throws when the state extra is missing or names no PlaybackState
                // constant.
                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateString);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService
                                    .getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // The seek bar may have been cleared by onStop, so it is looked up again
                        // before reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        // A stopped player clears the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Rows are redrawn on every state change so their per-track indicators follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // The position is used only when the seek bar is known; a missing extra reads as
                // 0.
                if (seekBar != null) {
                    int timeMs;
                    timeMs = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(timeMs);
                    java.lang.String timeString = TimeFormatter
                            .format(timeMs);
                    setCurrentTime(timeString);
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
                // An empty text is shown as no_track. A non-empty one is blanked when the service
                // is stopped and the title is not already no_track.
                java.lang.String nowPlaying = intent
                        .getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null
                            && (audioService.getState() == AudioService.PlaybackState.Stopped)
                            && (statusText != null && !statusText.equals(getString(R.string.no_track)))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED"
                    .equals(action)) {
                // Nothing to update for a track change
            } else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR"
                    .equals(action)) {
                // A non-null error message replaces the title; a missing one leaves the title as
                // it is.
                java.lang.String errorMessage = intent
                        .getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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
        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String action = intent.getAction();
            if (!"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Installs playlists that the manager loaded or expanded, expands from resources when loading
     * failed, and stops the refresh progress on completion or expand errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            java.lang.String action = intent.getAction();
            if ("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided before the field is replaced: true when the service is connected and its
                // playlist is null or the same as the old local one. A null service gives false.
                boolean isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager's result takes the saved modes, then the service sync, list refresh
                // and indicators follow.
                Playlist pl = Audio442222_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist is saved again through the manager.
                    savePlaylist();

                    // isSamePlaylist can only be true with a connected service, so the service is
                    // non-null here.
                    if (isSamePlaylist) {
                        audioService
                                .setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too old saved file leads to rebuilding the playlist from the
                // resource arrays, which also shows the refresh progress.
                expandPlaylist();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same steps as the load case except the save, since the expand intent asks the
                // manager to save after expanding. Progress stops even when no playlist came back.
                boolean isSamePlaylist = true;
                if (audioService == null
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist)) {
                    isSamePlaylist = false;
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio442222_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isSamePlaylist) {
                        audioService
                                .setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops the refresh indicator started by expandPlaylist.
                stopRefreshProgress();
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("com.jalvomex.nadadering.mobilelegends.Audio442222.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                java.lang.String statusString = intent
                        .getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant; only
                    // expand errors stop the progress indicator.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
