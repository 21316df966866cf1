/*
 * Runs an Android screen that lists an audio playlist in a RecyclerView above play, pause,
 * previous, next, shuffle and repeat controls, and keeps that view in step with a bound playback
 * service and a bound cache service. The playlist is built straight from string-array resources,
 * or, when it is expandable, comes from a playlist manager service that loads, expands and saves
 * it and answers through local broadcasts. onStart binds both services and registers three
 * receivers, and onStop saves, cancels the cache sync, unbinds and unregisters them, so
 * audioService, audioCacheService and the views may be null between those calls. Shuffle and
 * repeat modes live in shared preferences and are read back through getSavedShuffleMode and
 * getSavedRepeatMode. Long-press actions set ringtones after storage and system-settings
 * permission checks, share a track, drive downloads or show track details in dialogs.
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

public class Audio442490
    extends AndromoActivity
    implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ContextMenuListener
{

    private static boolean enabled = true;

    /**
     * Shared by every instance of the screen; isParentReachable hands it this activity and the key
     * "material" and returns its answer.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Process-local broadcast bus, set in onCreate. The three receivers below are registered on it
     * in onStart and removed in onStop, and each receiver field goes back to null there so the
     * next onStart registers a fresh one.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Handles the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts;
     * non-null only between onStart and onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Listens for the ringtone service's result broadcasts; non-null only between onStart and
     * onStop.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Reacts to playback state, position, title and error broadcasts from the player; non-null
     * only between onStart and onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when cacheConnection connects. It keeps its value after a disconnect, so code that uses
     * it checks for null instead of relying on cacheServiceBound.
     */
    private AudioCacheService audioCacheService;
    /**
     * Tells onStop whether cacheConnection must be unbound; set on connect, cleared on disconnect
     * and in onStop.
     */
    private boolean cacheServiceBound;
    private CacheBinding cacheListener;

    /**
     * The task started last by startCacheSync. onStop cancels the task held here and clears the
     * field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Background color taken from the toolbar swatch in onToolbarSwatchReady and painted on the
     * music controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view cannot be found. Several
     * paths compare it with the no_track string to decide whether the title may be replaced or
     * blanked, and it is saved and restored with the instance state.
     */
    private String statusText;
    /**
     * Resource id for the app label used in share text when no track text exists; -1 means not yet
     * resolved, and onCreate fills it through ColorUtils.
     */
    int labelResId = -1;
    /**
     * Context-menu group whose sound request waits for a permission answer: 1 ringtone, 2
     * notification, 3 alarm. -1 means nothing is pending; every path that finishes, refuses or
     * cancels a request puts it back to -1.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Row position paired with pendingPermissionRequest; both are set together before any prompt
     * and reset together to -1.
     */
    private int pendingItemIndex = -1;
    /**
     * isDifferentFromLastHtml compares a live item's uri with this value; when they are equal the
     * metadata fetch is skipped and empty details are shown. It is carried across recreation in
     * the instance state, and volatile makes a write from any thread visible to the others.
     */
    volatile String lastFailedHtml;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, created on first use.
     */
    private Toast toast = null;
    /**
     * Color for the main controls and time texts. It starts at a fixed value and is replaced by
     * applyColorTheme, which onCreate calls last and onToolbarSwatchReady calls again.
     */
    private int accentColor = -536870913;
    /**
     * Color for the shuffle and repeat indicators while their mode is off; applyColorTheme sets it
     * from accentColor and the toolbar theme.
     */
    private int tintColor = -536870913;
    /**
     * True from playerConnection's onServiceConnected until a disconnect or onStop; onStop only
     * unbinds when it is true.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to the player is requested, so onStart and playTrack do not bind again
     * while the connection is still pending; onStop clears it after unbinding.
     */
    private boolean bindRequested = false;

    /**
     * True when the resource arrays describe a playlist that the manager must expand; then
     * loading, saving, refreshing and onRestart go through the manager service.
     */
    private boolean playlistExpandable;

    /**
     * When true, the next chance to hand the list to a stopped player starts track 0; onCreate
     * always clears it.
     */
    private boolean autoPlayPending;
    /**
     * True only between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    /**
     * The four flags below gate the ringtone, notification, alarm and share context-menu entries
     * and the actions behind them; all start true.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the options menu's share item is shown as an action with its icon, otherwise it is
     * removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Play and pause buttons, looked up lazily; updatePlayPauseButtons keeps exactly one of them
     * visible when both exist.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Item whose details are being fetched for the track-info dialog. It is saved under
     * "GettingTrackInfo", and a non-null value after recreation makes onCreate treat the info
     * dialog as showing.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Fetch in flight for the track-info dialog; the progress dialog's cancel and onDestroy cancel
     * it, and showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;

    /**
     * The six texts below fill the track-info dialog in onPrepareDialog; each empty or null one
     * hides its section, and all are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Root of the track-info dialog's layout, inflated once in onCreateDialog and searched by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Looked up in onCreate and used without null checks in many methods, so the layout must
     * contain R.id.recycler.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Looked up again by refreshPlayerUi and the Stopped case, and set to null in onStop so
     * progressUpdater stops touching a stale view.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;

    /**
     * Refresh menu item whose action view shows the spinner; null when the menu has not been built
     * or the item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before refreshItem existed; onCreateOptionsMenu replays it
     * and the value survives recreation.
     */
    private boolean progressStarted;
    /**
     * Keeps the refresh item in the options menu; true only for expandable playlists.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info dialog is meant to be visible; its OK button and cancel clear it,
     * and it is saved so a recreated screen can refill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list; it may be swapped for the service's own instance when both
     * describe the same list.
     */
    private Playlist playlist;

    /**
     * Player service from playerConnection. onDestroy clears it, and a disconnect leaves the old
     * reference in place.
     */
    private AudioService audioService;

    /**
     * Row to start once the player is bound and the list is ready, read from the launch intent's
     * "AutoPlayTrack" extra; -1 means no request, and it is consumed after one attempt.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Visibility the next blink tick applies to the current-time text.
     */
    private boolean titleBlinkOn = false;
    /**
     * Main-thread handler used to move dialog work from fetch callbacks back onto the UI thread.
     */
    private final Handler mainHandler = new Handler();

    /**
     * Blinks the current-time text while playback is paused; the Paused broadcast and the connect
     * and load paths start it, and stopTitleBlink stops it and leaves the text visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Nothing blinks until setCurrentTimeText has looked the view up.
            if (currentTimeView != null)
            {
                // Each run applies the stored visibility and flips it, so successive runs
                // alternate visible and invisible.
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Turns playlist manager broadcasts into screen updates. A loaded or expanded list replaces
     * the shown one, gets the saved shuffle and repeat modes and is offered to the player.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Decides whether the player should receive the new list; it stays false when no
            // player is bound, which also keeps the audioService calls further down from running
            // on null.
            boolean playing = false;
            String action = intent.getAction();

            // A saved copy of the playlist was read back by the manager.
            if ("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                if (audioService != null)
                {
                    // Compared with the list shown before replacement: true when the player holds
                    // no list or the same one, false when it plays another screen's list, which is
                    // then left alone.
                    Playlist playingPlaylist = audioService.getPlaylist();
                    playing = (playingPlaylist == null || playingPlaylist.isSameAs(playlist));
                }
                // The modes come from preferences, not from the loaded file, so the user's last
                // choice wins over whatever was stored with the list.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio442490_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Carries the player's current track and state into the new list before the
                    // view is rebuilt.
                    savePlaylistIntoService(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());

                    // Writes the list back through the manager so the stored copy carries the
                    // current modes.
                    savePlaylist();

                    if (playing)
                    {
                        // Reached only with a bound player, because playing can only become true
                        // above when audioService was non-null.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlayerUi();

                    // Restarts the blinking time text when this list is paused in the player,
                    // since the rebuild above does not keep it running.
                    if (audioService != null && isPlayingCurrentPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                    }
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved copy could be read, so the list is rebuilt from resources by the
                // manager.
                expandPlaylist();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a loaded list, without the extra save or UI refresh; the expand
                // request already asked the manager to save afterwards.
                if (audioService != null)
                {
                    Playlist playingPlaylist = audioService.getPlaylist();
                    playing = (playingPlaylist == null || playingPlaylist.isSameAs(playlist));
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio442490_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    savePlaylistIntoService(playlist);
                    updatePlaylistView();
                    updateShuffleIndicator(getSavedShuffleMode());
                    updateRepeatIndicator(getSavedRepeatMode());
                    if (playing)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner started by expandPlaylist stops here even when the manager returned
                // no list.
                stopRefreshSpinner();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // nothing to do
            }
            else if ("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra holds a PlaylistStatus constant name; valueOf accepts only an
                // exact constant name.
                String statusId = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if (statusId != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusId);
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        // Only a failed expansion affects the screen: the refresh spinner would
                        // otherwise keep turning.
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

    /**
     * Registered for both ringtone service results; both branches leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to do
            }
            else if ("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to do
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Background pass over the shown playlist that makes each row's cache flags agree with the
     * files on disk and, while a player is bound, with what it is playing. It returns whether any
     * row changed, so onPostExecute redraws the list at most once per run.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set before execute, because doInBackground reads the activity's fields from the
         * worker thread.
         */
        Audio442490 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean listViewUpdate = false;
            // With no list or no bound cache service the pass changes nothing and returns false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // Both settings are read once per run, so a change made during the pass takes
                // effect on the next sync.
                boolean cachingEnabled = CacheSettings.isCacheEnabled();
                boolean delayUntilWifi = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When another list is playing, a placeholder stands in for the current item;
                    // the later row updates also require playingPlaylist, so no row here is marked
                    // as playing.
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int count = activity.playlist.size();

                    // The cancelled check lets onStop end a long pass between items.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;
                            boolean playing = item.isSameAs(currentItem);

                            // Entries the cache service does not know are skipped entirely.
                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A row marked cached stays cached only while caching is enabled
                                // and its named file exists. For example, turning caching off in
                                // settings clears the flag on every cached row in the next pass.
                                if (cacheItem.cached)
                                {
                                    if (!(cachingEnabled && activity.audioCacheService != null &&
                                              cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                              (new File(activity.audioCacheService.getPath(url)).exists())))
                                    {
                                        activity.audioCacheService.setCached(url, false);
                                        listViewUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(url)).exists()))
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    listViewUpdate = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items are
                                // queued again with the service.
                                if (delayUntilWifi && state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLive())
                                    {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                             (!playingPlaylist || !playing))
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    listViewUpdate = true;
                                }
                            }

                            // The current item's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it as it
                            // was.
                            if (playingPlaylist && playing)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    listViewUpdate = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    listViewUpdate = true;
                                }
                            }
                        }
                    }

                }
                else
                {
                    // Without a player only the on-disk checks run; play states are left as they
                    // are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.audioCacheService.contains(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    if (!(cachingEnabled && activity.audioCacheService != null &&
                                              cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                              (new File(activity.audioCacheService.getPath(url)).exists())))
                                    {
                                        activity.audioCacheService.setCached(url, false);
                                        listViewUpdate = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (cachingEnabled && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getPath(url)).exists()))
                                    {
                                        activity.audioCacheService.setCached(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    listViewUpdate = true;
                                }
                            }
                        }
                    }

                }

            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.audioCacheService;
            }
            // Boxed so the untyped AsyncTask can return it to onPostExecute.
            return new Boolean(listViewUpdate);
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The adapter is redrawn at most once per run, and only when a row changed.
            Boolean updated = (Boolean)result;
            if (!isCancelled())
            {
                if (updated && activity.recyclerView != null)
                {
                    if (activity.recyclerView.getAdapter() != null)
                    {
                        activity.recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled()
        {

        }
    }

    /**
     * Keeps the controls in line with the player. Every broadcast is ignored unless the player
     * holds this screen's list, so another screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(action))
            {
                String stateId = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                // The state extra must be the exact name of a PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateId);
                switch (state)
                {
                    // A new track is loading: show its title and the pause button, stop blinking
                    // and put the position back to zero.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again before being
                        // reset.
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is blanked unless it already reads no_track; the no_track text
                        // is kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // refreshPlayerUi reads duration and position from the now playing player
                        // and, because it is playing, schedules progressUpdater.
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts the blinking time text.
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null)
                        {
                            titleBlinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows and starts a cache sync so row states follow
                // the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position uses the same scale as the seek bar's maximum, which
                    // refreshPlayerUi sets from the player's duration.
                    int seekPosition = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else
                {
                    // While stopped with a title that is not no_track, the text is blanked,
                    // matching what the Stopped case did to the title.
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(action))
            {
                // nothing to do
            }
            else if ("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(action))
            {
                // Only a message that is present replaces the title; an error without one leaves
                // the title as it was.
                String errorMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }

        }
    }

    private static String getAnalyticsEvent()
    {
        // Produces "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable()
    {
        // The base class uses this to decide whether the parent screen can be reached.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio442490_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Class names from R.array.activity_000_classes, given to the base class.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the manager service to read "Audio442490_playlist.json", accepting a copy no older than
     * timeoutMillis. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast
     * handled by PlaylistManagerReceiver.
     */
    private void loadPlaylist(long timeoutMillis)
    {
        Intent intent = new Intent(
            "com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.action.LOAD",
            null,
            Audio442490.this,
            Audio442490_PlaylistManager.class);

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442490_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", timeoutMillis);
        startService(intent);
    }

    private boolean isPlayingCurrentPlaylist()
    {
        // False whenever no player is bound or no list is shown; otherwise it depends on whether
        // the player's list is the same as the shown one.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void savePlaybackState()
    {
        // Nothing is saved until onCreate has created the layout manager.
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, for example while the list is empty; 0 is stored
            // then so the saved scroll target stays valid.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1)
            {
                firstVisible = 0;
            }

            // This is the activity's own preference file, separate from the named file getPrefs
            // uses for the shuffle and repeat modes.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    // updatePlaylistView scrolls back to this row after the list is rebuilt.
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before the screen
                    // goes further into the background.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads the stored repeat mode, OFF when none was stored. The stored text must be an exact
     * RepeatMode constant name, and the fallbacks below run only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            // The default goes through valueOf as well, so a first launch yields OFF.
            String repeatMode = prefs.getString(PREFS_REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getRepeatMode();
            }
            else
            {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same scheme as getSavedRepeatMode, defaulting to SEQUENTIAL; the stored text must be an
     * exact ShuffleMode constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            String shuffleMode = prefs.getString(PREFS_PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleMode);
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private SharedPreferences getPrefs()
    {
        // A named file rather than the activity's own, so the modes stored here do not depend on
        // this activity class.
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Keys for the repeat and shuffle modes; the shuffle key reads "PLAYLIST_MODE".
     */
    private static final String PREFS_REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE_KEY = "PLAYLIST_MODE";

    /**
     * Connection to the player. On connect it refreshes the controls, hands the shown list over
     * when the player has none, adopts the player's instance when both describe the same list, and
     * runs any pending autoplay.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder carries a reference to the service; the null checks on audioService below
            // cover a reference that yields null.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            // The controls can only show real duration, position and title once the player is
            // reachable.
            refreshPlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (titleBlinker != null)
                {
                    titleBlinker.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A player with no list, or an empty one, takes this screen's list without
                // starting it.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    // When both describe the same list, the screen switches to the player's
                    // instance so both share one current index and state, and the adapter draws
                    // from it.
                    if (playlist.isSameAs(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // play from the selected track if a request was made, only when the service is
                // stopped or paused on another list, as in the refresh path
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // The request is used once whether or not it played, so a later reconnect does
                    // not replay it.
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else
                {
                    // With no explicit track, a pending autoplay starts from the first row.
                    if (autoPlayPending)
                    {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }

            // The indicators are redrawn from preferences so they match what was just applied.
            updateShuffleIndicator(getSavedShuffleMode());
            updateRepeatIndicator(getSavedRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last value.
            serviceBound = false;
        }

    };

    /**
     * Connection to the cache service. On connect it selects the cache files and starts a sync;
     * disconnecting clears the bound flag and cacheListener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            // useCache is called before mergeCache, and the sync starts only after both calls.
            audioCacheService.useCache("audio_cache.dat");
            audioCacheService.mergeCache("Audio442490_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            cacheListener = null;
        }

    };

    /**
     * Builds the controls and list, restores saved dialog and title state, and starts loading the
     * playlist: from the manager when it is expandable, straight from resources otherwise. When
     * the manager is already busy, it only restores the refresh state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442490_activity_title);

        // The controls are inflated from music_controls into the stub; setInflatedId(View.NO_ID)
        // leaves the inflated root with the id its own layout gives it.
        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View pluginView = musicControlsStub.inflate();
            if (pluginView == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control that exists routes its clicks to onClick; any control missing from the
        // layout is skipped.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The rows do not change the list's size, so RecyclerView can skip relayout when the
        // adapter's content changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the share actions use it for the fallback text.
		if (labelResId == -1)
		{
			labelResId = ColorUtils.getLabelResId(this);
		}

		// Local flag: besides the saved dialog flag, it turns true while a detail fetch was in
		// progress, and it picks the maximum age passed to loadPlaylist below.
		boolean showTrackInfo = false;
		if (savedInstanceState != null)
		{
			showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = showTrackInfo;
			lastFailedHtml = savedInstanceState.getString("LastBad7Html");

			// A fetch in progress at recreation counts as showing track info, even when the dialog
			// itself was not yet visible.
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				showTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Putting the title back at once keeps it on screen before the player reconnects.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			// A spinner requested before the old menu existed is replayed when the new menu is
			// created.
			progressStarted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();

		// A recreated screen does not read the launch request again, so it is not replayed.
		if (intent != null && savedInstanceState == null)
		{
			// Read only on a first launch; -1 means no track is to start.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// When the manager is not busy, this screen decides how to obtain the list; otherwise the
		// manager's result arrives by broadcast.
		if (!Audio442490_PlaylistManager.isLoading(this))
		{
            // Decided from the track type and file arrays; true means the manager must build the
            // list.
            playlistExpandable = Playlist.isExpandable(this,
                                            R.array.Audio442490_track_types,
                                            R.array.Audio442490_track_files);

            if (playlistExpandable)
            {
                // An expandable list keeps the refresh item in the menu so it can be rebuilt on
                // demand.
                needRefreshAction = true;
                // One day is passed as the maximum age. When track
                // info is showing or being fetched after a recreation, 0 is passed instead.
                loadPlaylist((!showingTrackInfo && !showTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				// The same path is used in expandPlaylist. Keep both in step, because the
				// playlist's name and asset folder come from it.
				builder.path = "Audio442490/playlist_867437_245788_442490";

				Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
									   R.array.Audio442490_track_files,
									   R.array.Audio442490_track_titles,
									   R.array.Audio442490_track_descriptions,
									   R.array.Audio442490_track_types);
				// The list built directly from resources takes the saved modes and names this
				// class as its owner.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getSavedShuffleMode();
				resourceBuilder.repeatMode = getSavedRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();

				// Also scrolls to the saved row and runs any autoplay if the player is already
				// bound.
				updatePlaylistView();
			}
		}
		else
		{
			// After recreation these flags were restored from the saved state, so they are
			// recomputed only on a first launch.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
                                                R.array.Audio442490_track_types,
                                                R.array.Audio442490_track_files);
				needRefreshAction = playlistExpandable;

			}

			// An expansion already running shows the spinner until its broadcast arrives.
			if (Audio442490_PlaylistManager.isExpanding(this))
			{
				startRefreshSpinner();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}

		// -1 makes applyColorTheme take its colors from the toolbar theme.
		applyColorTheme(-1);
	}

    /**
     * Hands the list to the player, first copying the player's current track and state into it
     * when the player's list describes the same playlist. A player holding an unrelated,
     * non-matching list is left untouched. A player holding no list simply receives this one.
     */
    private void savePlaylistIntoService(Playlist playlist)
    {
        if (audioService != null)
        {
            if (playlist != null)
            {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null)
                {
                    Playlist.prepare();
                    // When the player's list already matches the screen's list, only the player
                    // state is copied below.
                    if (!currentPlaylist.matches(this.playlist))
                    {
                        if (!currentPlaylist.isSameAs(playlist))
                        {
                            // A different playlist stays in the player untouched.
                            return;
                        }

                        int playingIndex = currentPlaylist.getCurrentIndex();

                        // The player's index is trusted only when its item is the one actually
                        // playing. For example, if index 3 holds another track after a reorder,
                        // the playing item is looked up in the new list, first as an item, then by
                        // uri.
                        if (playingIndex == -1 ||
                                !AudioItem.areSame(currentPlaylist.getItem(playingIndex), audioService.getCurrentItem()))
                        {
                            AudioItem currentItem = audioService.getCurrentItem();
                            if (currentItem != null)
                            {
                                playingIndex = playlist.indexOf(currentItem);
                                if (playingIndex == -1)
                                {
                                    playingIndex = playlist.indexOfUri(currentItem.uri);
                                }
                            }
                            else
                            {
                                // No current item means no track to carry over; -1 fails
                                // isValidIndex, so the list keeps its own index.
                                playingIndex = -1;
                            }
                        }

                        if (playlist.isValidIndex(playingIndex))
                        {
                            playlist.setCurrentIndex(playingIndex);
                        }
                    }

                    // The list takes the player's state so callers reading it see whether this
                    // list is playing, paused or stopped.
                    playlist.playerState = audioService.getState();
                }
                audioService.setPlaylist(playlist);
                // Runs whether or not the player had a list before.
                audioService.startIndex = 0;
            }
        }
    }

    @Override
	public void onDelayedAdLoad()
	{
        super.onDelayedAdLoad();
        // A late ad load fills the same container as the one in onCreate.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private boolean isDifferentFromLastHtml(String lastHtml)
    {
        // True only for a non-null value that differs from lastFailedHtml; a null value gives
        // false, so such a live item shows empty details without a fetch.
        return (lastHtml != null && !lastHtml.equals(lastFailedHtml));
    }

    /**
     * Builds the options menu. The share item is kept when enabled, and the refresh item is kept
     * only for expandable lists; refreshItem is stored so the spinner can be shown in it later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuEnabled)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);

            // A spinner asked for before the menu existed is started now that the item is
            // available.
            if (progressStarted)
            {
                startRefreshSpinner();
            }
        }
        else
        {
            // Clearing the reference keeps the spinner methods from touching an item that was
            // removed.
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Ticks the shuffle submenu entry that matches the saved mode: SEQUENTIAL ticks off, any
        // other mode ticks on.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                MenuItem checkedItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // ONE_TRACK and ALL_TRACKS get their own entries; every other mode ticks the off
                // entry.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Shows the spinner when the refresh item exists. Otherwise it only records the request in
     * progressStarted, which onCreateOptionsMenu replays and onSaveInstanceState keeps across
     * recreation.
     */
    private void startRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            progressStarted = false;
        }
        else
        {
        	progressStarted = true;
    	}
    }

    /**
     * The request flag is cleared even when no item exists, so a stopped spinner is not replayed
     * later.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }
		progressStarted = false;
    }

    @Override
    protected void onPause()
    {
		super.onPause();
		// Runs on every pause so the scroll row and play state survive leaving the screen.
		savePlaybackState();
		retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
		super.onResume();
    }

    /**
     * Releases what onStart acquired. An expandable list is saved first unless the manager is
     * already saving; then the cache sync is cancelled, both services are unbound and the three
     * receivers are unregistered.
     */
    @Override
    protected void onStop()
    {
		super.onStop();

        if (playlistExpandable && !Audio442490_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		if (serviceBound)
		{
            unbindService(playerConnection);

			serviceBound = false;
            // Cleared so the next onStart binds again.
            bindRequested = false;
		}

        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped; setTrackTitle and the Stopped case look them up again, and
        // progressUpdater stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();

        // The blink starts again from onServiceConnected after the next onStart binds.
        stopTitleBlink();
	}

    @Override
    protected void onDestroy()
    {
        // The detail fetch is cancelled and its item dropped, so a late result has no pending
        // state to act on.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        // Dropped so nothing after destruction reaches the player through this screen.
        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Each case sets handled; anything left unhandled goes to the base
     * class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;

        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                // Scrolling to the current track needs this list in the player and the player not
                // stopped; otherwise a toast says there is no current track.
                if (isPlayingCurrentPlaylist() && !audioService.isStopped())
                {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // The scroll row is stored first so updatePlaylistView can return to it after the
                // list is expanded again.
                savePlaybackState();

                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat entries need a shown list; without one the item is passed to the base
                // class.
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
            {
                String trackText = "";
                // A prepared player supplies the share text: its now-playing title wrapped in
                // listening_to, unless it is empty or reads no_track, followed by the item's web
                // uri after a space when it has one.
                if (audioService != null && audioService.isPrepared())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track)))
                    {
                        trackText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasWebUri())
                    {
                        if (trackText.length() > 0)
                        {
                            trackText += " ";
                        }
                        trackText += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackText = getNowPlayingText(playlist.getCurrentItem());
                }

                // With nothing else to share, the text names the app label through listening_to.
                if (trackText.length() == 0)
                {
                    trackText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }

                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackText);

                startActivity(share);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The mode is applied but handled stays false, so the item is passed on to the
                // base class as well.
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.stop:
            {
                // The stop request goes to the player class through startService with the player's
                // own stop action.
                if (audioService != null)
                {
                    Intent intent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio442490.this,
                        audioService.getClass());

                    startService(intent);
                }
                handled = true;
                break;
            }

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Builds share text for one item: the title followed by album, artist and the year field in
     * parentheses, each only when present and separated by commas, then the web uri after a space.
     * For example, title "Intro" with no album, artist "Band" and year field "Live" gives "Intro
     * (Band, Live)". An item without a title uses its uri instead, and the result is wrapped in
     * the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String title = "";

        if (audioItem != null)
        {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0)
            {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String shoutcast = audioItem.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasShoutcast = (shoutcast != null && shoutcast.length() > 0);
                String info = trackTitle;

                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    info += " (";
                    if (hasAlbum)
                    {
                        info += album;
                        if (hasArtist)
                        {
                            info += ", " + artist;
                        }
                        if (hasShoutcast)
                        {
                            info += ", " + shoutcast;
                        }
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            info += artist;
                            if (hasShoutcast)
                            {
                                info += ", " + shoutcast;
                            }
                        }
                        else
                        {
                            if (hasShoutcast)
                            {
                                info += shoutcast;
                            }
                        }
                    }
                    info += ")";
                }

                title = info;

                if (audioItem.hasWebUri())
                {
                    if (title.length() > 0)
                    {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            }
            else
            {
                String streamUrl = audioItem.uri;
                if (streamUrl != null && streamUrl.length() > 0)
                {
                    title = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }

    /**
     * Shows the repeat mode on its indicator: the repeat-one drawable for ONE_TRACK, the plain
     * repeat drawable otherwise, colored with accentColor when repeat is on and tintColor when it
     * is off.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView indicatorIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (indicatorIcon != null)
        {
            int color = 0;

            switch (mode)
            {
                case OFF:
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                // Other modes get the plain drawable in tintColor and return before the shared
                // color step below.
                default:
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the player, the shown list, the indicator and preferences, in that
     * order. The toast appears only for a non-empty message: the indicator button passes text, the
     * menu passes null.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREFS_REPEAT_MODE_KEY, repeatMode.name());
                // The stored name is what getSavedRepeatMode reads back with valueOf.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Shows the shuffle mode: SEQUENTIAL sets the shuffle drawable in tintColor, while SHUFFLE
     * keeps the current drawable and only recolors it with accentColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton indicatorIcon = (ImageButton)findViewById(R.id.indicator_shuffle);

        if (indicatorIcon != null)
        {
            int color = 0;

            switch (mode)
            {
                case SEQUENTIAL:
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    indicatorIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffling reorders the local list at once. The service's list is shuffled separately only
     * when hasSameOrder says it differs from the local one, which was already shuffled above. The mode is
     * persisted whether or not a playlist exists.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null)
        {
            // The player's list takes the mode even when it is a different playlist from the one
            // shown.
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                // Stored under the PLAYLIST_MODE key that getSavedShuffleMode reads.
                editor.putString(PREFS_PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    @Override
    public void onBackPressed()
    {
		super.onBackPressed();
	}

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored; any other row is started through playTrack.
        if (position < 0)
        {
            return;
        }
        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateContextMenu(ContextMenu menu, int position)
    {
        // Each entry stores the row position as its item id and the action as its group id, which
        // onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. Invalid positions get no menu.
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony hardware, as hasPhoneHardware reports.
            if (ringtoneEnabled && hasPhoneHardware())
            {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationSoundEnabled)
            {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled)
            {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled)
            {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Starts a row: the list's current index moves, the list goes to the player without autoplay,
     * and a play request with TRACK_INDEX follows. Nothing is sent unless the adapter returns an
     * item and a player is bound.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            // The index moves even when nothing can be sent, so the list still marks the chosen
            // row.
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null);
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(
                audioService.getPlayAction(),
                null,
                Audio442490.this,
                audioService.getClass());

            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached view makes setTrackTitle look it up again.
            trackTitleView = null;
            // When the connection was lost, the same play intent is used to bind; the controls are
            // then refreshed by onServiceConnected instead of here.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Brings the controls in line with the player. When the player does not hold this list, they
     * are reset to zero times, the play button and the no_track title. Otherwise they show the
     * current duration, position and title, and progress updates continue while playing.
     */
    private void refreshPlayerUi()
    {
    	// Looked up on every call because onStop drops the cached seek bar.
    	seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null || !isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The bar's maximum is the track duration, so positions from the player and
                    // from broadcasts map straight onto it.
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the player only when none is showing, so an error or
                    // blank title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();

                    // -1 marks an unknown position and is shown as 0:00.
                    if (seekPosition != -1)
                    {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                    {
                        // The first update runs after one second; progressUpdater reschedules
                        // itself while playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

		        // A new listener is set on every refresh. A user drag seeks only while this list
		        // is in the player, but the time text follows the drag either way.
		        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
						{
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
					{

					}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
					{

					}
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
		}
	}

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // The playing flag counts only for this screen's list; for example, playback of another
        // list still shows the play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    void stopTitleBlink()
    {
        // Stops only once the time view has been looked up, and leaves it visible so a stop never
        // hides the time.
        if (titleBlinker != null && currentTimeView != null)
        {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the seek bar and time text once a second while the player is playing. It ends on its
     * own when the player or the seek bar is gone or playback stops.
     */
    private Runnable progressUpdater = new Runnable()
   	{
        @Override
        public void run()
        {
			if (audioService == null)
			{
				return;
			}

            // onStop sets seekBar to null, which ends the loop after the screen stops.
            if (seekBar == null)
            {
                return;
            }

			int position = audioService.getCurrentPosition();

			if (position != -1)
			{
				seekBar.setProgress(position);
	       		setCurrentTimeText(TimeFormatter.format(position));
			}
			else
			{
				// The seek bar clamps the -1 marker to 0.
				seekBar.setProgress(position);
	       		setCurrentTimeText("0:00");
			}

			if (audioService.isPlaying())
			{
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Both time setters look up their view once and skip the update when the layout lacks it.
     */
    private void setCurrentTimeText(String plainText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(plainText);
        }
    }

    private void setTotalTimeText(String plainText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(plainText);
        }
    }

    private void setTrackTitle(String plainText)
    {
        // Recorded even when the view is missing, so saved state and later comparisons still see
        // the latest title.
        statusText = plainText;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(plainText);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system write-settings screen resumes the stored request when writing
        // is now allowed, which then moves on to the storage permission check; otherwise the
        // pending request is dropped.
        if (requestCode == WRITE_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingPermissionRequest != -1 && pendingItemIndex != -1)
                {
                    requestWriteAndSetSound(pendingPermissionRequest, pendingItemIndex);
                }
            }
            else
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            // Dialog 2 is the track-info dialog; it is filled only while showingTrackInfo is set
            // and its layout has been inflated.
            case 2:
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // A missing or empty title shows the track_has_no_title text instead.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a divider line and a text view, shown
                    // together when its text is non-empty and hidden together otherwise; the same
                    // pattern repeats for album, year, stream details and description.
                    View labelView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);

                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    labelView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Only the description section restores the saved scroll position,
                            // since it is the one that can make the dialog taller than the screen.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                // restore the saved scroll position once laid out
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (labelView != null)
                        {
                            labelView.setVisibility(View.GONE);
                        }
                        if (lineView != null)
                        {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Dialog 3 is the progress dialog; preparing it starts the fetch for
            // pendingTrackInfoItem, whose result later replaces it with dialog 2.
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                if (item != null)
                {
                    // Live items fetch stream metadata from their uri unless it equals
                    // lastFailedHtml; in that case empty details are shown without a fetch.
                    if (item.type.isLive())
                    {
                        if (isDifferentFromLastHtml(item.uri))
                        {
                            pendingTrackInfoItem = item;

                            // The task is recorded so the progress dialog's cancel can stop it.
                            MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio442490$16(this, item));
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        pendingTrackInfoItem = item;

                        TrackInfoCallback listener = new Audio442490$17(this, item);

                        // Bundled items are read from the app's assets, other non-live items from
                        // their uri.
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try
                            {
                                String path = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder prefixes the asset path; for example, folder
                                // "f" and uri "a.mp3" open "f/a.mp3".
                                if (folder != null && !"".equals(folder))
                                {
                                    path = folder + "/" + path;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException e)
                            {
                                // When the asset cannot be opened the fetch state is cleared, and
                                // the failure is handled in a runnable posted to the main handler.
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Audio442490$18(this, item));
                                }
                            }
                        }
                        else
                        {
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With nothing to fetch, the progress dialog is removed, with the error toast, on a
                    // later turn of the main loop rather than while it is being prepared.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Audio442490$19(this));
                    }
                }
		        break;

            default:
                break;
        }
    }

    /**
     * Before API 23 there is no write-settings grant to ask for, so writing counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Sets a track as a ringtone, notification or alarm sound once storage writing is allowed. The
     * type doubles as the permission request code, so onRequestPermissionsResult can tell the
     * three apart.
     */
    private void requestWriteAndSetSound(int type, int trackIndex)
    {
        pendingPermissionRequest = type;
        pendingItemIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says to explain, a confirm dialog comes first; OK asks for the
            // permission, any other answer or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio442490.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), onClickListener, onCancelListener);
            }
            else
            {
                // Without an explanation the permission is requested at once; the answer arrives
                // in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // With the permission already held, the sound is set right away and the pending
            // request is cleared.
            switch (type)
            {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionRequest = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the button id; cancelling
     * with back or a touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
	}

    /**
     * Sends a track to SetRingtoneService, whose results come back to SetRingtoneReceiver. It
     * needs mounted external storage, a shown list and a valid row; live streams are refused, and
     * a ringtone also needs telephony hardware. Each refusal is reported with a toast.
     */
    private void setRingtoneOrSound(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null)
                {
                    if (item.type.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", item);
                    // The folder goes along with the item so the service can locate bundled files
                    // the same way the info fetch does.
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private boolean hasPhoneHardware()
    {
        // A missing telephony manager counts as having phone hardware; only a device reporting
        // PHONE_TYPE_NONE is treated as having none.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Names a RingtoneManager type for messages; types other than alarm, ringtone and notification
     * throw IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        if (type != RingtoneManager.TYPE_ALARM)
        {
            switch (type)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        else
        {
            resId = R.string.alarm_sound;
        }

        return getString(resId);
    }

    /**
     * Reuses one toast, so a new message replaces the text of any toast still showing. Empty
     * messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Shows fetched details for an item. Fetch callbacks may run off the UI thread, so the dialog
     * work is posted to the main handler: the progress dialog is removed, the detail fields are
     * filled and dialog 2 is shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata trackInfo)
    {
        // Cleared first so cancelling the progress dialog no longer targets a finished task.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (mainHandler != null)
        {
            final AudioItem finalItem = item;

            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    String lineSeparator = System.getProperty("line.separator");

                    // TrackMetadata.empty() is compared by reference here, so a different
                    // empty-looking instance takes the first branch.
                    if (trackInfo != null && trackInfo != TrackMetadata.empty())
                    {
                        trackInfoTitle = finalItem.title;
                        // A non-empty song title from the metadata is added below the item title
                        // after a blank line.
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle += lineSeparator + lineSeparator + trackInfo.getSongTitle();
                        }

                        // A status of 0 reads as offline and any other value as online; the
                        // listener counts and bitrate follow on separate lines.
                        trackInfoShoutcast = getString(trackInfo.status != 0 ? R.string.metadata_status_online :
                                                           R.string.metadata_status_offline);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_current_listeners,
                                                                        trackInfo.currentListeners, trackInfo.uniqueListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_peak_listeners,
                                                                        trackInfo.peakListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_max_listeners,
                                                                        trackInfo.maxListeners);
                        trackInfoShoutcast += lineSeparator + getString(R.string.metadata_bitrate,
                                                                        trackInfo.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = finalItem.title;
                        trackInfoShoutcast = "";
                    }
                    // These fields are cleared, so their sections stay hidden in onPrepareDialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = finalItem.description;
                    // A new dialog starts at the top rather than at a scroll position left from an
                    // earlier item.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(finalItem.uri);
                }
            });
        }
    }

    /**
     * Creates the managed dialogs, each built once per id until removeDialog drops it. Dialog 2
     * holds the inflated track-info layout in trackInfoView for onPrepareDialog to fill; dialog 3
     * is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        ProgressDialog pd;

        switch (id)
        {
            case 2:
		        LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
		            .setTitle(R.string.track_info_dialog_title)
		            .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
                        @Override
                        public void onClick(DialogInterface dialog, int i)
			            {
                            // Closing the info dialog clears the flag so a recreated screen does
                            // not reopen it.
                            showingTrackInfo = false;
		                }
					})
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
					{
                        @Override
		                public void onCancel(DialogInterface dialog)
			            {
							showingTrackInfo = false;
						}
					})
                    .create();
			    break;

            case 3:
                pd = new ProgressDialog(this);
		        pd.setMessage(getString(R.string.getting_track_info));
		        pd.setIndeterminate(true);
		        pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
			        {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request builds and prepares a new one.
						if (trackInfoTask != null)
						{
					        trackInfoTask.cancel(true);
                    	    trackInfoTask = null;

	                        pendingTrackInfoItem = null;

                            removeDialog(3);
				        }
					}
				});
		        dialog = pd;
			    break;

		    default:
		    	dialog = super.onCreateDialog(id);
		        break;
		}

        return dialog;
    }

    /**
     * Routes control clicks by view id. Play and pause go to the player; previous and next go to
     * the player only when it holds this list, and otherwise only move the shown list's current
     * row.
     */
    @Override
	public void onClick(View view)
	{
        if (view == null)
        {
            return;
        }

        int action = view.getId();

        if (action == R.id.play)
        {
			if (audioService != null)
            {
                // The shown list is handed to the player first so the index sent below refers to
                // it; without a list the index is 0.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					Audio442490.this,
                    audioService.getClass());

				intent.putExtra(
					"com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX",
					playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

				startService(intent);

				getAnalyticsEvent();
				getActivityTitleForAnalytics();
			}
		}
        else if (action == R.id.pause)
		{
			if (audioService != null)
            {
                Intent intent = new Intent(
                    audioService.getPauseAction(),
                    null,
                    Audio442490.this,
                    audioService.getClass());

                startService(intent);
            }
		}
        else if (action == R.id.stop)
		{
			if (audioService != null)
            {
                Intent intent = new Intent(
                    audioService.getStopAction(),
                    null,
                    Audio442490.this,
                    audioService.getClass());

                startService(intent);
            }
		}
        else if (action == R.id.prev)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(
                    audioService.getPreviousAction(),
                    null,
                    Audio442490.this,
                    audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                // Without this list in the player, previous and next only move the list's current
                // row and redraw; nothing plays.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (action == R.id.next)
        {
            if (isPlayingCurrentPlaylist())
            {
                Intent intent = new Intent(
                    audioService.getNextAction(),
                    null,
                    Audio442490.this,
                    audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (action == R.id.indicator_shuffle)
        {
            // The shuffle button flips between SEQUENTIAL and SHUFFLE based on the saved mode, not
            // the player's.
            Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (action == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, announcing each
            // step in a toast.
            Playlist.RepeatMode repeatMode = getSavedRepeatMode();
            switch (repeatMode)
            {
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

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync()
    {
        cacheSyncTask = new CacheSyncTask();
        // Must be set before execute, because the background pass reads the activity's fields.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches the shown list to the RecyclerView, creating the adapter on first use and swapping
     * its list after that. It then starts a cache sync, scrolls back to the saved row and, when a
     * player is bound, runs a pending autoplay.
     */
    private void updatePlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        RecyclerView.Adapter existingAdapter = recyclerView.getAdapter();
        if (existingAdapter == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio442490));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            // Reads the row savePlaybackState stored, or 0 when none was stored.
            int savedPos = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(savedPos);
            }
        }

        if (playlist != null && audioService != null)
        {
            // A requested row starts only when the player is stopped, or paused on another list,
            // so a track already playing or paused on this list is never interrupted; the request
            // is used up either way.
            if (autoPlayTrack >= 0)
            {
                boolean playingService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingService))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without any autoplay request the method ends here.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean playingService = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingService))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Request code for the system write-settings screen, kept apart from codes 1 to 3, which are
     * used for the storage permission request.
     */
    private static final int WRITE_PERMISSION_REQUEST = 50;

    /**
     * Item id -1 carries no row position and goes to the base class. Groups 11 to 19 are row
     * actions that onCreateContextMenu here does not add.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Menu entries carry the row position as their item id and the action as their group id.
        int index = item.getItemId();
		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		int action = item.getGroupId();
		AudioItem audioItem;

        switch (action)
		{
			// Groups 1 to 3 pass through the write-settings screen first when that grant is
			// missing; otherwise they go straight to the storage permission check.
			case 1:
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						requestWriteAndSetSound(1, index);
					}
					else
					{
						requestWriteSettingsAndSet(1, index);
					}
				}
				break;
			case 2:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestWriteAndSetSound(2, index);
					}
					else
					{
						requestWriteSettingsAndSet(2, index);
					}
				}
				break;
			case 3:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						requestWriteAndSetSound(3, index);
					}
					else
					{
						requestWriteSettingsAndSet(3, index);
					}
				}
				break;
			case 4:
				if (shareEnabled)
				{
					// Share text comes from getNowPlayingText for the chosen row, with the app
					// label as a fallback; a missing item or list is reported with a toast
					// instead.
					Intent share = null;
					if (playlist != null)
					{
						audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							String text = getNowPlayingText(audioItem);

							if (text.length() == 0)
							{
								text = getString(R.string.listening_to,
												 ColorUtils.getLabel(this, labelResId));
							}

							share = new Intent(Intent.ACTION_SEND);
							share.setType("text/plain");
							share.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (share != null)
					{
						startActivity(share);
					}
				}
				break;
			// Shows the progress dialog; its onPrepareDialog starts the detail fetch for the
			// stored item.
			case 6:
				if (playlist != null && (audioItem = playlist.getItem(index)) != null)
				{
					audioItem.type.isLive();
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
				break;
			// Download-then-play: a pending play request for this row is attached to the download
			// so playback can start when it finishes. Only cacheable non-live items qualify.
			case 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
					{
						// Each pending intent gets its own request code from IdGenerator, so
						// separate requests stay distinct.
						int requestId = IdGenerator.next();
						Playlist listPlaylist = playlist;
						String eventLabel = audioItem.title;

						Intent listedItemIntent = new Intent(
							"com.jalvomex.nadadering.mobilelegends.audio.action.PLAY",
							null,
							Audio442490.this,
							AudioService.class);
						listedItemIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", index);
						listedItemIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

						if (listPlaylist != null)
						{
							listedItemIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", listPlaylist.id);
						}
                        listedItemIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442490_PlaylistManager.getActionPrefix());
                        if (eventLabel != null && !eventLabel.isEmpty())
                        {
                            listedItemIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", eventLabel);
                        }

                        // The play request also carries a pending load request for the saved
                        // playlist file.
                        Intent subIntent = Audio442490_PlaylistManager.createLoadIntent(this, "Audio442490_playlist.json");
                        listedItemIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT",
                                                  PendingIntent.getService(this, IdGenerator.next(), subIntent, 0));

                        PendingIntent listedItemPendingIntent = PendingIntent.getService(this, requestId, listedItemIntent, 0);
						if (listedItemPendingIntent != null)
						{
                            // With the cache service bound, the download is started directly;
                            // otherwise a DOWNLOAD intent with autoplay set carries the same
                            // pending play request.
                            if (audioCacheService != null)
                            {
                                audioCacheService.download(audioItem.uri, false, true, listedItemPendingIntent);
                            }
                            else
                            {
                                // download and autoplay without a bound cache service
			                    Intent intent = new Intent(
                                    "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
				                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                                intent.putExtra(
                                    "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
					                audioItem.uri);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", listedItemPendingIntent);

                                startService(intent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			// Queues a download without autoplay, directly through a bound cache service or else
			// through a DOWNLOAD intent.
			case 12:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLive())
					{
						if (audioCacheService != null)
						{
                            audioCacheService.queueDownload(audioItem.uri);
                        }
                        else
                        {
                            // download without a bound cache service
                            Intent intent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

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
                break;
            case 13:
                // Cancelling a download needs a bound cache service; without one nothing happens.
                if (playlist != null && audioCacheService != null)
                {
                    audioItem = playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
			// Pause and stop act only on the row that is current in the list the player holds.
			case 16:
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
                    audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent pauseIntent = new Intent(
						audioService.getPauseAction(),
						null,
						Audio442490.this,
                        audioService.getClass());

					startService(pauseIntent);
				}
				break;
			case 17:
				if (audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))
				{
                    audioService.startIndex = 0;
					audioService.setAutoPlay(false);

					Intent stopIntent = new Intent(
						audioService.getStopAction(),
						null,
						Audio442490.this,
                        audioService.getClass());

					startService(stopIntent);
				}
				break;
			// Rewinds a row. When it is the current track of this list in the player, playback
			// seeks to 0 and the int value the cache service keeps for the uri is reset to 0. Any
			// other row gets only the reset, which needs a bound cache service.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean updated = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(index))
					{
						audioService.startIndex = 0;
						audioService.setAutoPlay(false);

					    audioService.seekTo(0);
						if (audioCacheService != null)
					    {
							audioCacheService.setIntValue(playlist.getUri(index), 0);
					    }
						updated = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setIntValue(playlist.getUri(index), 0);
						updated = true;
					}

					// Rows are redrawn only when something was reset.
					if (updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Removes the row's cached copy, through a bound cache service or else through a
			// DELETE intent.
			case 19:
				if (playlist != null)
				{
					audioItem = playlist.getItem(index);
					if (audioItem != null)
					{
                        if (audioCacheService != null)
						{
							audioCacheService.deleteFromCache(audioItem.uri);
						}
				        else
				        {
                            Intent intent = new Intent(
                                "com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                            intent.putExtra(
                                "com.jalvomex.nadadering.mobilelegends.extra.FROM_URI",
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

    /**
     * Asks the user to open the system write-settings screen for this app. The pending request is
     * stored first, so onActivityResult can resume it after the user returns; declining or
     * cancelling drops it.
     */
    private void requestWriteSettingsAndSet(final int requestType, final int trackIndex)
    {
        pendingPermissionRequest = requestType;
        pendingItemIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                Intent intent;
                switch (which)
                {
                    case Dialog.BUTTON_POSITIVE:
                        intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                        // The result comes back to onActivityResult under
                        // WRITE_PERMISSION_REQUEST.
                        startActivityForResult(intent, WRITE_PERMISSION_REQUEST);
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingItemIndex = -1;
                }

            }
        };

        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingPermissionRequest = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), onClickListener, onCancelListener);
    }

    /**
     * Binds the player and cache services once per start, registers the three broadcast receivers
     * and refreshes the controls, which show the no_track state until the player connects.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested keeps a second onStart from binding again while a connection is pending;
		// both services are bound under the same guard.
		if (!serviceBound && !bindRequested)
        {
            bindRequested = true;
            Intent intent = new Intent(
                "com.jalvomex.nadadering.mobilelegends.audio.action.START",
                null,
                Audio442490.this,
                AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, which onStop arranges by
        // clearing it after unregistering.
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the player connects, so the controls first show the no_track state, and
        // onServiceConnected refreshes them again.
        refreshPlayerUi();
    }

    /**
     * Coming back to an expandable playlist re-expands it when the manager reports EXPANDED, or
     * loads the saved copy (maximum age one day) when it reports SAVED.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
        {
            // Status values other than EXPANDED and SAVED leave the list as it is.
            AdHelper.refresh();
            PlaylistStatus status = Audio442490_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * builder's path must match the one in onCreate, and the manager's current list must be set
     * before the request is sent. The result arrives as PLAYLIST_EXPANDED or ERROR, and the
     * refresh spinner runs until then.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent(
            "com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.action.EXPAND",
            null,
            this.getApplicationContext(),
        		Audio442490_PlaylistManager.class);

    	Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

    	builder.path = "Audio442490/playlist_867437_245788_442490";
    	builder.source = Playlist.PlaylistSource.AUTOMATIC;
    	builder.shuffleMode = getSavedShuffleMode();
    	builder.repeatMode = getSavedRepeatMode();
        builder.ownerClassName = getClass().getName();

    	// The manager's current list is set before the request is sent.
    	Audio442490_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
			"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio442490_track_files);
        intent.putExtra(
			"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio442490_track_titles);
        intent.putExtra(
			"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio442490_track_descriptions);
        intent.putExtra(
			"com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio442490_track_types);

        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442490_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshSpinner();
    }

    /**
     * The manager saves whatever its current list is, so the shown list is set on it before the
     * SAVE request starts.
     */
    private void savePlaylist()
    {
    	Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442490.PlaylistManager.action.SAVE", null, this, Audio442490_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442490_playlist.json");

    	Audio442490_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the detail fetch, dialog texts, spinner, refresh and expandability flags and the
     * title under the same keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is captured only while the info dialog is showing; otherwise the key
        // is left out and a restore gets 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
		outState.putBoolean("StartProgressWhenActionReady", progressStarted);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults)
    {
        // Request codes 1 to 3 are the sound types stored in pendingPermissionRequest, and the row
        // comes from pendingItemIndex. Any other code goes to the base class.
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // The pending request is cleared whatever the answer, so a later grant cannot replay it.
        pendingPermissionRequest = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int highContrastTextColor)
    {
        // -1 means no swatch color was found; the bar then keeps its background while the text
        // color still applies.
        boolean foundSwatch = backgroundColor != -1;

        if (foundSwatch)
        {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyColorTheme(highContrastTextColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
	}

    /**
     * Sets accentColor and tintColor and paints the controls with them. An argument of -1 takes
     * the text color of the toolbar theme, leaving accentColor unchanged when the theme has none.
     * tintColor becomes the theme's secondary text color derived from accentColor, or accentColor
     * itself when there is no theme.
     */
    private void applyColorTheme(int highContrastTextColor)
    {
        if (highContrastTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                Context themedContext = ThemeUtils.getThemedContext(this, toolbarTheme);

                highContrastTextColor = ThemeUtils.getTextColor(themedContext);

                accentColor = highContrastTextColor;
            }
        }
        else
        {
            accentColor = highContrastTextColor;
        }

        // Without a toolbar theme the indicators use the accent color as well.
        tintColor = accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            Context colorScheme = ThemeUtils.getThemedContext(this, toolbarTheme);
            tintColor = ThemeUtils.getSecondaryTextColor(colorScheme, accentColor);
        }

        // Play, pause, previous, next and the time and title texts use accentColor; the shuffle
        // and repeat indicators use tintColor.
        ImageView icon = (ImageView) findViewById(R.id.play);

        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.pause);

        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView) findViewById(R.id.track_title);

        if (track != null)
        {
            track.setTextColor(accentColor);
        }

        track = (TextView) findViewById(R.id.time_current);

        if (track != null)
        {
            track.setTextColor(accentColor);
        }

        icon = (ImageView) findViewById(R.id.prev);

        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.next);

        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_shuffle);

        if (icon != null)
        {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        icon = (ImageView) findViewById(R.id.indicator_repeat);

        if (icon != null)
        {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        track = (TextView) findViewById(R.id.time_total);

        if (track != null)
        {
            track.setTextColor(accentColor);
        }
	}

    @Override
    protected void setContentView()
    {
        // Supplies the screen's layout, audio_main.
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the screen is being kept across a configuration change; onPause clears it.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

}
