/*
 * Runs an audio player screen. A RecyclerView shows the playlist, and play, pause, previous, next,
 * shuffle and repeat controls sit beside it. Playback is delegated to AudioService and caching to
 * AudioCacheService, both bound in onStart and unbound in onStop. The playlist is either built
 * directly from the track resource arrays in onCreate, or loaded and expanded by
 * Audio442335_PlaylistManager, whose results come back as local broadcasts. The activity and the
 * service try to hold one shared Playlist object, so the list's current index and modes stay in
 * step with the player. A row's context menu adds track info, sharing, cache downloads, and
 * setting a track as ringtone, notification or alarm sound after a permission flow.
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
 * Receives row clicks and row context menus from PlaylistAdapter; refreshAdapter passes this
 * activity as the adapter's context and listener arguments. The View.OnClickListener part handles
 * the transport and mode buttons wired up in onCreate.
 */
public class Audio442335 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids passed to showDialog. onCreateDialog builds each dialog once, and onPrepareDialog fills
     * or starts it before every show. GETTING_TRACK_INFO_DIALOG starts the metadata lookup, and
     * showTrackInfo then swaps it for TRACK_INFO_DIALOG.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int GETTING_TRACK_INFO_DIALOG = 3;

    /**
     * Sound request types. They serve as context-menu group ids, as the requestCode field, and as
     * the permission request code, and onRequestPermissionsResult maps them to RingtoneManager
     * types. The other group ids used in onContextItemSelected (4, 6, 11 to 19) must stay distinct
     * from them.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION = 2;
    private static final int ALARM = 3;
    /**
     * Request code for the system write-settings screen. When that screen returns,
     * onActivityResult continues the pending sound request if writing is now allowed.
     */
    private static final int REQUEST_CHANGE_SETTINGS = 50;

    /**
     * Keys in the activity's own preferences from getPreferences, which savePlaybackState writes.
     * refreshAdapter reads LIST_INDEX back to restore the scroll position.
     */
    final static private String PLAYLIST_STATE = "playerState";
    final static private String LIST_INDEX = "listIndex";
    final static private String CURRENT_TRACK = "currentTrack";
    /**
     * Named preferences file, separate from getPreferences. It holds the shuffle and repeat mode
     * names under PLAYLIST_MODE and REPEAT_MODE, so the chosen modes survive restarts.
     */
    final static private String PREFS_FILENAME = "com.jalvomex.nadadering.mobilelegends.AudioActivity";
    final static private String PLAYLIST_MODE = "PLAYLIST_MODE";
    final static private String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Starting value of the feature flags below. ringtoneEnabled, notificationEnabled,
     * alarmEnabled and shareEnabled each gate one context-menu entry, and shareInMenu decides
     * whether share shows in the action bar or is removed.
     */
    private static boolean defaultEnabled = true;
    /**
     * Static, so it is shared by every instance of this screen. isParentReachable asks it, with
     * the "material" key, whether the parent screen can be reached.
     */
    private static final AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();

    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can outlive
     * an unbind in onStop. Most methods test it for null because the controls can be used before
     * the bind completes.
     */
    private AudioService audioService;
    /**
     * Registration handles for the three local receivers. Each is non-null only between onStart
     * and onStop, and that null check keeps one registration per start.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Latest cache-state sync; onStop cancels it. Its doInBackground reads this activity's fields
     * from a worker thread.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of the track-info dialog, kept so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Contents of the track-info dialog, filled by setTrackInfo. They are saved in
     * onSaveInstanceState and read back in onCreate, so the dialog can be rebuilt with the same
     * text and scroll offset after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up. It is set before GETTING_TRACK_INFO_DIALOG is shown,
     * saved as a Parcelable across recreation, and cleared by showTrackInfo, by cancelling the
     * progress dialog, or in onDestroy.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled if the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * Compared by isNewBadHtml with a live stream's uri. When they are equal, the live metadata
     * fetch is skipped and the dialog shows empty metadata. volatile makes a write from one thread
     * visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded by the playlist manager. In that case the
     * list arrives by broadcast instead of being built in onCreate, onStop saves it, and onRestart
     * may refresh it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist. It is reset to false
     * after the attempt, so the start happens at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance, which runs when the activity is torn
     * down for a configuration change, and false again in onPause.
     */
    private boolean lastRotation;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that a refresh animation was requested before the menu's refresh item existed.
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is open. OK and cancel clear it, so a recreated activity
     * reopens the dialog only if it was still showing.
     */
    boolean showingTrackInfo;
    /**
     * List shown in the RecyclerView. After onServiceConnected or syncPlaylist it can be the very
     * object the service holds, so setCurrentIndex or mode changes on it can reach the player too.
     */
    private Playlist playlist;
    private CacheBinding cacheHelper;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    //
    //  The play and pause imagebuttons replace each other in the same
    // space. One is always gone while the other is shown.
    //
    private ImageButton playButton;
    private ImageButton pauseButton;
    int labelResId = -1;
    /**
     * Sound type and row position of a sound request waiting on a permission. Both return to -1
     * when the request completes, is declined, or the dialog is cancelled.
     */
    private int requestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type read from PodcastPreferences at each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One toast reused by showToast, so a new mode message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tints for the controls. applyControlColors sets both, and the shuffle and repeat indicators
     * switch between them to show on and off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * bindPending keeps onStart from issuing a second bind while one is in flight. onStop resets
     * both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = defaultEnabled;
    private boolean notificationEnabled = defaultEnabled;
    private boolean alarmEnabled = defaultEnabled;
    private boolean shareEnabled = defaultEnabled;
    private boolean shareInMenu = defaultEnabled;
    /**
     * Next visibility the blink tick will apply to the current-time label; each tick flips it.
     */
    private boolean textVisible = false;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. showTrackInfo uses it to reach the dialogs from task callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate, -1 if no default display was returned.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Whichever of
     * onServiceConnected or refreshAdapter first sees both the playlist and the service consumes
     * it and resets it to -1.
     */
    private int autoPlayIndex = -1;

    /**
     * Makes the activity and the service share one playlist once the audio service binds. If the
     * service already holds the same list, the activity adopts the service's object. If the
     * service holds nothing, it receives the activity's list. A pending auto-play then starts.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            // Runs before the playlist comparison below, so the controls immediately show either
            // the service's position or the no-track state when the service plays another list.
            refreshPlaybackUi();
            // isPlayingCurrent has already checked audioService, so this resumes the paused-time
            // blink only for this screen's list.
            if ( audioService != null && isPlayingCurrent() &&
                    audioService.getState() == AudioService.PlaybackState.Paused ) {
                startBlinking();
            }
            if ( playlist != null && audioService != null ) {
                Playlist serviceList = audioService.getPlaylist();
                if ( serviceList != null && serviceList.size() != 0 ) {
                    // Adopting serviceList rather than keeping the local copy puts one object in
                    // both places, so the current index, modes and player state stay in step.
                    if ( playlist.isSameAs( serviceList ) ) {
                        playlist = serviceList;
                        // Every hand-over to the service in this class resets startIndex to 0, and
                        // most also switch auto-play off, as playTrack and the pause and stop menu
                        // actions do.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if ( adapter != null ) adapter.setPlaylist( serviceList );
                    }
                } else {
                    // An empty or absent service list is replaced by this screen's list, without
                    // starting playback.
                    audioService.setPlaylist( playlist );
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                }

                // autoPlayIndex from the launching intent wins over autoPlayPending. Both are
                // reset so the start happens once, not on every later bind. As in the list refresh,
                // the track starts only when the service is stopped, or paused on another list.
                if ( autoPlayIndex >= 0 ) {
                    // Start rule shared with refreshAdapter. Example: service stopped → track
                    // autoPlayIndex plays. Service paused on another list → it plays. Service
                    // paused on this list, or already playing → nothing starts, but the index is
                    // still consumed.
                    boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                    if ( audioService.isStopped() ||
                            (audioService.isPaused() && !sameList) ) playTrack( autoPlayIndex );
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrack( 0 );
                    autoPlayPending = false;
                }
            }
            // Indicators are drawn from the saved modes, not from the service, so they agree with
            // the preferences file.
            updateIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag changes; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            // useCache selects the common cache file first, then mergeCache folds this screen's
            // own cache file into it. The sync started next reads the merged state.
            audioCacheService.useCache( "audio_cache.dat" );
            audioCacheService.mergeCache( "Audio442335_cache.dat" );
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };
    /**
     * Each tick flips the current-time label between visible and invisible to mark a paused track.
     * stopBlinking stops the timer and forces the label back to visible.
     */
    private BlinkTimer blinkAnimator = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView == null) return;
            currentTimeView.setVisibility(textVisible ? View.VISIBLE : View.INVISIBLE);
            textVisible = !textVisible;
        }
    });
    /**
     * Polls the playback position once a second, re-posting itself on the seek bar while the
     * service plays. It stops on its own once isPlaying is false or the seek bar is gone, and
     * refreshPlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;
            if (seekBar != null) {
                final int progressValue = audioService.getCurrentPosition();
                // The service reports -1 when it has no position. That value goes to the bar
                // unchanged, and the label shows 0:00 instead of a formatted time.
                if (progressValue != -1) {
                    seekBar.setProgress(progressValue);
                    setCurrentTimeText(TimeFormatter.format(progressValue));
                } else {
                    seekBar.setProgress(progressValue);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item, wrapped in R.string.listening_to. A title gets its
     * non-empty artist, album and year in brackets, joined with ", ". Example: title "Intro",
     * artist "Band", album "Live" → "Intro (Band, Live)". A web uri is appended after a space.
     * With no title, the uri alone is used, or an empty string when that is empty too.
     */
    private String buildListeningText( AudioItem audioItem ) {
        String listeningText = "";
        if ( audioItem != null ) {
            String title = audioItem.title;
            if ( title != null && title.length() > 0 ) {
                String artist = audioItem.artist, album = audioItem.album, year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0,
                        hasAlbum = album != null && album.length() > 0,
                        hasYear = year != null && year.length() > 0;

                // Bracket order is artist, album, year, and missing parts leave no stray comma.
                // Example: only album "Live" → "Intro (Live)".
                if ( hasArtist || hasAlbum || hasYear ) {
                    title += " (";
                    if ( hasArtist ) {
                        title += artist;
                        if ( hasAlbum ) title += ", " + album;
                        if ( hasYear ) title += ", " + year;
                    } else {
                        if ( hasAlbum ) {
                            title += album;
                            if ( hasYear ) {
                                title += ", " + year;
                            }
                        } else {
                            if ( hasYear ) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                if ( audioItem.hasWebUri() ) {
                    // title is non-empty on this path, so the space always separates it from the
                    // uri.
                    if ( title.length() > 0 ) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                listeningText = title;
            } else {
                String uri = audioItem.uri;
                if ( uri != null && uri.length() > 0 ) {
                    listeningText = audioItem.uri;
                }
            }
        }
        return getString( R.string.listening_to, listeningText );
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false; // This OVERRIDES the default behavior!!!!!!!!!!!!!!!!!!!
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //region Playlist
    private void expandPlaylist() {
        Intent intent = new Intent( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio442335_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
        expander.path = "Audio442335/playlist_867437_245788_442335";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The list is placed in the manager's static slot before startService, so it is there when
        // the EXPAND request is handled.
        Audio442335_PlaylistManager.setSharedPlaylist( expander.build() );
        // Resource ids are passed rather than the arrays themselves; the manager resolves them.
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio442335_track_files );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio442335_track_titles );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio442335_track_descriptions );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio442335_track_types );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442335_playlist.json" );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true );
        startService( intent );
        startRefreshAnimation();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences( PREFS_FILENAME, MODE_PRIVATE );
    }

    /**
     * Reads the persisted shuffle mode, defaulting to SEQUENTIAL when none was saved. Enum valueOf
     * throws IllegalArgumentException for a stored name that matches no constant. When no mode was
     * read, it falls back to the local list, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if ( prefs != null ) {
            mode = Playlist.ShuffleMode.valueOf( prefs.getString( PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name() ) );
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.shuffleMode;
            } else if ( audioService != null ) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup for the repeat mode, with OFF as the stored default and final fallback.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if ( prefs != null ) {
            mode = Playlist.RepeatMode.valueOf( prefs.getString( REPEAT_MODE,
                    Playlist.RepeatMode.OFF.name() ) );
        }
        if ( mode == null ) {
            if ( playlist != null ) {
                mode = playlist.repeatMode;
            } else if ( audioService != null ) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Asks the manager to read the saved playlist file. PlaylistManagerReceiver adopts the list on
     * PLAYLIST_LOADED and expands afresh on PLAYLIST_NOT_LOADED. Callers pass one day
     * (DateUtils.DAY_IN_MILLIS) or 0.
     */
    private void loadPlaylist( long maxAge ) {
        // The explicit component makes the manager service handle the LOAD action; maxAge travels
        // as an extra for the manager to judge the saved file's age.
        Intent intent = new Intent( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.action.LOAD",
                null, this, Audio442335_PlaylistManager.class );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442335_playlist.json" );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge );
        startService( intent );
    }

    /**
     * Saves the first fully visible row so refreshAdapter can scroll back to it, plus the player
     * state and current track index. It writes to getPreferences, a different file from getPrefs.
     * commit writes synchronously before onPause returns.
     */
    private void savePlaybackState() {
        if ( layoutManager == null ) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        // NO_POSITION occurs when no row is fully visible, for example with an empty list; 0 is
        // stored instead.
        if ( index == RecyclerView.NO_POSITION ) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if (prefs == null) return;
        SharedPreferences.Editor ed = prefs.edit();
        if (ed == null) return;
        ed.putInt( LIST_INDEX, index );
        if ( playlist != null ) {
            ed.putString( PLAYLIST_STATE, playlist.playerState.name() );
            ed.putInt( CURRENT_TRACK, playlist.getCurrentIndex() );
        }
        ed.commit();
    }

    /**
     * Publishes the current list through the manager's shared slot and asks it to write the JSON
     * file. PLAYLIST_SAVED or ERROR is broadcast afterwards.
     */
    private void savePlaylist() {
        Intent intent = new Intent( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.action.SAVE",
                null, this, Audio442335_PlaylistManager.class );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME",
                "Audio442335_playlist.json" );
        Audio442335_PlaylistManager.setSharedPlaylist( playlist );
        startService( intent );
    }
    //endregion

    //region Lifecycle
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType( this );
        if ( !serviceBound && !bindPending ) {
            bindPending = true;
            Intent intent = new Intent( "com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this,
                    AudioService.class );
            // Player type 0 goes with the start action; the same value is sent with play requests
            // from onClick and the download-then-play menu item.
            intent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0 );
            // BIND_AUTO_CREATE creates the services if they are not running. Binding is
            // asynchronous, so audioService and audioCacheService are filled in later by the two
            // ServiceConnections, not before onStart returns.
            bindService( intent, serviceConnection, BIND_AUTO_CREATE );
            bindService( new Intent( this, AudioCacheService.class ), cacheConnection, BIND_AUTO_CREATE );
        }

        // LocalBroadcastManager delivers only broadcasts sent within this process. The filters
        // list every action the receivers act on, so a new action must be added both here and in
        // the receiver.
        if ( audioReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED" );
            filter.addAction( "com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            filter.addAction( "com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED" );
            filter.addAction( "com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED" );
            filter.addAction( "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            audioReceiver = new AudioServiceReceiver();
            if ( audioReceiver != null ) {
                broadcastManager.registerReceiver( audioReceiver, filter );
            }
        }
        if ( ringtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET" );
            filter.addAction( "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            ringtoneReceiver = new SetRingtoneReceiver();
            if ( ringtoneReceiver != null ) broadcastManager.registerReceiver( ringtoneReceiver, filter );
        }
        if ( playlistReceiver == null ) {
            IntentFilter filter = new IntentFilter( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            filter.addAction( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            filter.addAction( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            filter.addAction( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            filter.addAction( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.ERROR" );
            filter.addCategory( Intent.CATEGORY_DEFAULT );
            playlistReceiver = new PlaylistManagerReceiver();
            if ( playlistReceiver != null ) broadcastManager.registerReceiver( playlistReceiver, filter );
        }
        // audioService is null on a first start and may still hold the reference from before the
        // last onStop on a restart. Either way the controls are redrawn now and again once the
        // service connects.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onServiceConnected starts the blink again when the screen comes back paused.
        stopBlinking();
        // The list is saved only when it came from the manager, and not while the manager reports
        // it is saving or expanding.
        if ( playlistExpandable && !Audio442335_PlaylistManager.isSavingOrExpanding( this ) ) {
            savePlaylist();
        }
        // Cancelled before unbinding, since the task reads the cache service through this
        // activity.
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel( true );
            cacheSyncTask = null;
        }
        if ( serviceBound ) {
            unbindService( serviceConnection );
            serviceBound = false;
            bindPending = false;
        }
        if ( cacheBound ) {
            unbindService( cacheConnection );
            cacheBound = false;
        }
        if ( audioReceiver != null ) {
            broadcastManager.unregisterReceiver( audioReceiver );
            audioReceiver = null;
        }
        if ( ringtoneReceiver != null ) {
            broadcastManager.unregisterReceiver( ringtoneReceiver );
            ringtoneReceiver = null;
        }
        if ( playlistReceiver != null ) {
            broadcastManager.unregisterReceiver( playlistReceiver );
            playlistReceiver = null;
        }
        // Dropping the cached views makes setTrackTitle and refreshPlaybackUi look them up again.
        // A null trackTitleView also makes refreshPlaybackUi rewrite the title from the service.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves scroll position and player state on every pause. This covers leaving the screen as
        // well as recreation.
        savePlaybackState();
        lastRotation = false;
    }

    /**
     * Saves what onCreate needs to resume a track-info lookup or reopen the info dialog with its
     * scroll offset, plus the refresh flags, expandability and status text. Each key must match
     * the one onCreate reads, LastBad7Html included.
     */
    @Override
    public void onSaveInstanceState( Bundle outState ) {
        super.onSaveInstanceState( outState );
        if ( pendingItem != null ) outState.putParcelable( "GettingTrackInfo", pendingItem );
        outState.putString( "LastBad7Html", lastBadHtml );
        outState.putBoolean( "ShowingTrackInfo", showingTrackInfo );
        // The scroll offset is read from the view only while the dialog is open; otherwise the
        // field's last value is saved.
        if ( showingTrackInfo && trackInfoView != null ) {
            View scroller = trackInfoView.findViewById( R.id.scrollview );
            if ( scroller != null ) {
                trackInfoScrollY = scroller.getScrollY();
                outState.putInt( "TrackInfoScrollY", trackInfoScrollY );
            }
        }
        outState.putString( "TrackInfoTitle", trackInfoTitle );
        outState.putString( "TrackInfoAlbum", trackInfoAlbum );
        outState.putString( "TrackInfoArtist", trackInfoArtist );
        outState.putString( "TrackInfoYear", trackInfoYear );
        outState.putString( "TrackInfoShoutcast", trackInfoShoutcast );
        outState.putString( "TrackInfoDescription", trackInfoDescription );
        outState.putBoolean( "StartProgressWhenActionReady", startProgressWhenReady );
        outState.putBoolean( "NeedRefreshAction", needRefreshAction );
        outState.putBoolean( "PlaylistIsExpandable", playlistExpandable );
        outState.putString( "StatusText", statusText );
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstanceState ) {
        super.onRestoreInstanceState( savedInstanceState );
    }

    /**
     * Coming back from stopped, an expandable list is refreshed. A manager status of EXPANDED
     * starts a new expansion. SAVED reloads the file with a one-day limit. Any other status leaves
     * the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if ( playlistExpandable ) {
            AdHelper.refresh();
            PlaylistStatus status = Audio442335_PlaylistManager.readStatus( this );
            if ( status == PlaylistStatus.EXPANDED ) {
                expandPlaylist();
                return;
            }
            if ( status == PlaylistStatus.SAVED ) {
                loadPlaylist( DateUtils.DAY_IN_MILLIS );
            }
        }
    }

    /**
     * Sets up the controls and the list, restores saved state, then gets the playlist in one of
     * three ways. An expandable list is loaded by the manager. A plain list is built from
     * resources at once. When a load is already running, only the flags are set.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Must be set before onStart registers the receivers.
        broadcastManager = LocalBroadcastManager.getInstance( this );
        setToolbarTitle( R.string.Audio442335_activity_title );
        ViewStub stub = (ViewStub) findViewById( R.id.music_controls );
        if ( stub != null ) {
            stub.setLayoutResource( R.layout.music_controls );
            // With -1 the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            stub.setInflatedId( -1 );
            if ( stub.inflate() == null ) {
                stub.setVisibility( View.GONE );
            }
        }
        // Every transport and mode button routes to onClick, which dispatches on the view id.
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setOnClickListener( this );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setOnClickListener( this );
        }
        ImageButton prevButton = (ImageButton) findViewById( R.id.prev );
        if ( prevButton != null ) {
            prevButton.setOnClickListener( this );
        }
        ImageButton nextButton = (ImageButton) findViewById( R.id.next );
        if ( nextButton != null ) {
            nextButton.setOnClickListener( this );
        }
        ImageButton shuffleButton = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( shuffleButton != null ) {
            shuffleButton.setOnClickListener( this );
        }
        ImageButton repeatButton = (ImageButton) findViewById( R.id.indicator_repeat );
        if ( repeatButton != null ) {
            repeatButton.setOnClickListener( this );
        }
        recyclerView = (RecyclerView) findViewById( R.id.recycler );
        recyclerView.setHasFixedSize( true );
        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );
        // labelResId stays -1 until it is resolved here; the share fallback text passes it to
        // ColorUtils.getLabel.
        if ( labelResId == -1 ) {
            labelResId = ColorUtils.getLabelResId( this );
        }
        boolean trackInfoPending;
        if ( savedInstanceState != null ) {
            // trackInfoPending starts from the dialog flag and is also set by a saved pendingItem,
            // so an interrupted lookup counts as info still pending.
            trackInfoPending = savedInstanceState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString( "LastBad7Html" );
            pendingItem = (AudioItem) savedInstanceState.getParcelable( "GettingTrackInfo" );
            if ( pendingItem != null ) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstanceState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstanceState.getString( "TrackInfoArtist" );
            trackInfoYear = savedInstanceState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstanceState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstanceState.getString( "TrackInfoDescription" );
            trackInfoScrollY = savedInstanceState.getInt( "TrackInfoScrollY", 0 );
            statusText = savedInstanceState.getString( "StatusText" );
            if ( statusText != null ) {
                // Restores the title line before the service reconnects; refreshPlaybackUi may
                // replace it later.
                setTrackTitle( statusText );
            }
            startProgressWhenReady = savedInstanceState.getBoolean( "StartProgressWhenActionReady" );
            needRefreshAction = savedInstanceState.getBoolean( "NeedRefreshAction" );
            playlistExpandable = savedInstanceState.getBoolean( "PlaylistIsExpandable" );
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        // Read only on a fresh launch. After recreation the extra is ignored, so a rotation does
        // not restart the track.
        if ( intent != null && savedInstanceState == null ) {
            autoPlayIndex = intent.getIntExtra( "AutoPlayTrack", -1 );
            intent.getBooleanExtra( "fromNotification", false );
        }
        autoPlayPending = false;
        if ( !Audio442335_PlaylistManager.isLoading( this ) ) {
            playlistExpandable = Playlist.isExpandable( this, R.array.Audio442335_track_types,
                    R.array.Audio442335_track_files );
            if ( playlistExpandable ) {
                needRefreshAction = true;
                // maxAge is one day unless track info is open or pending, in which case 0 is
                // passed.
                loadPlaylist( !showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L );
            } else {
                // Not expandable: the list is built synchronously from the resource arrays with
                // the saved modes, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander( this );
                expander.path = "Audio442335/playlist_867437_245788_442335";
                Playlist.PlaylistExpander loaded = expander.fromResources( this,
                        R.array.Audio442335_track_files,
                        R.array.Audio442335_track_titles,
                        R.array.Audio442335_track_descriptions,
                        R.array.Audio442335_track_types );
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getSavedShuffleMode();
                loaded.repeatMode = getSavedRepeatMode();
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // A load is already running. The expandable flag is recomputed only on a fresh launch,
            // since a recreation restored it from the bundle, and the refresh item spins if the
            // manager is expanding.
            if ( savedInstanceState == null ) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable( this,
                        R.array.Audio442335_track_types, R.array.Audio442335_track_files );
            }
            if ( Audio442335_PlaylistManager.isExpanding( this ) ) {
                startRefreshAnimation();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream( AudioManager.STREAM_MUSIC );
        AdHelper.loadAd( this, (LinearLayout) findViewById( R.id.contentAdLayout ) );
        Display defaultDisplay = ((WindowManager) getSystemService( WINDOW_SERVICE )).getDefaultDisplay();
        if ( defaultDisplay != null ) {
            displayRotation = defaultDisplay.getRotation();
        }
        // -1 asks applyControlColors to take the text color from the toolbar theme;
        // onToolbarSwatchReady may call it again with a swatch color.
        applyControlColors( -1 );
    }

    @Override
    protected void onDestroy() {
        if ( pendingTask != null ) {
            pendingTask.cancel( true );
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        lastRotation = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    //endregion

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio442335_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public String[] getParentClassNamesArray() {

        // Class names of screens that count as parents of this one, from
        // R.array.activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isParentReachable() {
        return reachability.isReachable( this, "material" );
    }

    /**
     * A backgroundColor of -1 means no swatch; the controls bar then keeps its color, and only the
     * text color is applied.
     */
    @Override
    protected void onToolbarSwatchReady( int backgroundColor, int textColor ) {
        if ( backgroundColor != -1 ) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById( R.id.music_controls );
            if ( layout != null ) {
                layout.setBackgroundColor( toolbarColor );
            }
        }
        applyControlColors( textColor );
    }

    //region Menu
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mode = menu.findItem( R.id.shuffle_mode );
        if ( mode != null ) {
            SubMenu subMenu = mode.getSubMenu();
            if ( subMenu != null ) {
                int id = -1;
                if ( getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem item = subMenu.findItem( id );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }
        mode = menu.findItem( R.id.repeat_mode );
        if ( mode != null ) {
            SubMenu subMenu = mode.getSubMenu();
            if ( subMenu != null ) {
                int id = -1;
                switch ( getSavedRepeatMode() ) {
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
                        break;
                }
                MenuItem item = subMenu.findItem( id );
                if ( item != null ) {
                    item.setChecked( true );
                }
            }
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;
        Intent intent = null;
        switch ( item.getItemId() ) {
            case R.id.goto_current_track:
                // isPlayingCurrent has checked audioService for null, so isStopped is safe to
                // call. The scroll target is this list's current index.
                if ( isPlayingCurrent() && !audioService.isStopped() ) {
                    layoutManager.scrollToPosition( playlist.getCurrentIndex() );
                    handled = true;
                    break;
                }
                Toast.makeText( this, R.string.no_current_track, Toast.LENGTH_LONG ).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE, null );
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL, null );
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS, null );
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode( Playlist.RepeatMode.OFF, null );
                    handled = true;
                }
                break;
            case R.id.share:
                String msg_to_send = "";
                // Prefers the service's now-playing text when a track is prepared, skipping the
                // no_track placeholder, and adds the current item's web uri. Without a prepared
                // track, it describes the list's current item. If the text is still empty, a
                // generic label is used.
                if ( audioService != null && audioService.isPrepared() ) {
                    String title = audioService.getNowPlayingText();
                    if ( title != null && title.length() > 0 &&
                            !title.equals( getString( R.string.no_track ) ) ) {
                        msg_to_send = getString( R.string.listening_to, title );
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ( current != null && current.hasWebUri() ) {
                        if ( msg_to_send.length() > 0 ) {
                            msg_to_send += " ";
                        }
                        msg_to_send += current.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    msg_to_send = buildListeningText( playlist.getCurrentItem() );
                }
                if ( msg_to_send.length() == 0 ) {
                    msg_to_send =
                            getString( R.string.listening_to,
                                    ColorUtils.getLabel( this, labelResId ) );
                }
                intent = new Intent( Intent.ACTION_SEND );
                intent.setType( "text/plain" );
                intent.putExtra( Intent.EXTRA_TEXT, msg_to_send );
                startActivity( intent );
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved first, so refreshAdapter can return to it after the
                // expansion.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Stop goes to the service as a start intent carrying its stop action, the same
                // way onClick sends it.
                if ( audioService != null ) {
                    startService( new Intent( audioService.getStopAction(), null, this,
                            audioService.getClass() ) );
                }
                handled = true;
                break;
            default:
                break;
        }
        if ( !handled ) {
            if ( super.onOptionsItemSelected( item ) ) {
                return true;
            }
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        MenuInflater mi = getMenuInflater();
        mi.inflate( R.menu.audio_list_options_menu, menu );
        if ( shareInMenu ) {
            MenuItem shareItem = menu.findItem( R.id.share );
            if ( shareItem != null ) {
                shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                if ( shareItem != null ) {
                    shareItem.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
                    shareItem.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }
        if ( needRefreshAction ) {
            refreshItem = menu.findItem( R.id.refresh );
            if ( startProgressWhenReady ) startRefreshAnimation();
        } else {
            refreshItem = null;
            menu.removeItem( R.id.refresh );
        }
        return super.onCreateOptionsMenu( mi, menu, false );
    }
    //endregion

    //region Audio List
    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync() {
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        // Runs with no arguments, so doInBackground receives an empty array and reads everything
        // from activity.
        cacheSyncTask.execute();
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the new list. It then resyncs cache
     * states, scrolls to the saved row, and starts a pending auto-play if the service is free. It
     * runs after every load or expansion as well as in onCreate.
     */
    private void refreshAdapter() {
        if ( recyclerView == null ) return;
        if ( recyclerView.getAdapter() == null ) {
            recyclerView.setAdapter( new PlaylistAdapter( this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio442335 ) );
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if ( adapter != null ) {
                adapter.setPlaylist( playlist );
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences( MODE_PRIVATE );
        if ( prefs != null ) {
            // Row saved by savePlaybackState, 0 when none was saved. Only the scroll position is
            // restored here, not the current track.
            int listIndex = prefs.getInt( LIST_INDEX, 0 );
            if ( layoutManager != null ) {
                layoutManager.scrollToPosition( listIndex );
            }
        }
        if ( playlist != null && audioService != null ) {
            // Same start rule as onServiceConnected. A stopped service, or one paused on another
            // list, starts the track; anything else only consumes the request.
            if ( autoPlayIndex >= 0 ) {
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() ||
                        (audioService.isPaused() && !sameList) ) playTrack( autoPlayIndex );
                autoPlayIndex = -1;
            } else {
                // Nothing pending: returns early with autoPlayPending unchanged.
                if ( !autoPlayPending ) return;
                boolean sameList = playlist.isSameAs( audioService.getPlaylist() );
                if ( audioService.isStopped() ||
                        (audioService.isPaused() && !sameList) ) playTrack( 0 );
            }
            autoPlayPending = false;
        }
    }

    /**
     * Marks index as current in the list, hands the list to the service, and sends the play action
     * with TRACK_INDEX. When the adapter has no item at index, or there is no service reference,
     * it returns after moving the current index.
     */
    private void playTrack( int index ) {
        if ( playlist != null ) {
            playlist.setCurrentIndex( index );
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem( index );
        if ( item == null || audioService == null ) {
            return;
        }
        audioService.setPlaylist( playlist );
        audioService.startIndex = 0;
        audioService.setAutoPlay( false );
        Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index );
        startService( intent );
        // A null title view makes refreshPlaybackUi rewrite the title from the service's
        // now-playing text.
        trackTitleView = null;
        // After a disconnect audioService can still be set while serviceBound is false. The same
        // play intent is then used to bind again, and onServiceConnected redraws the controls.
        if ( !serviceBound ) {
            bindPending = true;
            bindService( intent, serviceConnection, BIND_AUTO_CREATE );
        } else refreshPlaybackUi();
    }

    @Override
    public void onItemClick( int position ) {
        // Negative positions such as RecyclerView.NO_POSITION are ignored.
        if ( position < 0 ) return;
        playTrack( position );
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, int position ) {
        if ( playlist != null && playlist.isValidIndex( position ) ) {
            AudioItem item = playlist.getItem( position );
            if ( item != null ) {
                menu.setHeaderTitle( item.title );
                menu.add( 6, position, 0, R.string.audio_context_menu_track_info );
            } else {
                menu.setHeaderTitle( R.string.audio_context_menu_title );
            }
            if ( ringtoneEnabled && hasPhoneService() ) {
                menu.add( RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone );
            }
            if ( notificationEnabled ) menu.add( NOTIFICATION, position, 0,
                    R.string.audio_context_menu_notification_sound );
            if ( alarmEnabled ) menu.add( ALARM, position, 0,
                    R.string.audio_context_menu_alarm_sound );
            if ( shareEnabled ) menu.add( 4, position, 0,
                    R.string.audio_context_menu_share );
        }
    }

    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        int position = item.getItemId();
        if ( position == -1 ) {
            return super.onContextItemSelected( item );
        }
        int groupId = item.getGroupId();
        switch ( groupId ) {
            case 6:
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        audioItem.type.isLive();
                        pendingItem = audioItem;
                        // Showing the dialog is what starts the lookup: onPrepareDialog reads
                        // pendingItem and launches the task.
                        showDialog( GETTING_TRACK_INFO_DIALOG );
                    }
                }
                break;
            case RINGTONE:
                if ( ringtoneEnabled ) {
                    // Writing system settings is checked first; from API 23 the user grants it on
                    // a settings screen. Storage permission follows, either directly or through
                    // onActivityResult.
                    if ( canWriteSettings() )
                        requestStoragePermission( RINGTONE, position );
                    else
                        requestWriteSettingsPermission( RINGTONE, position );
                }
                break;
            case NOTIFICATION:
                if ( notificationEnabled ) {
                    if ( canWriteSettings() )
                        requestStoragePermission( NOTIFICATION, position );
                    else
                        requestWriteSettingsPermission( NOTIFICATION, position );
                }
                break;
            case ALARM:
                if ( alarmEnabled ) {
                    if ( canWriteSettings() )
                        requestStoragePermission( ALARM, position );
                    else
                        requestWriteSettingsPermission( ALARM, position );
                }
                break;
            case 4:
                // Shares one row's text built by buildListeningText. A missing item or list shows
                // an error toast instead, and startActivity runs only when an intent was built.
                if ( shareEnabled ) {
                    Intent intent = null;
                    int resId = 0;
                    if ( playlist != null ) {
                        AudioItem audioItem = playlist.getItem( position );
                        if ( audioItem != null ) {
                            String msg_to_send = buildListeningText( audioItem );
                            if ( msg_to_send.length() == 0 )
                                msg_to_send =
                                        getString( R.string.listening_to,
                                                ColorUtils.getLabel( this, labelResId ) );
                            intent = new Intent( Intent.ACTION_SEND );
                            intent.setType( "text/plain" );
                            intent.putExtra( Intent.EXTRA_TEXT, msg_to_send );
                        } else {
                            resId = R.string.error_could_not_get_selected_item;
                            Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
                        }
                    } else {
                        resId = R.string.error_no_playlist;
                        Toast.makeText( this, resId, Toast.LENGTH_LONG ).show();
                    }
                    if ( intent != null ) {
                        startActivity( intent );
                    }
                }
                break;
            case 11:
                // Downloads the track into the cache and plays it when the download finishes. The
                // play intent is wrapped in a PendingIntent and passed to the cache service,
                // together with a PendingIntent that reloads the playlist file. It goes through
                // the bound cache service when available, otherwise as a DOWNLOAD start intent
                // with AUTOPLAY set.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() ) {
                        // Each PendingIntent gets its own request code from IdGenerator.next().
                        // Intent equality ignores extras, so with flags 0 a reused code would
                        // return an earlier PendingIntent for the same action and component. That
                        // earlier one still carries the old TRACK_INDEX, PLAYLIST_ID and TITLE.
                        int playRequestCode = IdGenerator.next();
                        Playlist list = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent( "com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
                                null, this, AudioService.class );
                        playIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position );
                        playIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0 );
                        if ( list != null ) {
                            playIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", list.id );
                        }
                        playIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio442335_PlaylistManager.getActionPrefix() );
                        if ( title != null && !title.isEmpty() ) {
                            playIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.TITLE", title );
                        }
                        Intent loadIntent = Audio442335_PlaylistManager.createLoadIntent( this,
                                "Audio442335_playlist.json" );
                        // The reload intent gets its own request code for the same reason as the
                        // play intent.
                        playIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService( this, IdGenerator.next(), loadIntent, 0 ) );
                        PendingIntent service = PendingIntent.getService( this, playRequestCode, playIntent, 0 );
                        // With flags 0, PendingIntent.getService can return null; the user then
                        // gets an error toast and nothing is downloaded.
                        if ( service == null ) {
                            Toast.makeText( this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG ).show();
                            return true;
                        }
                        if ( audioCacheService != null ) {
                            audioCacheService.download( audioItem.uri, false, true, service );
                        } else {
                            Intent cacheIntent = new Intent( "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri );
                            cacheIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true );
                            cacheIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", service );
                            startService( cacheIntent );
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Queues a download without playing. Live or non-cacheable tracks are skipped, and
                // without a bound service a DOWNLOAD start intent with AUTOPLAY false is sent.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive() ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.queueDownload( audioItem.uri );
                        } else {
                            Intent cacheIntent = new Intent( "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri );
                            cacheIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false );
                            startService( cacheIntent );
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache service; without it nothing happens.
                if ( playlist != null && audioCacheService != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        audioCacheService.cancelDownload( audioItem.uri );
                    }
                }
                break;
            case 14:
            case 15:
                playTrack( position );
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pauses only when the service plays this list and this row is its current track,
                // so pausing a different row does nothing.
                if ( audioService != null && playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( position ) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    Intent intent =
                            new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            case 17:
                if ( audioService != null && playlist != null &&
                        playlist.isSameAs( audioService.getPlaylist() ) &&
                        playlist.isCurrentIndex( position ) ) {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay( false );
                    Intent intent =
                            new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService( intent );
                }
                break;
            case 18:
                // Rewinds a track. For the row playing now, the player seeks to 0 and the stored
                // value for its uri is zeroed. For any other row, only the stored value is zeroed,
                // and that needs the cache service. The list is redrawn when something changed.
                if ( audioService != null && playlist != null ) {
                    boolean changed = false;
                    if ( playlist.isSameAs( audioService.getPlaylist() ) &&
                            playlist.isCurrentIndex( position ) ) {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay( false );
                        audioService.seekTo( 0 );
                        if ( audioCacheService != null )
                            audioCacheService.setIntValue( playlist.getUri( position ), 0 );
                        changed = true;
                    } else if ( audioCacheService != null ) {
                        audioCacheService.setIntValue( playlist.getUri( position ), 0 );
                        changed = true;
                    }
                    if ( changed ) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if ( adapter != null ) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case 19:
                // Removes the track's cached copy, through the bound service or by a DELETE start
                // intent.
                if ( playlist != null ) {
                    AudioItem audioItem = playlist.getItem( position );
                    if ( audioItem != null ) {
                        if ( audioCacheService != null ) {
                            audioCacheService.deleteFromCache( audioItem.uri );
                        } else {
                            Intent cacheIntent = new Intent( "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class );
                            cacheIntent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri );
                            startService( cacheIntent );
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected( item );
        }
        return true;
    }
    //endregion

    //region Service
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( !"com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals( action ) ) {
                "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals( action );
            }
        }
    }

    /**
     * Applies results from the playlist manager. LOADED and EXPANDED both adopt the shared list,
     * reapply the saved modes, sync with the service and refresh the list and indicators. LOADED
     * also saves the list and redraws the controls. NOT_LOADED falls back to a full expansion.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals( action ) ) {
                boolean updateService = true;
                // Worked out before playlist is replaced, so it compares the service's list with
                // the old local one. It is false when there is no service, or when the service
                // holds a different list; it is true when the service holds no list.
                if ( audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) ) {
                    updateService = false;
                }
                // Saved modes are read first and then override whatever modes the file carried.
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist loaded = Audio442335_PlaylistManager.getSharedPlaylist();
                if ( loaded != null ) {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Carries the service's current track over to the new list before the adapter
                    // shows it.
                    syncPlaylist( playlist );
                    refreshAdapter();
                    updateIndicators();
                    // The adopted list, with the modes just applied, is written back to the file.
                    savePlaylist();
                    if ( updateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    if ( audioService != null && isPlayingCurrent() &&
                            audioService.getState() == AudioService.PlaybackState.Paused ) {
                        // Resumes the blink if the service is paused on this list, since
                        // refreshPlaybackUi just stopped it.
                        startBlinking();
                    }
                }
                return;
            }
            if ( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals( action ) ) {
                expandPlaylist();
                return;
            }
            if ( "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals( action ) ) {
                boolean updateService = true;
                if ( audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs( playlist ) ) {
                    updateService = false;
                }
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist expanded = Audio442335_PlaylistManager.getSharedPlaylist();
                if ( expanded != null ) {
                    playlist = expanded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    syncPlaylist( playlist );
                    refreshAdapter();
                    updateIndicators();
                    if ( updateService ) {
                        audioService.setPlaylist( playlist );
                        audioService.startIndex = 0;
                    }
                }
                // Runs even when the shared list is null, so the refresh item does not keep
                // spinning.
                stopRefreshAnimation();
                return;
            }
            if ( !"com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals( action ) &&
                    "com.jalvomex.nadadering.mobilelegends.Audio442335.PlaylistManager.broadcast.ERROR"
                            .equals( action ) ) {
                // Only the ERROR action reaches here. An ERROR_EXPANDING status stops the refresh
                // animation; other statuses change nothing on screen.
                String statusName = intent.getStringExtra(
                        "com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS" );
                if ( statusName != null ) {
                    PlaylistStatus status = PlaylistStatus.valueOf( statusName );
                    switch ( status ) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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
        public void onReceive( Context context, Intent intent ) {
        }
    }

    /**
     * Applies player broadcasts to the controls. Every broadcast is ignored unless the service
     * plays this screen's list, so playback started from another screen does not disturb these
     * controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent ) {
            String action = intent.getAction();
            if ( !isPlayingCurrent() ) {
                return;
            }
            if ( "com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals( action ) ) {
                String stateName = intent.getStringExtra( "com.jalvomex.nadadering.mobilelegends.extra.STATE" );
                // not processing player type
                intent.getIntExtra( "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0 );
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf( stateName );
                switch ( state ) {
                    // Stopped: the bar goes back to 0 and the play button shows. The title is
                    // cleared unless it already shows the no_track text.
                    case Stopped:
                        if ( seekBar == null )
                            seekBar = (SeekBar) findViewById( R.id.seekbar );
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        updatePlayPauseButtons( false );
                        stopBlinking();
                        if ( statusText != null  && !statusText
                                .equals( getString( R.string.no_track ) ) ) {
                            setTrackTitle( "" );
                        }
                        break;
                    case Playing:
                        // refreshPlaybackUi also posts the one-second progress poll again.
                        refreshPlaybackUi();
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons( false );
                        // Paused: the play button shows and the current time blinks until playback
                        // resumes or stops.
                        startBlinking();
                        break;
                    case Preparing:
                        // Preparing: the new title shows at once and the pause button appears,
                        // before the service has a position to report.
                        if ( audioService != null )
                            setTrackTitle( audioService.getNowPlayingText() );
                        updatePlayPauseButtons( true );
                        stopBlinking();
                        if ( seekBar != null )
                            seekBar.setProgress( 0 );
                        setCurrentTimeText( "0:00" );
                        break;
                    default:
                        break;
                }
                // update the list row and notify of the change
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn and cache states resynced, so the row badges follow the new
                // player state.
                if ( adapter != null ) adapter.notifyDataSetChanged();
                startCacheSync();
            } else if ( "com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals( action ) ) {
                // Position broadcasts are applied only while the seek bar is known.
                if ( seekBar != null ) {
                    int progress = intent.getIntExtra( "com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0 );
                    seekBar.setProgress( progress );
                    setCurrentTimeText( TimeFormatter.format( progress ) );
                }
            } else if ( "com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals( action ) ) {
                String newTitle = intent.getStringExtra( "com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT" );
                // An empty text shows the no_track string. While the service is stopped and a real
                // title is still shown, the title is cleared instead of replaced.
                if ( newTitle == null || newTitle.length() == 0 ) {
                    newTitle = getString( R.string.no_track );
                } else if ( audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null  && !statusText.equals( getString( R.string.no_track ) ) ) {
                    newTitle = "";
                }
                setTrackTitle( newTitle );
            } else if ( !"com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals( action ) &&
                    "com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals( action ) ) {
                String message = intent.getStringExtra( "com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE" );
                if ( message != null ) {
                    setTrackTitle( message );
                }
            }
        }
    }

    /**
     * Carries the service's current track over to a newly loaded snapshot, then hands the snapshot
     * to the service. If the service holds a list with another id, it returns without touching the
     * service. matches compares with the playlist field, so callers pass that field as the
     * snapshot.
     */
    private void syncPlaylist( Playlist snapshot ) {
        if ( audioService == null || snapshot == null ) return;
        Playlist list = audioService.getPlaylist();
        if ( list != null ) {
            Playlist.prepare();
            if ( !list.matches( playlist ) ) {
                if ( !list.isSameAs( snapshot ) ) {
                    return;
                }
                // Checks that the service's index still points at its current item. If not, the
                // item is looked up in the snapshot with indexOf and then by uri. Example: the
                // playing track was at 3 and the refreshed snapshot holds it at 5 → index becomes
                // 5. With no current item, the index is -1.
                int index = list.getCurrentIndex();
                if ( index == -1 ||
                        !AudioItem.areSame( list.getItem( index ), audioService.getCurrentItem() ) ) {
                    AudioItem current = audioService.getCurrentItem();
                    if ( current != null ) {
                        index = snapshot.indexOf( current );
                        if ( index == -1 ) index = snapshot.indexOfUri( current.uri );
                    } else {
                        index = -1;
                    }
                }
                // An index the snapshot does not hold leaves the snapshot's current index as it
                // was.
                if ( snapshot.isValidIndex( index ) ) snapshot.setCurrentIndex( index );
            }
            // Record the player state on the snapshot before handing it to the service
            snapshot.playerState = audioService.getState();
        }
        // Also reached when the service has no playlist at all; the snapshot then simply becomes
        // the service's list, with startIndex back at 0.
        audioService.setPlaylist( snapshot );
        audioService.startIndex = 0;
    }

    private void startBlinking() {
        if ( blinkAnimator != null ) {
            blinkAnimator.start();
        }
    }

    /**
     * Does nothing until currentTimeView has been looked up, since the label can't be reset before
     * then.
     */
    void stopBlinking() {
        if ( blinkAnimator != null && currentTimeView != null ) {
            blinkAnimator.stop();
            currentTimeView.setVisibility( View.VISIBLE );
        }
    }

    /**
     * Drawn from the preferences file, not from the service or the list.
     */
    private void updateIndicators() {
        updateShuffleIndicator( getSavedShuffleMode() );
        updateRepeatIndicator( getSavedRepeatMode() );
    }

    /**
     * Looks up the seek bar again and redraws every control from the service. With no service, or
     * another list playing, it resets to 0:00 and no_track and redraws the rows. Otherwise it sets
     * the bar's range and position, fills the title when none is shown yet, starts the one-second
     * poll while playing, and installs the seek listener.
     */
    private void refreshPlaybackUi() {
        seekBar = (SeekBar) findViewById( R.id.seekbar );
        if ( seekBar != null ) {
            if ( audioService == null || !isPlayingCurrent() ) {
                seekBar.setEnabled( false );
                seekBar.setProgress( 0 );
                updatePlayPauseButtons( false );
                setCurrentTimeText( "0:00" );
                setTotalTimeText( "0:00" );
                setTrackTitle( getString( R.string.no_track ) );
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if ( adapter != null ) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled( true );
            boolean prepared = audioService.isPrepared();
            if ( prepared ) {
                seekBar.setMax( audioService.getDuration() );
                // The title is rewritten only when the view was just dropped, no text was ever
                // set, or it shows the no_track placeholder. A live title from
                // NOW_PLAYING_TEXT_CHANGED is not overwritten.
                if ( trackTitleView == null ||
                        statusText == null ||
                        statusText.equals( getString( R.string.no_track ) ) ) {
                    setTrackTitle( audioService.getNowPlayingText() );
                }
                String text = "0:00";
                int position = audioService.getCurrentPosition();
                // -1 means the service has no position yet; the bar shows 0 and the label 0:00.
                if ( position != -1 ) {
                    seekBar.setProgress( position );
                    text = TimeFormatter.format( position );
                } else {
                    seekBar.setProgress( 0 );
                }
                setCurrentTimeText( text );
                int duration = audioService.getDuration();
                text = "0:00";
                if ( duration != -1 ) {
                    text = TimeFormatter.format( duration );
                }
                setTotalTimeText( text );
                if ( audioService.isPlaying() ) {
                    seekBar.postDelayed( progressRunnable, 1000 );
                }
            } else {
                seekBar.setProgress( 0 );
            }
            seekBar.setOnSeekBarChangeListener(
                    new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                            // Progress set by the poll or by broadcasts arrives with fromUser
                            // false and is ignored here, so only a drag seeks the player.
                            if ( fromUser && audioService != null ) {
                                if ( isPlayingCurrent() ) {
                                    audioService.seekTo( progress );
                                }
                                setCurrentTimeText( TimeFormatter.format( progress ) );
                            }
                        }

                        @Override
                        public void onStartTrackingTouch( SeekBar seekBar ) {
                        }

                        @Override
                        public void onStopTrackingTouch( SeekBar seekBar ) {
                        }
                    } );

            updatePlayPauseButtons( audioService.isPlaying() );
        }
    }

    /**
     * No TelephonyManager counts as having a phone. PHONE_TYPE_NONE, a device without a radio,
     * does not, which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService( TELEPHONY_SERVICE );
        if ( manager == null ) return true;
        return manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the refresh item's action view when the menu already exists. Otherwise the request
     * is kept in startProgressWhenReady for onCreateOptionsMenu to replay.
     */
    private void startRefreshAnimation() {
        boolean ready = true;
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView( refreshItem );
            ready = false;
        }
        startProgressWhenReady = ready;
    }

    /**
     * Clears the pending flag as well, so a menu created later does not start the animation.
     */
    private void stopRefreshAnimation() {
        if ( refreshItem != null ) {
            android.support.v4.view.MenuItemCompat.collapseActionView( refreshItem );
        }
        startProgressWhenReady = false;
    }
    //endregion

    private void updatePlayPauseButtons( boolean playing ) {
        playing &= isPlayingCurrent();
        if ( playButton == null ) {
            playButton = (ImageButton) findViewById( R.id.play );
        }
        if ( playButton != null ) {
            playButton.setVisibility( !playing ? View.VISIBLE : View.GONE );
        }
        if ( pauseButton == null ) {
            pauseButton = (ImageButton) findViewById( R.id.pause );
        }
        if ( pauseButton != null ) {
            pauseButton.setVisibility( playing ? View.VISIBLE : View.GONE );
        }
    }

    /**
     * Views are looked up lazily and cached, because the controls come from an inflated ViewStub
     * and may be missing.
     */
    private void setCurrentTimeText( String text ) {
        if ( currentTimeView == null ) {
            currentTimeView = (TextView) findViewById( R.id.time_current );
        }
        if ( currentTimeView != null ) {
            currentTimeView.setText( text );
        }
    }

    private void setTotalTimeText( String text ) {
        if ( totalTimeView == null ) {
            totalTimeView = (TextView) findViewById( R.id.time_total );
        }
        if ( totalTimeView != null ) {
            totalTimeView.setText( text );
        }
    }

    /**
     * statusText follows every title change even when the view is missing; other code compares it
     * with no_track, and it is saved across recreation.
     */
    private void setTrackTitle( String text ) {
        statusText = text;
        if ( trackTitleView == null ) {
            trackTitleView = (TextView) findViewById( R.id.track_title );
        }
        if ( trackTitleView != null ) {
            trackTitleView.setText( text );
        }
    }

    /**
     * Sets the control tints. A color of -1 takes the toolbar theme's text color; with no such
     * theme, activeColor keeps its earlier value. inactiveColor is derived from activeColor as the
     * theme's secondary text color. Transport buttons and times get the active tint, and shuffle
     * and repeat start inactive until their indicators update.
     */
    private void applyControlColors( int color ) {
        if ( color == -1 ) {
            int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
            if ( themeResId != 0 ) {
                color = ThemeUtils.getTextColor( ThemeUtils.getThemedContext( this, themeResId ) );
                activeColor = color;
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getAttrResourceId( this, R.attr.toolbar_theme );
        if ( themeResId != 0 ) {
            inactiveColor = ThemeUtils.getSecondaryTextColor( ThemeUtils.getThemedContext( this, themeResId ), activeColor );
        }
        ImageView play = (ImageView) findViewById( R.id.play );
        if ( play != null ) {
            play.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView pause = (ImageView) findViewById( R.id.pause );
        if ( pause != null ) {
            pause.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        TextView title = (TextView) findViewById( R.id.track_title );
        if ( title != null ) {
            title.setTextColor( activeColor );
        }
        TextView current = (TextView) findViewById( R.id.time_current );
        if ( current != null ) {
            current.setTextColor( activeColor );
        }
        ImageView prev = (ImageView) findViewById( R.id.prev );
        if ( prev != null ) {
            prev.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView next = (ImageView) findViewById( R.id.next );
        if ( next != null ) {
            next.setColorFilter( activeColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView shuffle = (ImageView) findViewById( R.id.indicator_shuffle );
        if ( shuffle != null ) {
            shuffle.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        ImageView repeat = (ImageView) findViewById( R.id.indicator_repeat );
        if ( repeat != null ) {
            repeat.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
        }
        TextView total = (TextView) findViewById( R.id.time_total );
        if ( total != null ) {
            total.setTextColor( activeColor );
        }
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onClick( View v ) {
        if ( v == null ) return;
        int id = v.getId();
        if ( id == R.id.play ) {
            // Hands the list to the service and plays its current index, or 0 when there is no
            // list. Unlike playTrack, auto-play is left as the service had it.
            if ( audioService != null ) {
                audioService.setPlaylist( playlist );
                audioService.startIndex = 0;
                Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );
                intent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0 );
                intent.putExtra( "com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0 );
                startService( intent );
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if ( id == R.id.pause ) {
            if ( audioService != null ) {
                Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        } else if ( id == R.id.stop ) {
            if ( audioService != null ) {
                Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                startService( intent );
            }
        } else if ( id == R.id.prev ) {
            // When the service plays another list or none, previous and next only move this list's
            // cursor and redraw the rows; nothing starts playing.
            if ( isPlayingCurrent() ) {
                Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
                startService( intent );
            } else {
                if ( playlist != null ) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if ( id == R.id.next ) {
            if ( isPlayingCurrent() ) {
                Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
                startService( intent );
            } else {
                if ( playlist != null ) {
                    playlist.next( Playlist.AdvanceReason.MANUAL );
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if ( adapter != null ) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
                }
            }
        } else if ( id == R.id.indicator_shuffle ) {
            // Toggles between SEQUENTIAL and SHUFFLE, starting from the saved mode and showing a
            // toast for the new state.
            Playlist.ShuffleMode shuffle = getSavedShuffleMode();
            if ( shuffle == Playlist.ShuffleMode.SEQUENTIAL ) {
                setShuffleMode( Playlist.ShuffleMode.SHUFFLE,
                        getString( R.string.audio_shuffle_is_on ) );
            } else {
                setShuffleMode( Playlist.ShuffleMode.SEQUENTIAL,
                        getString( R.string.audio_shuffle_is_off ) );
            }
        } else if ( id == R.id.indicator_repeat ) {
            Playlist.RepeatMode repeat = getSavedRepeatMode();
            // Cycles the saved repeat mode OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast at
            // each step.
            switch ( repeat ) {
                case OFF:
                    setRepeatMode( Playlist.RepeatMode.ONE_TRACK,
                            getString( R.string.repeating_current_song ) );
                    break;
                case ALL_TRACKS:
                    setRepeatMode( Playlist.RepeatMode.OFF,
                            getString( R.string.repeat_is_off ) );
                    break;
                case ONE_TRACK:
                    setRepeatMode( Playlist.RepeatMode.ALL_TRACKS,
                            getString( R.string.repeating_all_songs ) );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * True only when the service is bound and holds the same list as this screen. Most UI updates
     * from the service are gated on it.
     */
    private boolean isPlayingCurrent() {
        return audioService != null && playlist != null &&
                playlist.isSameAs( audioService.getPlaylist() );
    }

    /**
     * The cache service maps the name to a file path; a null or empty name, or no bound service,
     * gives false. CacheSyncTask passes track uris here.
     */
    private boolean cachedFileExists( String fileName ) {
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File( audioCacheService.getPath( fileName ) ).exists();
    }

    /**
     * Before API 23 there is no runtime grant for writing settings, so it returns true.
     */
    private boolean canWriteSettings() {
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            return Settings.System.canWrite( this );
        }
        return true;
    }

    /**
     * Stores the type and row before asking, because the answer arrives later in onActivityResult.
     * OK opens the system write-settings screen for this package with REQUEST_CHANGE_SETTINGS;
     * Cancel, or dismissing the dialog, clears the pending request.
     */
    private void requestWriteSettingsPermission( final int requestType, final int position ) {
        this.requestCode = requestType;
        this.pendingTrackIndex = position;
        // ask user to go to settings to change permission
        showConfirmDialog( getString( R.string.write_settings_permission_request ),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        switch ( which ) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent( Settings.ACTION_MANAGE_WRITE_SETTINGS );
                                intent.setData( Uri.parse( "package:com.jalvomex.nadadering.mobilelegends" ) );
                                startActivityForResult( intent, REQUEST_CHANGE_SETTINGS );
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Audio442335.this.requestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        Audio442335.this.requestCode = -1;
                        pendingTrackIndex = -1;
                    }
                } );
    }

    /**
     * Checks the storage permission. When it is granted, the sound is set at once and the pending
     * request is cleared. Otherwise it shows a rationale dialog or requests the permission
     * directly, and onRequestPermissionsResult finishes the job.
     */
    private void requestStoragePermission( final int requestType, final int position ) {
        this.requestCode = requestType;
        this.pendingTrackIndex = position;
        if ( ContextCompat.checkSelfPermission( this, Manifest.permission.WRITE_EXTERNAL_STORAGE ) !=
                PackageManager.PERMISSION_GRANTED ) {
            // A rationale is shown when the user has declined before. Confirming issues the real
            // request with the stored requestCode.
            if ( ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE ) ) {
                // explain why we need this permission
                showConfirmDialog( getString( R.string.file_save_permission_request ),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                switch ( which ) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions( Audio442335.this,
                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                Audio442335.this.requestCode );
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Audio442335.this.requestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel( DialogInterface dialog ) {
                                Audio442335.this.requestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        } );
                return;
            }
            // The sound type serves as the request code, so onRequestPermissionsResult knows which
            // sound to set.
            ActivityCompat.requestPermissions( this,
                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestType );
            return;
        }
        switch ( requestType ) {
            case RINGTONE:
                setAsSound( position, RingtoneManager.TYPE_RINGTONE );
                break;
            case NOTIFICATION:
                setAsSound( position, RingtoneManager.TYPE_NOTIFICATION );
                break;
            case ALARM:
                setAsSound( position, RingtoneManager.TYPE_ALARM );
                break;
            default:
                break;
        }
        this.requestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults ) {
        int type = 0;
        switch ( requestCode ) {
            case RINGTONE: {
                type = RingtoneManager.TYPE_RINGTONE;
            }
            case NOTIFICATION: {
                if ( type == 0 ) type = RingtoneManager.TYPE_NOTIFICATION;
            }
            case ALARM: {
                int len = grantResults.length;
                if ( type == 0 ) type = RingtoneManager.TYPE_ALARM;
                if ( len > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
                    setAsSound( pendingTrackIndex, type );
                }
                break;
            }
            default:
                super.onRequestPermissionsResult( requestCode, permissions, grantResults );
                break;
        }
        // Cleared on every path, including codes handled by super.
        this.requestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        // Back from the write-settings screen. If writing is now allowed, the storage step runs
        // with the stored type and row. Otherwise the request is dropped.
        if ( requestCode == REQUEST_CHANGE_SETTINGS ) {
            if ( canWriteSettings() ) {
                if ( this.requestCode != -1 && pendingTrackIndex != -1 ) {
                    requestStoragePermission( this.requestCode, pendingTrackIndex );
                }
            } else {
                this.requestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult( requestCode, resultCode, data );
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; the cancel
     * listener covers dismissal.
     */
    private void showConfirmDialog( String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener ) {
        new android.support.v7.app.AlertDialog.Builder( this ).setMessage( message )
                .setPositiveButton( android.R.string.ok, listener )
                .setNegativeButton( android.R.string.cancel, listener ).setOnCancelListener( cancelListener ).create().show();
    }

    /**
     * Checks in order that external storage is mounted, that a list exists, that the row holds an
     * item, that the item is not a live stream, and that a ringtone has a phone radio, each
     * failure showing its own toast. It then asks SetRingtoneService to set the item, with its
     * folder and sound type.
     */
    private void setAsSound( int position, int type ) {
        // check for SD card
        if ( !Environment.MEDIA_MOUNTED.equals( Environment.getExternalStorageState() ) ) {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_no_external_storage,
                            getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }
        if ( playlist == null ) {
            Toast.makeText( this, R.string.error_no_playlist, Toast.LENGTH_LONG ).show();
            return;
        }
        AudioItem item = null;
        if ( playlist.isValidIndex( position ) ) {
            item = playlist.getItem( position );
        }
        if ( item == null ) {
            Toast.makeText( this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG ).show();
            return;
        }
        if ( item.type.isLive() ) {
            Toast.makeText( this,
                    getString( R.string.unable_to_set_live_stream,
                            getSoundTypeName( type ) ), Toast.LENGTH_LONG ).show();
            return;
        }
        if ( !hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE ) {
            Toast.makeText( this,
                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG ).show();
            return;
        }
        Intent intent = new Intent( this, SetRingtoneService.class );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder );
        intent.putExtra( "com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type );
        startService( intent );
    }

    /**
     * Throws IllegalArgumentException for any type other than ringtone, notification or alarm;
     * callers pass only those three.
     */
    private String getSoundTypeName( int type ) {
        int resId = 0;
        switch ( type ) {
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
                throw new IllegalArgumentException( "Invalid type: " + type );
        }
        return getString( resId );
    }

    /**
     * Applies the mode to the service, the local list, the indicator and the preferences file, in
     * that order. A null or empty message, as from the options menu, shows no toast.
     */
    private void setRepeatMode( Playlist.RepeatMode mode, String toastMessage ) {
        if ( audioService != null ) {
            audioService.setRepeatMode( mode );
        }
        if ( playlist != null ) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator( mode );
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( REPEAT_MODE, mode.name() );
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * Sets the mode on both the local list and the service's list, shuffling each when turned on.
     * The service list is not reshuffled when it already has the same order as the local list, for
     * example when both are one object, so the two orders stay equal. The mode is then drawn and
     * saved.
     */
    private void setShuffleMode( Playlist.ShuffleMode mode, String toastMessage ) {
        if ( playlist != null ) {
            playlist.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                playlist.shuffle();
            }
        }
        Playlist snapshot = null;
        if ( audioService != null ) {
            snapshot = audioService.getPlaylist();
        }
        if ( snapshot != null ) {
            snapshot.shuffleMode = mode;
            if ( mode == Playlist.ShuffleMode.SHUFFLE ) {
                if ( playlist == null ? true : !snapshot.hasSameOrder( playlist ) ) {
                    snapshot.shuffle();
                }
            }
        }
        updateShuffleIndicator( mode );
        SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( PLAYLIST_MODE, mode.name() );
                editor.commit();
            }
        }
        if ( toastMessage != null && toastMessage.length() > 0 ) {
            showToast( toastMessage );
        }
    }

    /**
     * SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any other mode
     * show the plain shuffle icon with the inactive tint.
     */
    private void updateShuffleIndicator( Playlist.ShuffleMode mode ) {
        ImageButton indicator = (ImageButton) findViewById( R.id.indicator_shuffle );
        if ( indicator != null ) {
            int color = inactiveColor;
            switch ( mode ) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable( getResources().
                            getDrawable( R.drawable.ic_shuffle_black_24dp ) );
                    indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon. OFF and ALL_TRACKS use the plain repeat icon,
     * inactive or active. The tint applied at the end decides the final color.
     */
    private void updateRepeatIndicator( Playlist.RepeatMode mode ) {
        ImageView indicator = (ImageView) findViewById( R.id.indicator_repeat );
        if ( indicator != null ) {
            int color = inactiveColor;
            switch ( mode ) {
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    color = inactiveColor;
                    break;
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( ThemeUtils.getAttrColor( this, R.attr.colorPrimary ) );
                    color = activeColor;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable( R.drawable.ic_repeat_one_black_24dp ) );
                    color = activeColor;
                    break;
                default:
                    indicator.setImageDrawable( getResources().
                            getDrawable( R.drawable.ic_repeat_black_24dp ) );
                    indicator.setColorFilter( inactiveColor, PorterDuff.Mode.SRC_IN );
                    return;
            }
            indicator.setColorFilter( color, PorterDuff.Mode.SRC_IN );
        }
    }

    /**
     * Shows non-empty messages only, through the one reused toast.
     */
    private void showToast( String message ) {
        if ( message != null && message.length() > 0 ) {
            if ( toast == null ) {
                toast = Toast.makeText( this, "", Toast.LENGTH_SHORT );
            }
            if ( toast != null ) {
                toast.setText( message );
                toast.show();
            }
        }
    }

    @Override
    protected Dialog onCreateDialog( int id ) {
        switch ( id ) {
            case GETTING_TRACK_INFO_DIALOG:
                ProgressDialog progress = new ProgressDialog( this );
                progress.setMessage( getString( R.string.getting_track_info ) );
                progress.setIndeterminate( true );
                progress.setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( DialogInterface dialog ) {
                        if ( pendingTask != null ) {
                            pendingTask.cancel( true );
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog( GETTING_TRACK_INFO_DIALOG );
                        }
                    }
                } );
                return progress;

            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from( this );
                // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                trackInfoView = inflater.inflate( R.layout.audio_track_info, null );
                return new android.support.v7.app.AlertDialog.Builder( this ).setTitle( R.string.track_info_dialog_title )
                        .setView( trackInfoView ).setPositiveButton( android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( final DialogInterface dialog, final int which ) {
                                // Both OK and cancel clear the flag, so a later recreation does
                                // not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        } ).setOnCancelListener( new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel( final DialogInterface dialog ) {
                        showingTrackInfo = false;
                    }
                } ).create();
        }
        return super.onCreateDialog( id );
    }

    @Override
    protected void onPrepareDialog( int id, Dialog dialog ) {
        super.onPrepareDialog( id, dialog );
        switch ( id ) {
            case TRACK_INFO_DIALOG:
                boolean noInfo = false;
                // Each section (artist, album, year, stream, description) is hidden, with its
                // heading and divider, when its text is empty. A missing title shows the
                // track_has_no_title string instead.
                if ( showingTrackInfo && trackInfoView != null ) {
                    TextView tView = (TextView) trackInfoView.findViewById( R.id.title_text );
                    if ( tView != null ) {
                        tView.setText( trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString( R.string.track_has_no_title ) );
                    }
                    noInfo = trackInfoArtist == null || trackInfoArtist.length() <= 0;
                    View wView = trackInfoView.findViewById( R.id.artist_heading );
                    View vView = trackInfoView.findViewById( R.id.artist_line );
                    tView = (TextView) trackInfoView.findViewById( R.id.artist_text );
                    if ( noInfo ) {
                        if ( wView != null ) {
                            wView.setVisibility( View.GONE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.GONE );
                        }
                        if ( tView != null ) {
                            tView.setVisibility( View.GONE );
                        }
                    } else {
                        if ( wView != null ) {
                            wView.setVisibility( View.VISIBLE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.VISIBLE );
                        }
                        if ( tView != null ) {
                            tView.setText( trackInfoArtist );
                            tView.setVisibility( View.VISIBLE );
                        }
                    }
                    noInfo = trackInfoAlbum == null || trackInfoAlbum.length() <= 0;
                    wView = trackInfoView.findViewById( R.id.album_heading );
                    vView = trackInfoView.findViewById( R.id.album_line );
                    tView = (TextView) trackInfoView.findViewById( R.id.album_text );
                    if ( noInfo ) {
                        if ( wView != null ) {
                            wView.setVisibility( View.GONE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.GONE );
                        }
                        if ( tView != null ) {
                            tView.setVisibility( View.GONE );
                        }
                    } else {
                        if ( wView != null ) {
                            wView.setVisibility( View.VISIBLE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.VISIBLE );
                        }
                        if ( tView != null ) {
                            tView.setText( trackInfoAlbum );
                            tView.setVisibility( View.VISIBLE );
                        }
                    }
                    noInfo = trackInfoYear == null || trackInfoYear.length() <= 0;
                    wView = trackInfoView.findViewById( R.id.year_heading );
                    vView = trackInfoView.findViewById( R.id.year_line );
                    tView = (TextView) trackInfoView.findViewById( R.id.year_text );
                    if ( noInfo ) {
                        if ( wView != null ) {
                            wView.setVisibility( View.GONE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.GONE );
                        }
                        if ( tView != null ) {
                            tView.setVisibility( View.GONE );
                        }
                    } else {
                        if ( wView != null ) {
                            wView.setVisibility( View.VISIBLE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.VISIBLE );
                        }
                        if ( tView != null ) {
                            tView.setText( trackInfoYear );
                            tView.setVisibility( View.VISIBLE );
                        }
                    }
                    noInfo =
                            trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0;
                    wView = trackInfoView.findViewById( R.id.shoutcast_heading );
                    vView = trackInfoView.findViewById( R.id.shoutcast_line );
                    tView = (TextView) trackInfoView.findViewById( R.id.shoutcast_text );
                    if ( noInfo ) {
                        if ( wView != null ) {
                            wView.setVisibility( View.GONE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.GONE );
                        }
                        if ( tView != null ) {
                            tView.setVisibility( View.GONE );
                        }
                    } else {
                        if ( wView != null ) {
                            wView.setVisibility( View.VISIBLE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.VISIBLE );
                        }
                        if ( tView != null ) {
                            tView.setText( trackInfoShoutcast );
                            tView.setVisibility( View.VISIBLE );
                        }
                    }
                    noInfo = trackInfoDescription == null ||
                            trackInfoDescription.length() <= 0;
                    wView = trackInfoView.findViewById( R.id.description_heading );
                    vView = trackInfoView.findViewById( R.id.description_line );
                    tView = (TextView) trackInfoView.findViewById( R.id.description_text );
                    if ( noInfo ) {
                        if ( wView != null ) {
                            wView.setVisibility( View.GONE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.GONE );
                        }
                        if ( tView != null ) {
                            tView.setVisibility( View.GONE );
                        }
                    } else {
                        if ( wView != null ) {
                            wView.setVisibility( View.VISIBLE );
                        }
                        if ( vView != null ) {
                            vView.setVisibility( View.VISIBLE );
                        }
                        if ( tView != null ) {
                            tView.setText( trackInfoDescription );
                            tView.setVisibility( View.VISIBLE );
                            // The saved scroll offset is applied after layout by posting, and only
                            // when the description is shown.
                            final ScrollView scroller =
                                    (ScrollView) trackInfoView.findViewById( R.id.scrollview );
                            if ( scroller != null ) {
                                scroller.post( new Runnable() {
                                    @Override
                                    public void run() {
                                        scroller.scrollTo( 0, trackInfoScrollY );
                                    }
                                } );
                            }
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG: {
                // Picks the lookup by item kind. A live stream fetches metadata only when
                // isNewBadHtml allows it, otherwise empty info shows at once. An asset opens its
                // file descriptor and reads tags. Anything else reads tags from the uri. Each path
                // keeps the task in pendingTask so cancelling can stop it.
                final AudioItem item = pendingItem;
                if ( item != null ) {
                    if ( item.type.isLive() ) {
                        if ( isNewBadHtml( item.uri ) ) {
                            pendingItem = item;
                            MetadataFetchTask fetchTask = new MetadataFetchTask( new Audio442335$16( this, item ) );
                            pendingTask = fetchTask;
                            fetchTask.execute( new String[] { item.uri } );
                        } else {
                            showTrackInfo( item, TrackMetadata.empty() );
                        }
                    } else {
                        pendingItem = item;
                        final TrackInfoCallback listener = new Audio442335$17( this, item );
                        if ( item.isAsset() ) {
                            AssetInfoTask loader = new AssetInfoTask( listener );
                            pendingTask = loader;
                            try {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A non-empty list folder prefixes the asset path. Example: folder
                                // "music", uri "a.mp3" → "music/a.mp3".
                                if ( folder != null && !"".equals( folder ) ) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor afd = getAssets().openFd( path );
                                loader.execute( new AssetFileDescriptor[] { afd } );
                            } catch ( IOException e ) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if ( handler != null ) handler.post( new Audio442335$18( this, item ) );
                            }
                        } else {
                            StreamInfoTask streamTask = new StreamInfoTask( listener );
                            pendingTask = streamTask;
                            streamTask.execute( new String[] { item.uri } );
                        }
                    }
                } else {
                    // With no pending item, the progress dialog is dismissed and the error toast
                    // shown.
                    if ( handler != null )
                        handler.post( new Audio442335$19( this ) );
                }
                break;
            }
        }
    }

    /**
     * Fills the dialog fields. Missing or empty metadata, compared by identity with
     * TrackMetadata.empty(), gives the title alone and no stream section. Otherwise the song title
     * is added after a blank line, and a five-line block lists status, listeners, peak, maximum
     * and bitrate. Artist, album and year are always cleared, so their sections stay hidden.
     */
    private void setTrackInfo( AudioItem item, TrackMetadata metadata ) {
        if ( metadata == null || metadata == TrackMetadata.empty() ) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        } else {
            String lineSeparator = System.getProperty( "line.separator" );
            trackInfoTitle = item.title;
            String radioStationTitle = metadata.getSongTitle();
            // getSongTitle must not return null. A non-empty station name follows the track
            // title after a blank line.
            if ( radioStationTitle.length() > 0 ) {
                trackInfoTitle += lineSeparator + lineSeparator + metadata.getSongTitle();
            }
            trackInfoShoutcast =
                    getString( metadata.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline ) + lineSeparator +
                            getString( R.string.metadata_current_listeners,
                                    Integer.valueOf( metadata.currentListeners ),
                                    Integer.valueOf( metadata.uniqueListeners ) ) +
                            lineSeparator +
                            getString( R.string.metadata_peak_listeners,
                                    Integer.valueOf( metadata.peakListeners ) ) +
                            lineSeparator +
                            getString( R.string.metadata_max_listeners,
                                    Integer.valueOf( metadata.maxListeners ) ) +
                            lineSeparator +
                            getString( R.string.metadata_bitrate,
                                    Integer.valueOf( metadata.bitrate ) );
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * pendingTask and pendingItem are cleared first. The dialog work is posted to the main handler.
     */
    void showTrackInfo( final AudioItem item, final TrackMetadata metadata ) {
        // clean up pending items
        pendingTask = null;
        pendingItem = null;
        // Posting moves the dialog work onto the main thread when a background task reports.
        if ( handler != null ) handler.post( new Runnable() {
            @Override
            public void run() {
                removeDialog( GETTING_TRACK_INFO_DIALOG );
                setTrackInfo( item, metadata );
                // A new result always opens scrolled to the top.
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog( TRACK_INFO_DIALOG );
                isNewBadHtml( item.uri );
            }
        } );
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false.
     */
    private boolean isNewBadHtml( String param ) {
        boolean isReportable = false;
        if ( param != null && !param.equals( lastBadHtml ) ) {
            isReportable = true;
        }
        return isReportable;
    }

    /**
     * Runs on a worker thread and reconciles each track's cache record with the files on disk and
     * with the player. With a service reference it also marks the playing row as PLAYING,
     * STREAMING or PAUSED, and moves other rows left in PLAYING or STREAMING to STOPPED. Without
     * one it only corrects cached flags. It returns whether anything changed, so onPostExecute
     * redraws the list just once.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by startCacheSync before execute; every field is read through it.
         */
        Audio442335 activity;

        @Override
        protected final Object doInBackground( Object[] nothing ) {
            boolean needNotification = false;
            Playlist playlist = activity.playlist;
            if ( playlist != null && activity.audioCacheService != null ) {
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if ( activity.audioService != null ) {
                    // When the service plays another list, playing is AudioItem.empty(), so no row
                    // counts as the live one.
                    boolean mustMatch =
                            activity.playlist.isSameAs( activity.audioService.getPlaylist() );
                    AudioItem playing = mustMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int nTracks = activity.playlist.size();
                    for ( int i = 0; i < nTracks && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String uri = item.uri;
                            boolean audioIsLive = item.isSameAs( playing );
                            if ( activity.audioCacheService.contains( uri ) ) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem( uri );
                                // A record marked cached loses the mark when caching is off or its
                                // file is gone.
                                if ( cacheItem.cached ) {
                                    if ( !(cachingEnabled && activity.cachedFileExists( uri )) ) {
                                        activity.audioCacheService.setCached( uri, false );
                                        needNotification = true;
                                    }
                                } else if ( cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED ) {
                                    if ( cachingEnabled && activity.cachedFileExists( uri ) ) {
                                        activity.audioCacheService.setCached( uri, true );
                                    } else {
                                        activity.audioCacheService.setState( uri,
                                                CacheItem.CacheState.NONE );
                                    }
                                    needNotification = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, rows left QUEUED are queued again, except
                                // live or non-cacheable ones.
                                if ( autoDownload &&
                                        state == CacheItem.CacheState.QUEUED ) {
                                    if ( item.isCacheable() && !item.type.isLive() ) {
                                        activity.audioCacheService.queueDownload( item.uri );
                                    }
                                } else if ( (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!mustMatch || !audioIsLive) ) {
                                    activity.audioCacheService.setState( uri, CacheItem.CacheState.STOPPED );
                                    needNotification = true;
                                }
                            }
                            // The current row takes the player's state. If the player is neither
                            // playing nor paused, the loop moves on without counting a change.
                            if ( mustMatch && audioIsLive ) {
                                if ( activity.audioService.isPlaying() ) {
                                    if ( activity.audioService.isStreaming() ) {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.STREAMING );
                                    } else {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.PLAYING );
                                    }
                                } else if ( activity.audioService.isPaused() ) {
                                    activity.audioCacheService.setState( uri, CacheItem.CacheState.PAUSED );
                                } else {
                                    continue;
                                }
                                needNotification = true;
                            }
                        }
                    }
                } else {
                    int nTracks = activity.playlist.size();
                    // No service: only the cached flag and DOWNLOADED records are corrected; rows
                    // with other states are left alone.
                    for ( int i = 0; i < nTracks && !isCancelled(); ++i ) {
                        AudioItem item = activity.playlist.getItem( i );
                        if ( item != null ) {
                            String uri = item.uri;
                            if ( activity.audioCacheService.contains( uri ) ) {
                                CacheItem cacheItem =
                                        activity.audioCacheService.getItem( uri );
                                if ( cacheItem.cached ) {
                                    if ( cachingEnabled && activity.cachedFileExists( uri ) ) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached( uri, false );
                                } else {
                                    if ( cacheItem.state != CacheItem.CacheState.DOWNLOADED ) {
                                        continue;
                                    }
                                    if ( cachingEnabled && activity.cachedFileExists( uri ) ) {
                                        activity.audioCacheService.setCached( uri, true );
                                    } else {
                                        activity.audioCacheService.setState( uri, CacheItem.CacheState.NONE );
                                    }
                                }
                                needNotification = true;
                            }
                        }
                    }
                }
            }
            return new Boolean( needNotification );
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute( Object refresh ) {
            // Skips the redraw after cancellation, when nothing changed, or when the list view is
            // gone.
            if ( !isCancelled() && ((Boolean) refresh) &&
                    activity.recyclerView != null ) {
                RecyclerView.Adapter adapter =
                        activity.recyclerView.getAdapter();
                if ( adapter != null ) adapter.notifyDataSetChanged();
            }
        }
    }
}
