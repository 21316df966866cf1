/*
 * Runs a playlist screen. It builds or loads a Playlist, shows it in a RecyclerView through a
 * PlaylistAdapter, and sends play, pause, stop, skip and seek requests to a bound AudioService,
 * while a bound AudioCacheService keeps per-track download records. onStart binds both services
 * and registers three local broadcast receivers; onStop saves the playlist, cancels the cache sync
 * and undoes both, so bindings and registrations live only between those two calls. Expandable
 * playlists are loaded, expanded and saved by Audio442223_PlaylistManager: intents start the work,
 * and the playlist itself passes through the manager's static loaded-playlist slot. Player
 * broadcasts update the seek bar, time labels, title and play/pause buttons, and shuffle and
 * repeat modes persist in shared preferences and are copied into both the activity's and the
 * service's playlist.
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

/**
 * Acts as the click listener for its own control buttons and as the adapter's item-click and
 * context-menu listener. Row taps therefore arrive in onItemClick, and long presses build their
 * menu in onCreateContextMenu.
 */
public class Audio442223 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the "material" parent can be
     * reached from this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The playlist this screen shows and edits. It stays null until it is built in onCreate or
     * handed over by the playlist manager. onServiceConnected can swap it for the service's own
     * instance, so the adapter and the service are re-pointed whenever it is replaced.
     */
    private Playlist currentPlaylist;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return(false);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return(true);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio442223_activity_title);
    }

    /**
     * Handles the playlist manager's load, expand, save and error broadcasts. It is registered in
     * onStart and unregistered in onStop, so nothing is received while the activity is stopped;
     * onRestart reads the manager's status instead to catch up.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();

            if("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction))
            {
                // needRebind is decided before currentPlaylist is replaced, so it reflects what
                // the service held beforehand. It is true when the service has no playlist or
                // holds one that isSameAs this screen's old playlist.
                boolean needRebind = false;
                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist))))
                {
                    needRebind = true;
                }

                // Both modes are read before the swap because getRepeatMode and getShuffleMode
                // fall back to currentPlaylist when preferences give nothing. The preferred modes
                // then overwrite whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The playlist manager hands over the loaded playlist instead of broadcasting a copy.
                Playlist playlist = Audio442223_PlaylistManager.getLoadedPlaylist();
                // If the slot is empty, the screen keeps its current playlist and none of the
                // updates below run.
                if(playlist != null)
                {
                    currentPlaylist = playlist;

                    // Set currentPlaylist repeat and shuffle modes from preferences
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // Runs after the modes are set, so the service receives a playlist that
                    // already carries the preferred repeat and shuffle modes, along with the
                    // current track and player state copied from the service's previous instance.
                    applyLoadedPlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the playlist back at once so the saved copy holds the modes and
                    // current track just applied. savePlaylist puts currentPlaylist into the
                    // manager's static slot before starting the SAVE intent.
                    savePlaylist();

                    if(needRebind)
                    {
                        // startIndex is reset to 0 after each setPlaylist call in this activity,
                        // here as in playTrack, onClick and onServiceConnected.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }

                    // Re-reads the service's position, duration and title now that the playlist
                    // the service holds may be this one.
                    refreshPlaybackUi();

                    // The blinking elapsed time marks a paused track of this playlist. It is
                    // restarted after the reload, as onServiceConnected does, and only for the
                    // Paused state.
                    if((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
                    {
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                    }
                }
            }
            else if("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction))
            {
                // No saved playlist was found, so expand the initial data
                expandPlaylist();
            }
            else if("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction))
            {
                // Same hand-over as PLAYLIST_LOADED, except that there is no save here, because
                // the expand intent already sets SAVE_AFTER_EXPANDING, and no playback UI refresh.
                boolean needRebind = false;
                if((audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist))))
                {
                    needRebind = true;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist playlist = Audio442223_PlaylistManager.getLoadedPlaylist();
                if(playlist != null)
                {
                    currentPlaylist = playlist;

                    // Set currentPlaylist repeat and shuffle modes from preferences
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    applyLoadedPlaylist(currentPlaylist);

                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if(needRebind)
                    {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }

                // Runs whether or not a playlist came back, so the refresh action view collapses
                // when an expansion ends either way.
                stopRefreshProgress();
            }
            else if("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction))
            {
            }
            else if("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.ERROR".equals(intentAction))
            {
                // The STATUS extra uses the manager's extra prefix, not the per-activity broadcast
                // prefix. A missing extra is ignored.
                String statusString = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.STATUS");
                if(statusString != null)
                {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus. Of the three error cases, only ERROR_EXPANDING has a visible
                    // effect: the refresh progress collapses.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch(status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                    }
                }
            }
        }
    }

    // Hands the loaded playlist to the audio service, carrying over the current track and playback state
    private void applyLoadedPlaylist(Playlist playlist)
    {
        // Without a bound service there is nothing to hand over. When the binding connects,
        // onServiceConnected gives the service currentPlaylist if the service has none of its own.
        if((audioService == null) || (playlist == null))
        {
            return;
        }

        // serviceVersion is the instance the service plays from. When it is null, the new playlist
        // is installed without any track mapping.
        Playlist serviceVersion = audioService.getPlaylist();
        if(serviceVersion != null)
        {
            Playlist.prepare();
            // If the service's playlist no longer matches currentPlaylist, the service's current
            // track has to be found in the new playlist. If the service's playlist is also not the
            // same playlist as the new one, the method returns and the service keeps what it has.
            if(! serviceVersion.matches(currentPlaylist))
            {
                if(! serviceVersion.isSameAs(playlist))
                {
                    return;
                }

                // The service playlist's own current index is kept only if the item at that index
                // is the item the service reports as current. Otherwise that item is searched for
                // in the new playlist. Example: the service reports an item that is not found by
                // identity but sits at index 6 by uri, so trackIndex becomes 6.
                int trackIndex = serviceVersion.getCurrentIndex();
                if((trackIndex == -1) || !AudioItem.areSame(serviceVersion.getItem(trackIndex), audioService.getCurrentItem()))
                {
                    AudioItem item = audioService.getCurrentItem();
                    if(item != null)
                    {
                        trackIndex = playlist.indexOf(item);
                        if(trackIndex == -1)
                        {
                            // Fall back to searching by uri
                            trackIndex = playlist.indexOfUri(item.uri);
                        }
                    }
                    else
                    {
                        // With no current item in the service, the index is -1 and the
                        // isValidIndex check below decides whether the new playlist's index is
                        // changed.
                        trackIndex = -1;
                    }
                }

                if(playlist.isValidIndex(trackIndex))
                {
                    playlist.setCurrentIndex(trackIndex);
                }
            }

            // Copies the service's state into the playlist so that saveListPosition later records
            // whether this playlist was playing, paused or stopped.
            playlist.playerState = audioService.getState();
        }

        // Reached both after a mapped track and when the service had no playlist; either way the
        // service now plays from the new instance.
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the audio service's local broadcasts. Every action is dropped unless the service is
     * playing from this screen's playlist, so playback started from another playlist never moves
     * this seek bar, title or button state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if(! isPlayingThisPlaylist()) return;

            if("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED".equals(intentAction))
            {
                // AudioService.PlaybackState.valueOf throws NullPointerException when the STATE
                // extra is absent and IllegalArgumentException for a name that is not a state.
                String playerStateStr = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.STATE");
                intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState newPlayerState = AudioService.PlaybackState.valueOf(playerStateStr);
                switch(newPlayerState)
                {
                    // A track is loading: its title is shown, the pause button appears early, any
                    // paused blink stops, and the position resets to 0:00 until progress updates
                    // arrive.
                    case Preparing:
                        if(audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();

                        if(seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // onStop drops the seekBar reference, so it is looked up again by id before
                    // being reset to 0.
                    case Stopped:
                        if(seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if(seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayButtons(false);
                        stopBlinking();

                        // If a status or error message is showing, clear the text
                        if((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                        {
                            setTrackTitle("");
                        }
                        break;

                    // refreshPlaybackUi sets the seek bar's range from the duration and posts
                    // progressRunnable, which then updates the position once a second while the
                    // service plays.
                    case Playing:
                        refreshPlaybackUi();

                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // Paused keeps the position shown and starts the blink of the elapsed time,
                    // which stopBlinking ends on the next Preparing, Stopped or Playing.
                    case Paused:
                        updatePlayButtons(false);
                        if(blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                }

                // Rows show per-track state, so the whole list is redrawn. A fresh CacheSyncTask
                // then re-derives each row's cache state from the new player state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                startCacheSync();

            }
            else if("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED".equals(intentAction))
            {
                // The position is applied only while the seek bar exists, and a missing extra
                // reads as 0. TimeFormatter turns the same value into the elapsed-time label.
                if(seekBar != null)
                {
                    int position = intent.getIntExtra("com.jalvomex.nadadering.mobilelegends.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction))
            {
                // A missing or empty text shows the no-track label. While the service is stopped,
                // a status or error already showing is cleared to an empty title instead of being
                // replaced by the new text.
                String newText = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.NOW_PLAYING_TEXT");
                if((newText == null) || (newText.length() == 0))
                {
                    newText = getString(R.string.no_track);
                }
                else if((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped))
                {
                    // If a status or error message is showing, clear the text
                    if((statusText != null) && (! statusText.equals(getString(R.string.no_track))))
                    {
                        newText = "";
                    }
                }
                setTrackTitle(newText);
            }
            else if("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED".equals(intentAction))
            {
            }
            else if("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR".equals(intentAction))
            {
                // Errors replace the title, and setTrackTitle keeps the message in statusText so
                // it survives recreation.
                String errMessage = intent.getStringExtra("com.jalvomex.nadadering.mobilelegends.extra.ERROR_MESSAGE");
                if(errMessage != null)
                {
                    setTrackTitle(errMessage);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; both actions are
     * matched, and neither branch changes any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String intentAction = intent.getAction();
            if("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET".equals(intentAction))
            {
            }
            else if("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR".equals(intentAction))
            {
            }
        }
    }

    /**
     * Runs on a background thread and walks currentPlaylist, correcting the cache service's record
     * for each uri against the files on disk and the player's state. It returns whether any record
     * changed, so that onPostExecute redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Must be set by startCacheSync before execute, because doInBackground reads the
         * activity's playlist and both services through it.
         */
        Audio442223 activity;

        @Override
        protected final Object doInBackground(Object[] objs)
        {
            boolean updateAdapter = false;
            if((activity.currentPlaylist != null) && (activity.cacheService != null))
            {
                // Read once per run. With caching off, every file counts as missing, so any record
                // marked cached loses the flag during the walk.
                boolean keepCacheInCacheSettings = CacheSettings.isCacheEnabled();
                boolean queueAllInCacheSettings = CacheSettings.isAutoDownloadEnabled();

                if(activity.audioService != null)
                {
                    // isPlaying means only that the service holds this playlist, not that audio is
                    // sounding. currentTrack is AudioItem.empty() when the service is on another
                    // playlist.
                    boolean isPlaying = activity.currentPlaylist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = (isPlaying) ? (activity.audioService.getCurrentItem()) : (AudioItem.empty());

                    int numberOfItems = activity.currentPlaylist.size();
                    // isCancelled is checked before each item, so the cancel(true) in onStop ends
                    // the walk early.
                    for(int trackIndex = 0; (trackIndex < numberOfItems) && (! isCancelled()); trackIndex++)
                    {
                        AudioItem audioItem = activity.currentPlaylist.getItem(trackIndex);
                        if(audioItem == null) continue;

                        String uri = audioItem.uri;
                        boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                        if(activity.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A record marked cached loses the flag when its file is gone. A
                            // DOWNLOADED record becomes cached if its file exists and otherwise
                            // falls back to NONE. Example: caching off and state DOWNLOADED gives
                            // fileExists false, so the state becomes NONE and a redraw is
                            // requested.
                            if(cacheItem.cached)
                            {
                                boolean fileExists = ((keepCacheInCacheSettings) && (activity.cachedFileExists(uri)));
                                if(! fileExists)
                                {
                                    activity.cacheService.setCached(uri, false);
                                    updateAdapter = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = ((keepCacheInCacheSettings) && (activity.cachedFileExists(uri)));
                                if(fileExists)
                                {
                                    activity.cacheService.setCached(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updateAdapter = true;
                            }

                            // When auto-download is on, QUEUED items are queued again, except live
                            // streams and items that are not cacheable. A PLAYING or STREAMING
                            // mark on a track that is not the service's current one of this
                            // playlist is lowered to STOPPED.
                            CacheItem.CacheState cacheState = cacheItem.state;

                            if((queueAllInCacheSettings) && (cacheState == CacheItem.CacheState.QUEUED))
                            {
                                if((audioItem.isCacheable()) && (! audioItem.type.isLive()))
                                {
                                    activity.cacheService.queueDownload(audioItem.uri);
                                }
                            }
                            else if(((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((! isPlaying) || (! isCurrentTrack)))
                            {
                                // Marked as playing, but this is no longer the track being played
                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                updateAdapter = true;
                            }
                        }

                        // The service's current track is marked STREAMING, PLAYING or PAUSED to
                        // match the player. A stopped player leaves that track's mark as set
                        // above.
                        if((isPlaying) && (isCurrentTrack))
                        {
                            if(activity.audioService.isPlaying())
                            {
                                if(activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                updateAdapter = true;
                            }
                            else if(activity.audioService.isPaused())
                            {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                updateAdapter = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service, only the file-existence checks run. Playing and
                    // queued marks are left as they are until a later sync runs with the service
                    // bound.
                    int numberOfItems = activity.currentPlaylist.size();
                    for(int trackIndex = 0; (trackIndex < numberOfItems) && (! isCancelled()); trackIndex++)
                    {
                        AudioItem audioItem = activity.currentPlaylist.getItem(trackIndex);
                        if(audioItem == null) continue;

                        String uri = audioItem.uri;
                        if(activity.cacheService.contains(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            if(cacheItem.cached)
                            {
                                boolean fileExists = ((keepCacheInCacheSettings) && (activity.cachedFileExists(uri)));
                                if(! fileExists)
                                {
                                    activity.cacheService.setCached(uri, false);
                                    updateAdapter = true;
                                }
                            }
                            else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean fileExists = ((keepCacheInCacheSettings) && (activity.cachedFileExists(uri)));
                                if(fileExists)
                                {
                                    activity.cacheService.setCached(uri, true);
                                }
                                else
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updateAdapter = true;
                            }
                        }
                    }
                }
            }
            return(new Boolean(updateAdapter));
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground. The redraw is skipped if the task was
         * cancelled, nothing changed, or the list view is gone.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            // The Boolean returned by doInBackground is unboxed in the condition below.
            Boolean doUpdate = (Boolean)result;
            if((! isCancelled()) && (doUpdate) && (activity.recyclerView != null))
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty uri whose path, as the cache service
     * maps it, exists on disk.
     */
    private boolean cachedFileExists(String fileName)
    {
        return((cacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(cacheService.getPath(fileName)).exists()));
    }

    /**
     * Repeat and shuffle modes live in this named preferences file, separate from getPreferences,
     * which holds the list position.
     */
    private SharedPreferences getAppPreferences()
    {
        return getSharedPreferences("com.jalvomex.nadadering.mobilelegends.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Preferences come first, and OFF is used when no mode is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode. The fallback chain
     * (currentPlaylist, then the service, then OFF) runs only if no mode was read at all.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        SharedPreferences preferences;
        String repeatModeStr;
        Playlist.RepeatMode repeatMode = null;

        preferences = getAppPreferences();
        if(preferences != null)
        {
            repeatModeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if(repeatMode == null)
        {
            if(currentPlaylist != null)
            {
                repeatMode = currentPlaylist.repeatMode;
            }
            else
            {
                if(audioService != null)
                {
                    repeatMode = audioService.getRepeatMode();
                }
                else
                {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return(repeatMode);
    }

    /**
     * Same scheme as getRepeatMode, using the PLAYLIST_MODE key with SEQUENTIAL as the default.
     * setShuffleMode writes the same key.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        SharedPreferences preferences;
        String shuffleModeStr;
        Playlist.ShuffleMode shuffleMode = null;

        preferences = getAppPreferences();
        if(preferences != null)
        {
            shuffleModeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if(shuffleMode == null)
        {
            if(currentPlaylist != null)
            {
                shuffleMode = currentPlaylist.shuffleMode;
            }
            else
            {
                if(audioService != null)
                {
                    shuffleMode = audioService.getShuffleMode();
                }
                else
                {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return(shuffleMode);
    }

    /**
     * Stores the first fully visible row in this activity's own preferences so that refreshAdapter
     * can scroll back to it. Called from onPause and before a manual refresh.
     */
    private void saveListPosition()
    {
        if(layoutManager == null) return;

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example when one tall row fills the screen; it is
        // stored as 0.
        if(listIndex == -1) listIndex = 0;

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putInt("listIndex", listIndex);
                if(currentPlaylist != null)
                {
                    editor.putString("playerState", currentPlaylist.playerState.name());
                    editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                }
                // commit writes synchronously, so the position is on disk before onPause returns.
                editor.commit();
            }
        }
    }

    /**
     * True when the service holds a playlist that isSameAs currentPlaylist. It says nothing about
     * whether audio is sounding, and most UI updates key off it.
     */
    private boolean isPlayingThisPlaylist()
    {
        return((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSameAs(audioService.getPlaylist())));
    }

    /**
     * Before Android 6.0 (API 23) this permission is granted at install, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) canWriteSettings = Settings.System.canWrite(this);
        return(canWriteSettings);
    }

    /**
     * A device counts as having a phone unless TelephonyManager reports PHONE_TYPE_NONE, including
     * when the manager is unavailable. The result hides the ringtone menu option and blocks
     * setting a ringtone.
     */
    private boolean hasPhone()
    {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager)(getSystemService(Context.TELEPHONY_SERVICE));
        if(telephonyManager != null)
        {
            if(telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                hasPhone = false;
            }
        }
        return(hasPhone);
    }

    /**
     * These receivers are non-null only while registered; onStart creates them and onStop nulls
     * them after unregistering.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * True while the track info dialog is up. It is saved across recreation and cleared by the
     * dialog's OK and cancel handlers.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Compared with a live stream's uri in isNewBadHtml; a match skips the metadata fetch and
     * shows empty info. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the dialog's description ScrollView. It is saved while the dialog shows and
     * reapplied after onPrepareDialog fills the text.
     */
    int trackInfoScrollY;
    /**
     * These texts fill the track info dialog. onPrepareDialog hides any row whose text is null or
     * empty, and showTrackInfo always leaves artist, album and year empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. Non-null means a fetch is pending; it is saved so
     * that onPrepareDialog can restart the fetch after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True when the track arrays need expanding by the playlist manager. The playlist is then
     * loaded, saved and refreshed through the manager instead of being built in onCreate.
     */
    private boolean  playlistExpandable;
    /**
     * When true, a track starts once the service connects or the list refreshes. onCreate sets it
     * false and both users clear it after acting.
     */
    private boolean  playFirstOnConnect;
    /**
     * Set when the activity is retained for a configuration change and cleared again in onPause.
     */
    private boolean  retainedForConfigChange;
    /**
     * Set when an expansion starts before the options menu exists; onCreateOptionsMenu then starts
     * the progress and clears it.
     */
    private boolean  showRefreshProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It follows playlistExpandable
     * and is saved across recreation.
     */
    private boolean  needRefreshAction;
    /**
     * Track index from the launch intent, to start once both the playlist and the service are
     * ready. -1 means none; it is reset to -1 after one attempt.
     */
    private int      autoPlayTrack = -1;
    /**
     * The sound type (a MENU_GROUP value) and row waiting on a permission, or -1 when nothing
     * waits. They survive the trip to the settings screen or permission prompt and are reset on
     * denial, cancel or completion.
     */
    private int      pendingSoundType = -1;
    private int      pendingTrackIndex = -1;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    /**
     * The text last passed to setTrackTitle, kept even when the title view is absent. Comparing it
     * with the no-track string tells a status or error message apart from the idle label.
     */
    private String   statusText;
    /**
     * The refresh item while the menu keeps it. Its action view expands and collapses to show
     * expansion progress.
     */
    private MenuItem refreshMenuItem;
    private int      toolbarColor;
    /**
     * -1 means the label has not been resolved yet. onCreate fills it from
     * ColorUtils.getLabelResId.
     */
    int              labelResId = -1;
    /**
     * Tint for the controls, title and time labels; applyAccentColor replaces it.
     */
    private int      activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat indicators when they are off. applyAccentColor derives it
     * from activeColor.
     */
    private int      inactiveColor = 0xDFFFFFFF;
    private CacheSyncTask cacheSyncTask;
    private CacheBinding cacheBinding;
    /**
     * showToast reuses this one Toast, so quick mode changes update the text shown instead of
     * creating a new toast each time.
     */
    private Toast    toast = null;
    /**
     * Blink phase: the next tick shows the elapsed time when this is true and hides it when false,
     * then flips.
     */
    private boolean  timeBlinkVisible = false;

    /**
     * Returns "audio_event": "Audio" lowercased, followed by "_event".
     */
    private static String getEventAction()
    {
        String eventAction = "Audio".toLowerCase() + "_event";
        return(eventAction);
    }

    /**
     * Builds the controls and list, restores saved dialog and status state, then either asks the
     * playlist manager for the playlist or builds it from resources. The service binding waits
     * until onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the three receivers, so those
        // broadcasts stay inside this app's process.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio442223_activity_title);

        // Set-up references to the views
        ViewStub vs = (ViewStub)findViewById(R.id.music_controls);
        if (vs != null)
        {
            // The stub is replaced by the music_controls layout. Its buttons are looked up by id
            // right after, so this must happen before any findViewById on them.
            vs.setLayoutResource(R.layout.music_controls);
            // The inflated layout keeps the id from its own layout file.
            vs.setInflatedId(View.NO_ID);

            // If inflation gives no view, the stub is hidden and the control lookups below return
            // null and are skipped.
            View inflatedView = vs.inflate();
            if (inflatedView == null)
            {
                vs.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in fields because updatePlayButtons toggles their visibility
        // later. The other buttons only need this activity as their click listener.
        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if(playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if(pauseButton != null)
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

        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size. The
        // list and its layout manager must exist before refreshAdapter runs below.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // labelResId starts at -1, so the label is resolved once here and reused by both share
        // paths.
        if(labelResId == -1)
        {
            labelResId = ColorUtils.getLabelResId(this);
        }

        // Becomes true when a recreated activity had the track info dialog open or a fetch
        // pending; it forces a full playlist reload below.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            // Restores the dialog state that onSaveInstanceState wrote, including the flag and the
            // last skipped live uri.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored item means a fetch was in progress. onPrepareDialog starts it again when
            // the managed progress dialog is shown anew.
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(trackInfoItem != null)
            {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Restoring the status re-shows an error or status message in the title. setTrackTitle
            // also stores it back into statusText.
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
            {
                setTrackTitle(statusText);
            }

            // Progress and refresh flags are restored so the recreated menu matches the state
            // before recreation.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // A recreated activity does not take the launch intent's track again.
        Intent intent = getIntent();
        // Only a fresh launch reads the autoplay track; a recreated activity keeps autoPlayTrack
        // at -1.
        if((intent != null) && (savedInstanceState == null))
        {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        // Autoplay of the first track is off by default; nothing in onCreate turns it on.
        playFirstOnConnect = false;

        // When the manager is not already busy, the activity starts the work itself: an expandable
        // playlist is loaded from the saved file, and a plain one is built right here from the
        // resource arrays.
        if(! Audio442223_PlaylistManager.isLoading(this))
        {
            // The track types and files decide whether the list must be expanded in the
            // background.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio442223_track_types, R.array.Audio442223_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;

                // Load the saved playlist; a track info dialog in progress forces a reload of any age
                long maxAgeMS = ((! showingTrackInfo) && (! trackInfoPending)) ? PLAYLIST_MAX_AGE_MS : 0L;
                loadPlaylist(maxAgeMS);
            }
            else
            {
                // The plain path fills an expander from the four resource arrays, sets the saved
                // modes and this class as owner, and builds the playlist synchronously with no
                // manager round trip.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio442223/playlist_867437_245788_442223";
                Playlist.PlaylistExpander loadedExpander = playlistExpander.fromResources(this, R.array.Audio442223_track_files, R.array.Audio442223_track_titles, R.array.Audio442223_track_descriptions, R.array.Audio442223_track_types);
                loadedExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();

                // The playlist exists before any service binding, so refreshAdapter shows it at
                // once, and onServiceConnected later decides which instance the service uses.
                currentPlaylist = loadedExpander.build();

                refreshAdapter();
            }
        }
        else
        {
            // On a fresh start while the manager is busy, the refresh action is kept if the list
            // is expandable. After recreation, the restored flags apply instead.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio442223_track_types, R.array.Audio442223_track_files);
                needRefreshAction = playlistExpandable;
            }

            if(Audio442223_PlaylistManager.isExpanding(this))
            {
                // The playlist is loading or expanding in the background
                startRefreshProgress();
            }
        }

        // While this screen is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adViewSquareLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adViewSquareLayout);

        // lastRotation records the display rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text colour. onToolbarSwatchReady can recolour the
        // controls later.
        applyAccentColor(-1);
    }

    /**
     * Saves what onCreate reads back: the pending fetch, dialog texts, scroll offset, refresh
     * flags and status text.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Only a pending fetch's item is stored; onCreate treats its presence as a pending track
        // info dialog.
        if(trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the dialog is showing. Otherwise no offset is
        // saved, and onCreate restores 0.
        if(showingTrackInfo)
        {
            if(trackInfoView != null)
            {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null)
                {
                    trackInfoScrollY = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // The key "StartProgressWhenActionReady" holds showRefreshProgress, so a spinner requested
        // before the menu existed is shown after recreation.
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState)
    {
        super.onRestoreInstanceState(inState);
    }

    /**
     * Binds both services and registers the receivers; onStop undoes each step.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        // playerType is refreshed from preferences each time the screen becomes visible.
        playerType = PodcastPreferences.getPlayerType(this);

        // serviceConnecting blocks a second bind while the first is pending. Both services are
        // bound together, and onStop unbinds both once serviceBound is set.
        if((! serviceBound) && (! serviceConnecting))
        {
            serviceConnecting = true;
            // The START action and PLAYER_TYPE 0 travel with the bind intent. BIND_AUTO_CREATE
            // creates the service if it is not running.
            Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created only after onStop has cleared it, so every receiver is
        // registered at most once at a time.
        if(audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if(audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if(setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if(setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // The manager's actions carry this activity's own prefix, so only broadcasts for this
        // playlist manager reach the receiver.
        if(playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if(playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Before the service binds, this shows the idle state; onServiceConnected refreshes again
        // once the service is known.
        refreshPlaybackUi();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Coming back from the background, an expandable list catches up on what the manager did
     * meanwhile, since the manager receiver was unregistered.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if(playlistExpandable)
        {
            AdHelper.refresh();

            // EXPANDED starts another expansion and returns. SAVED reloads the saved file if it is
            // younger than one day. Other statuses leave the list as it is.
            PlaylistStatus playlistStatus = Audio442223_PlaylistManager.readStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }
            if(playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(PLAYLIST_MAX_AGE_MS);
            }
        }
    }

    /**
     * Saves, cancels the cache sync, unbinds both services and unregisters all receivers, pairing
     * with onStart.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // The playlist is saved only when it is expandable and no save is already running.
        if((playlistExpandable) && (! Audio442223_PlaylistManager.isSaving(this)))
        {
            savePlaylist();
        }

        // cancel(true) ends the sync loop at its next isCancelled check, and onPostExecute then
        // skips its redraw.
        if(cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared so the next onStart binds again. audioService itself keeps its
        // reference until onDestroy.
        if(serviceBound)
        {
            unbindService(audioConnection);
            unbindService(cacheConnection);
            serviceBound = false;
            serviceConnecting = false;
        }

        if(audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if(setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if(playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped; setTrackTitle and refreshPlaybackUi look them up again by id.
        trackTitleView = null;
        seekBar = null;

        // onServiceConnected starts the blink again after the next onStart.
        stopBlinking();

        stopRefreshProgress();
    }

    /**
     * The list position is saved on every pause, so refreshAdapter can scroll back to the same
     * row.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        saveListPosition();

        retainedForConfigChange = false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Marks that the activity is being kept for a configuration change; the base class supplies
     * the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return(super.onRetainCustomNonConfigurationInstance());
    }

    /**
     * Asks the shared checker whether the "material" parent can be reached from this activity.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean nearestParentReachable = parentChecker.isReachable(this, "material");
        return(nearestParentReachable);
    }

    // Seeks when the user drags the seek bar
    private class SeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        /**
         * Only drags by the user seek; progress set by code (fromUser false) is ignored, so
         * POSITION_CHANGED updates never feed back into a seek.
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // The time label follows the drag even when another playlist is playing, but the seek
            // goes to the service only for this playlist.
            if((fromUser) && (audioService != null))
            {
                if(isPlayingThisPlaylist())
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
    }

    // For PlaylistAdapter.ContextMenuListener callback
    @Override
    public final void onCreateContextMenu(ContextMenu menu, int contextItem)
    {
        // No items are added for a missing playlist or a bad row. Each entry's item id is the row
        // index and its group id names the action, which is how onContextItemSelected decodes the
        // choice.
        if((currentPlaylist == null) || (! currentPlaylist.isValidIndex(contextItem))) return;

        AudioItem contextAudioItem = currentPlaylist.getItem(contextItem);
        if(contextAudioItem != null)
        {
            menu.setHeaderTitle(contextAudioItem.title);
            // Track info appears only when the row has an item; the header falls back to a generic
            // title otherwise.
            menu.add(MENU_GROUP_TRACK_INFO, contextItem, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices with a phone; notification, alarm and
        // share depend only on their flags.
        if((showRingtoneOption) && (hasPhone()))
        {
            menu.add(MENU_GROUP_RINGTONE, contextItem, 0, R.string.audio_context_menu_ringtone);
        }
        if(showNotificationOption)
        {
            menu.add(MENU_GROUP_NOTIFICATION, contextItem, 0, R.string.audio_context_menu_notification_sound);
        }
        if(showAlarmOption)
        {
            menu.add(MENU_GROUP_ALARM, contextItem, 0, R.string.audio_context_menu_alarm_sound);
        }
        if(showShareOption)
        {
            menu.add(MENU_GROUP_SHARE, contextItem, 0, R.string.audio_context_menu_share);
        }
    }

    // For PlaylistAdapter.ItemClickListener callback
    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if(position < 0) return;

        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    /**
     * Routes the control buttons by view id. Play and transport actions go to the service as
     * intents, and shuffle and repeat change the modes locally.
     */
    @Override
    public void onClick(View view)
    {
        if(view == null) return;

        int id = view.getId();
        // Play needs a bound service. It hands the service this playlist again, then asks it to
        // play from the playlist's current index, or 0 with no playlist. PLAYER_TYPE 0 matches the
        // bind intent in onStart.
        if(id == R.id.play)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", (currentPlaylist != null) ? (currentPlaylist.getCurrentIndex()) : (0));
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventAction();
                getActivityTitleForAnalytics();
            }
        }
        else if(id == R.id.pause)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.stop)
        {
            if(audioService != null)
            {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        }
        else if(id == R.id.prev)
        {
            // When this playlist is in the service, the service moves to the previous track.
            // Otherwise only the playlist's current index moves and the rows redraw, so the next
            // Play starts from there. Next works the same way below.
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            }
            else if(currentPlaylist != null)
            {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.next)
        {
            if(isPlayingThisPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            }
            else if(currentPlaylist != null)
            {
                currentPlaylist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if(id == R.id.indicator_shuffle)
        {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE and shows a toast for the
            // new mode.
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if(id == R.id.indicator_repeat)
        {
            // The repeat button cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, showing a toast for
            // each new mode.
            switch(getRepeatMode())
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
     * Decodes a context menu choice: the group id picks the action and the item id is the row
     * index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // -1 marks an item not built with a row index; such items go to the superclass.
        int selectedItem = item.getItemId();
        if(selectedItem == -1)
        {
            return(super.onContextItemSelected(item));
        }

        int menuId = item.getGroupId();
        if(menuId == MENU_GROUP_TRACK_INFO)
        {
            if (currentPlaylist != null)
            {
                AudioItem audioItem = currentPlaylist.getItem(selectedItem);
                if (audioItem != null)
                {
                    audioItem.type.isLive();
                    // trackInfoItem must be set before showDialog, because onPrepareDialog for the
                    // progress dialog reads it to choose and start the fetch.
                    trackInfoItem = audioItem;
                    showDialog(TRACK_INFO_PROGRESS_DIALOG);
                }
            }
            return(true);
        }

        switch(menuId)
        {
            // The write-settings permission is checked first. When granted, setSoundWithPermission
            // goes on to the storage permission; otherwise the user is sent to the system settings
            // screen and onActivityResult resumes. Notification and alarm follow the same path.
            case MENU_GROUP_RINGTONE:
                if(showRingtoneOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(MENU_GROUP_RINGTONE, selectedItem);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_RINGTONE, selectedItem);
                    }
                    return(true);
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if(showNotificationOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(MENU_GROUP_NOTIFICATION, selectedItem);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, selectedItem);
                    }
                    return(true);
                }
                break;

            case MENU_GROUP_ALARM:
                if(showAlarmOption)
                {
                    if (canWriteSettings())
                    {
                        setSoundWithPermission(MENU_GROUP_ALARM, selectedItem);
                    }
                    else
                    {
                        requestWriteSettingsPermission(MENU_GROUP_ALARM, selectedItem);
                    }
                    return(true);
                }
                break;

            case MENU_GROUP_SHARE:
                // Shares the row's description as plain text. A null playlist or item shows a
                // toast and falls through.
                if(showShareOption)
                {
                    Intent shareIntent = null;
                    if (currentPlaylist != null)
                    {
                        AudioItem audioListItem = currentPlaylist.getItem(selectedItem);
                        if (audioListItem != null)
                        {
                            String shareText = getNowPlayingText(audioListItem);
                            // getNowPlayingText wraps the description in the listening_to string.
                            // If the result is empty, the message is built from the app label
                            // instead.
                            if (shareText.length() == 0)
                            {
                                shareText = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return (true);
                    }
                }
                break;

            // Builds a PendingIntent that starts AudioService with PLAY for this row, this
            // playlist's id and a pending LOAD intent for the playlist manager. It then hands that
            // PendingIntent to a download of the track. Live streams and items that are not
            // cacheable are skipped.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
            {
                if(currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(selectedItem);
                    if((audioItem != null) && (audioItem.isCacheable()) && (! audioItem.type.isLive()))
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so it
                        // does not match, and replace, one made earlier with the same intent.
                        int requestCode = IdGenerator.next();

                        final Playlist pendingItemPlaylist = currentPlaylist;
                        final String pendingItemTitle = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.jalvomex.nadadering.mobilelegends.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", selectedItem);
                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYER_TYPE", 0);

                        if(pendingItemPlaylist != null)
                        {
                            autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_ID", pendingItemPlaylist.id);
                        }

                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_MANAGER_PREFIX", Audio442223_PlaylistManager.getActionPrefix());

                        if((pendingItemTitle != null) && (! pendingItemTitle.isEmpty()))
                        {
                            autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TITLE", pendingItemTitle);
                        }

                        // The load intent lets the service have the playlist file loaded. It is
                        // wrapped in its own PendingIntent with a separate generated code.
                        Intent playlistManagerLoadIntent = Audio442223_PlaylistManager.createLoadIntent(this, "Audio442223_playlist.json");
                        autoPlayIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), playlistManagerLoadIntent, 0));

                        // A null PendingIntent ends the action with a toast and the selection
                        // still counts as handled.
                        PendingIntent pendingAutoPlayIntent = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                        if(pendingAutoPlayIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return(true);
                        }

                        // With the cache service bound, the download starts directly with the
                        // autoplay PendingIntent.
                        if(cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true, pendingAutoPlayIntent);
                        }
                        else
                        {
                            // Start the cache service with the autoplay intent so that it plays once downloaded
                            Intent startCacheServiceIntent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            startCacheServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                            startCacheServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", true);
                            startCacheServiceIntent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                            startService(startCacheServiceIntent);
                        }

                        getEventAction();
                        getActivityTitleForAnalytics();
                        return(true);
                    }
                }
                break;
            }

            // Queues a download without autoplay, through the bound cache service or, failing
            // that, through a DOWNLOAD intent with AUTOPLAY false.
            case MENU_GROUP_DOWNLOAD:
            {
                if(currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(selectedItem);
                    if((audioItem != null) && (audioItem.isCacheable()) && (! audioItem.type.isLive()))
                    {
                        if(cacheService != null)
                        {
                            cacheService.queueDownload(audioItem.uri);
                            return(true);
                        }

                        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.AUTOPLAY", false);
                        startService(intent);
                        return(true);
                    }
                }
                break;
            }

            // Cancelling a download needs a bound cache service; without one the choice falls
            // through to the final return true.
            case MENU_GROUP_DEQUEUE:
            {
                if((currentPlaylist != null) && (cacheService != null))
                {
                    AudioItem audioItem = currentPlaylist.getItem(selectedItem);
                    if(audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return(true);
                    }
                }
                break;
            }

            // Both play groups start the chosen row through playTrack.
            case MENU_GROUP_PLAY:
            case MENU_GROUP_PLAY_ONE_TRACK:
            {
                playTrack(selectedItem);
                getEventAction();
                getActivityTitleForAnalytics();
                return(true);
            }

            // Pause and stop act only when the chosen row is the current track of this playlist in
            // the service. Autoplay is turned off first.
            case MENU_GROUP_PAUSE:
                if((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSameAs(audioService.getPlaylist())) && (currentPlaylist.isCurrentIndex(selectedItem)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return(true);
                }
                break;

            case MENU_GROUP_STOP:
                if((audioService != null) && (currentPlaylist != null) && (currentPlaylist.isSameAs(audioService.getPlaylist())) && (currentPlaylist.isCurrentIndex(selectedItem)))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return(true);
                }
                break;

            // For the track the service is on, the player seeks to 0. In both cases the cache
            // service's stored int for the uri is set to 0 when that service is bound. The list
            // redraws only when something changed.
            case MENU_GROUP_REWIND:
                if((audioService != null) && (currentPlaylist != null))
                {
                    boolean changed = false;
                    if((currentPlaylist.isSameAs(audioService.getPlaylist())) && (currentPlaylist.isCurrentIndex(selectedItem)))
                    {
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if(cacheService != null)
                        {
                            cacheService.setIntValue(currentPlaylist.getUri(selectedItem), 0);
                        }
                        changed = true;
                    }
                    else if(cacheService != null)
                    {
                        cacheService.setIntValue(currentPlaylist.getUri(selectedItem), 0);
                        changed = true;
                    }

                    if(changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return(true);
                        }
                    }
                }
                break;

            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // it is not bound.
            case MENU_GROUP_DELETE:
            {
                if(currentPlaylist != null)
                {
                    AudioItem audioItem = currentPlaylist.getItem(selectedItem);
                    if(audioItem != null)
                    {
                        if(cacheService != null)
                        {
                            cacheService.deleteFromCache(audioItem.uri);
                            return(true);
                        }

                        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                        return(true);
                    }
                }
                break;
            }

            default:
                return(super.onContextItemSelected(item));
        }

        // Recognised groups whose conditions failed still return true here, so the selection is
        // consumed.
        return(true);
    }

    /**
     * Starts a CacheSyncTask, which brings the rows' cache states in line with the player.
     */
    private void startCacheSync()
    {
        // activity must be set before execute, because doInBackground reads through it at once.
        // The field holds the latest task, which onStop cancels.
        cacheSyncTask = new CacheSyncTask();
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * Attaches currentPlaylist to the list, starts a cache sync, restores the saved scroll
     * position and, once both the playlist and the service exist, runs any pending autoplay.
     */
    private void refreshAdapter()
    {
        if(recyclerView == null)
        {
            return;
        }

        // The first call creates the adapter with this activity as context and as both listeners.
        // Later calls only swap its playlist.
        if(recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio442223));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        // A sync follows each change of the playlist so the rows' cache states match the new list.
        startCacheSync();

        // Scrolls to the row saved by saveListPosition, or 0 if none is stored.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if(preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);
            if(layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Autoplay can run only with both the playlist and the service present. A matching
        // autoplay check also runs in onServiceConnected, whichever of the two becomes ready last.
        if((currentPlaylist != null) && (audioService != null))
        {
            if(autoPlayTrack >= 0)
            {
                boolean isPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());

                // Starts only on a stopped service, or one paused on a different playlist, so a
                // track the user paused on this playlist is not restarted. Example: autoPlayTrack
                // 3 with the service paused on this playlist → nothing plays and autoPlayTrack
                // resets to -1.
                if((audioService.isStopped()) || ((audioService.isPaused()) && (! isPlaying)))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            }
            else
            {
                // With neither autoplay request pending, nothing more happens.
                if(! playFirstOnConnect)
                {
                    return;
                }

                boolean isPlaying = currentPlaylist.isSameAs(audioService.getPlaylist());

                if((audioService.isStopped()) || ((audioService.isPaused()) && (! isPlaying)))
                {
                    playTrack(0);
                }
            }

            // Cleared after either branch, so the first-track request runs at most once.
            playFirstOnConnect = false;
        }
    }

    /**
     * Ignores null or empty messages. The single Toast is created on first use and reused
     * afterwards.
     */
    private void showToast(String message)
    {
        if(message != null)
        {
            if(message.length() > 0)
            {
                if(toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if(toast != null)
                {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }


    /**
     * Created with the activity on the main thread, so runnables posted to it by showTrackInfo and
     * onPrepareDialog run there.
     */
    private final Handler handler = new Handler();

    /**
     * Set when the binding connects and cleared in onDestroy. Most methods check it for null
     * because it is absent until the bind completes.
     */
    private AudioService audioService;
    /**
     * serviceBound follows the audio binding; serviceConnecting guards against binding twice while
     * a bind is pending.
     */
    private boolean serviceBound = false;
    private boolean serviceConnecting = false;
    /**
     * These flags decide which context menu entries onCreateContextMenu adds and whether the share
     * action stays in the toolbar.
     */
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareOption = true;
    private boolean showShareAction = true;

    /**
     * Connection for AudioService. On connect it settles which playlist instance the service uses
     * and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder carries a reference to the service. serviceBound lets onStop unbind
            // later.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            refreshPlaybackUi();

            // A paused track of this playlist shows the blinking elapsed time again after the
            // screen returns.
            if((audioService != null) && (isPlayingThisPlaylist()) && (audioService.getState() == AudioService.PlaybackState.Paused))
            {
                if(blinkTimer != null)
                {
                    blinkTimer.start();
                }
            }

            // If the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance so both act on one object. An empty or
            // missing service playlist gets currentPlaylist instead, and a different playlist in
            // the service is left playing.
            if((currentPlaylist != null) && (audioService != null))
            {
                Playlist playlistInUse = audioService.getPlaylist();
                if((playlistInUse != null) && (playlistInUse.size() != 0))
                {
                    if(currentPlaylist.isSameAs(playlistInUse))
                    {
                        // Use the service's instance of the playlist
                        currentPlaylist = playlistInUse;

                        // Autoplay is turned off on the adopted instance, as on the other
                        // hand-over paths.
                        audioService.startIndex = 0;
                        audioService.setAutoPlay(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if(playlistAdapter != null)
                        {
                            playlistAdapter.setPlaylist(playlistInUse);
                        }
                    }
                }
                else
                {
                    // The service has no playlist yet, so give it this one
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setAutoPlay(false);
                }

                // An autoplay index from the launching intent takes precedence over
                // playFirstOnConnect. Both are cleared so playback starts only once. As when the
                // list is refreshed, it starts only on a stopped service, or one paused on another
                // playlist.
                if(autoPlayTrack >= 0)
                {
                    if((audioService.isStopped()) || ((audioService.isPaused()) && (! currentPlaylist.isSameAs(audioService.getPlaylist()))))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                }
                else if(playFirstOnConnect)
                {
                    // playFirstOnConnect starts track 0 whatever the service's state, unlike the
                    // autoplay check above.
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }

            // The indicators are set from the stored modes once the service can be queried.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Only the flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The shared cache file is selected first, then this screen's own cache file is
            // merged, before a sync reconciles the rows.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            cacheService.useCache("audio_cache.dat");
            cacheService.mergeCache("Audio442223_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // cacheService keeps its last value; only cacheServiceBound and cacheBinding are
            // cleared.
            cacheServiceBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Moves the playlist to the chosen row, then asks the service to play that index from this
     * playlist.
     */
    private void playTrack(int position)
    {
        // The current index moves first, so the service, given the same instance, agrees with the
        // list.
        if(currentPlaylist != null)
        {
            currentPlaylist.setCurrentIndex(position);
        }

        // The item comes from the adapter. Nothing is sent when the adapter has no item at that
        // position or the service is not bound.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? ((AudioItem)adapter.getItem(position)) : (null);
        if(audioItem != null)
        {
            if(audioService != null)
            {
                audioService.setPlaylist(currentPlaylist);
                audioService.startIndex = 0;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.jalvomex.nadadering.mobilelegends.extra.TRACK_INDEX", position);
                startService(intent);

                // trackTitleView is cleared so the next setTrackTitle looks the view up again.
                trackTitleView = null;

                // If the binding has been dropped, the same play intent is used to bind again, and
                // onServiceConnected then refreshes the UI.
                if(! serviceBound)
                {
                    serviceConnecting = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    refreshPlaybackUi();
                }
            }
        }
    }

    /**
     * The view is looked up on first use and cached; a missing view makes the call do nothing.
     * setTimeTotalText works the same way.
     */
    private void setCurrentTimeText(String text)
    {
        if(timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if(timeCurrentView != null)
        {
            timeCurrentView.setText(text);
        }
    }

    private void setTimeTotalText(String text)
    {
        if(timeTotalView == null)
        {
            timeTotalView = (TextView)findViewById(R.id.time_total);
        }
        if(timeTotalView != null)
        {
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated before the view lookup, so the text is kept even while the view is
     * missing, and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if(trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if(trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    /**
     * A background of -1 leaves the controls bar's colour alone. The text colour always goes to
     * applyAccentColor, where -1 means the toolbar theme's text colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        if(backgroundColor != -1)
        {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null)
            {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyAccentColor(textColor);
    }

    /**
     * A value of -1 means no colour was given, so the toolbar theme's text colour is used. If
     * there is no toolbar theme, activeColor keeps its previous value, which starts as 0xDFFFFFFF.
     */
    private void applyAccentColor(int accentColor)
    {
        // Use the given accent color, or the toolbar's foreground color if none is given
        if(accentColor == -1)
        {
            // A theme id of 0 means there is no toolbar theme, and activeColor keeps its value.
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
            {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            activeColor = accentColor;
        }
        // inactiveColor equals activeColor unless a toolbar theme supplies a secondary text colour
        // derived from activeColor.
        inactiveColor = activeColor;

        // Dimmed color for the inactive shuffle and repeat indicators
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        // Play, pause, previous, next and the title and time labels take activeColor. Shuffle and
        // repeat start inactive until their indicators are updated.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if(imageView != null)
        {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if(textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    // Request codes are the context menu groups of the ringtone, notification and alarm options
    private void setSoundWithPermission(final int soundType, final int contextItem)
    {
        // Remembered before any prompt, because the rationale dialog and
        // onRequestPermissionsResult run later and read these fields.
        pendingSoundType = soundType;
        pendingTrackIndex = contextItem;

        // Without permission to write external storage, it is requested, after a rationale dialog
        // when the system says one should be shown.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // Explain why the permission is needed before asking for it
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int button)
                            {
                                switch(button)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending sound type, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Audio442223.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingSoundType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            }
            else
            {
                // No rationale is needed, so the prompt appears at once, again with the sound type
                // as the request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        }
        else
        {
            // With the permission already held, the menu group maps to the RingtoneManager type
            // and the track is set at once. Example: MENU_GROUP_NOTIFICATION (2) →
            // TYPE_NOTIFICATION.
            switch(soundType)
            {
                case MENU_GROUP_RINGTONE: setTrackAsSound(contextItem, RingtoneManager.TYPE_RINGTONE); break;
                case MENU_GROUP_NOTIFICATION: setTrackAsSound(contextItem, RingtoneManager.TYPE_NOTIFICATION); break;
                case MENU_GROUP_ALARM: setTrackAsSound(contextItem, RingtoneManager.TYPE_ALARM); break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage permission request started by setSoundWithPermission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Request codes 1–3 are the sound groups. Only the first result counts, and an empty
        // result array sets nothing.
        switch (requestCode)
        {
            case MENU_GROUP_RINGTONE:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case MENU_GROUP_NOTIFICATION:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case MENU_GROUP_ALARM:
            {
                if((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared on every path, including request codes passed on to the superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Any type other than alarm, notification or ringtone throws IllegalArgumentException;
     * setTrackAsSound passes only those three.
     */
    private String getSoundTypeName(int soundType)
    {
        String soundTypeName = "";
        switch(soundType)
        {
            case RingtoneManager.TYPE_ALARM:        soundTypeName = getString(R.string.alarm_sound); break;
            case RingtoneManager.TYPE_NOTIFICATION: soundTypeName = getString(R.string.notification_sound); break;
            case RingtoneManager.TYPE_RINGTONE:     soundTypeName = getString(R.string.ringtone); break;
            default: throw(new IllegalArgumentException("Invalid type: " + soundType));
        }
        return(soundTypeName);
    }

    /**
     * Checks the device and the chosen row, then asks SetRingtoneService to install the track as
     * the given RingtoneManager sound type.
     */
    private void setTrackAsSound(int position, int soundType)
    {
        String playlistFolder;
        boolean externalUnmounted;
        String externalStorageState;

        // Each check shows a toast and returns: unmounted external storage, no playlist, an
        // invalid row, a live stream, or a ringtone on a device without a phone.
        externalStorageState = Environment.getExternalStorageState();

        externalUnmounted = ! Environment.MEDIA_MOUNTED.equals(externalStorageState);
        if(externalUnmounted)
        {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));

            Toast.makeText(Audio442223.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem selectedAudioItem = null;
        if(currentPlaylist != null)
        {
            if(currentPlaylist.isValidIndex(position))
            {
                selectedAudioItem = currentPlaylist.getItem(position);
            }

            if(selectedAudioItem != null)
            {
                // The playlist folder goes to the service together with the item.
                playlistFolder = currentPlaylist.folder;
            }
            else
            {
                Toast.makeText(Audio442223.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
        }
        else
        {
            Toast.makeText(Audio442223.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        // Live streams cannot become a sound; the toast names the sound type through
        // getSoundTypeName.
        if(selectedAudioItem.type.isLive())
        {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));

            Toast.makeText(Audio442223.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        // Without a phone, only the ringtone type is refused; notification and alarm sounds go
        // ahead.
        if(! hasPhone())
        {
            if(soundType == RingtoneManager.TYPE_RINGTONE)
            {
                Toast.makeText(Audio442223.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
        }

        // The item, its playlist folder and the RingtoneManager type go to SetRingtoneService as
        // extras.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_ITEM", selectedAudioItem);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.SetRingtoneService.RINGTONE_TYPE", soundType);
        startService(intent);
    }

    /**
     * The playlist travels through the manager's static slot, not the intent, and is placed there
     * before the SAVE intent starts the manager.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.action.SAVE", null, this, Audio442223_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442223_playlist.json");
        Audio442223_PlaylistManager.setLoadedPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * The file name and a maximum age (0 or one day here) go to the manager; the receiver handles
     * its LOADED and NOT_LOADED broadcasts.
     */
    private void loadPlaylist(long maxAgeMS)
    {
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.action.LOAD", null, this, Audio442223_PlaylistManager.class);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442223_playlist.json");
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMS);
        startService(intent);
    }

    /**
     * Starts a background expansion of the resource arrays and shows refresh progress until the
     * receiver sees EXPANDED or an expansion error.
     */
    private void expandPlaylist()
    {
        // The intent uses the application context, unlike LOAD and SAVE.
        Intent intent = new Intent("com.jalvomex.nadadering.mobilelegends.Audio442223.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio442223_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio442223/playlist_867437_245788_442223";
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = getClass().getName();
        // A playlist built from an expander with only path, modes and owner set goes into the
        // static slot before the manager starts.
        Audio442223_PlaylistManager.setLoadedPlaylist(playlistExpander.build());
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILES_RES_ID", R.array.Audio442223_track_files);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio442223_track_titles);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio442223_track_descriptions);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio442223_track_types);
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.FILENAME", "Audio442223_playlist.json");
        // The expansion is asked to save afterwards, which is why the EXPANDED branch of the
        // receiver does not save.
        intent.putExtra("com.jalvomex.nadadering.mobilelegends.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshProgress();
    }

    /**
     * One listener serves both OK and Cancel and tells them apart by the button argument; the
     * cancel listener handles back or outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio442223.this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, onClickListener);
        builder.setOnCancelListener(onCancelListener);

        android.support.v7.app.AlertDialog noteDialog = builder.create();
        noteDialog.show();
    }

    /**
     * Receives fetched metadata. The fetch fields are cleared at once, and the dialog work is
     * posted to the handler so it runs on the main thread.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackMetadata trackInfo)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if(handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so onCreateDialog
                    // builds it afresh next time.
                    removeDialog(TRACK_INFO_PROGRESS_DIALOG);

                    // Metadata counts only if it is not the TrackMetadata.empty() instance; the !=
                    // here compares references.
                    boolean trackHasMetaData = ((trackInfo != null) && (trackInfo != TrackMetadata.empty()));
                    String trackTitle;
                    if(trackHasMetaData)
                    {
                        String lineSeperator = System.getProperty("line.separator");
                        // A song title from the stream is placed two line separators below the
                        // track title. Status, listener counts, limit and bitrate form the
                        // Shoutcast block.
                        if(trackInfo.getSongTitle().length() > 0)
                        {
                            trackTitle = audioItem.title + lineSeperator + lineSeperator + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackTitle = audioItem.title;
                        }

                        // A status of 0 reads as offline; any other value reads as online.
                        String shoutcastStatus = getString((trackInfo.status != 0) ? (R.string.metadata_status_online) : (R.string.metadata_status_offline));
                        String listenerData = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeperator + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        String listenerLimit = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        String bitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);
                        trackInfoShoutcast = shoutcastStatus + lineSeperator + listenerData + lineSeperator + listenerLimit  + lineSeperator + bitrate;
                    }
                    else
                    {
                        trackTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    trackInfoTitle = trackTitle;
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean isNewBadHtml(String thisHtml)
    {
        // True when the value is non-null and differs from the last bad one
        boolean isNewHtml = ((thisHtml != null) && ((! thisHtml.equals(lastBadHtml))));
        return(isNewHtml);
    }

    /**
     * After the base class's delayed load, the ad is loaded into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adViewSquareLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adViewSquareLayout);
    }

    /**
     * Asks the user to grant the write-settings permission. The pending sound and row wait in
     * fields until onActivityResult.
     */
    private void requestWriteSettingsPermission(final int soundType, final int contextItem)
    {
        pendingSoundType = soundType;
        pendingTrackIndex = contextItem;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        switch(button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK opens the system write-settings screen for this package. The
                                // result returns to onActivityResult under REQUEST_WRITE_SETTINGS
                                // (50).
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.jalvomex.nadadering.mobilelegends"));
                                Audio442223.this.startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;

                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Continues a sound request after the write-settings screen closes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if(requestCode == REQUEST_WRITE_SETTINGS)
        {
            // The permission is checked again rather than relying on resultCode. When granted and
            // a sound is still pending, the flow moves on to the storage permission.
            if(canWriteSettings())
            {
                if((pendingSoundType != -1) && (pendingTrackIndex != -1))
                {
                    setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                }
            }
            else
            {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Expanding the refresh item's action view shows progress. With no menu item yet, the request
     * is stored in showRefreshProgress for onCreateOptionsMenu to replay.
     */
    private void startRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            showRefreshProgress = false;
        }
        else
        {
            showRefreshProgress = true;
        }
    }

    /**
     * Collapses the action view when the item exists and always clears the pending request.
     */
    private void stopRefreshProgress()
    {
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Looked up in onCreate or on first use by updatePlayButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Updates the seek bar and elapsed time once a second. Each run schedules the next only while
     * the service is playing, so the chain ends when playback stops or pauses.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(audioService != null)
            {
                if(seekBar != null)
                {
                    int seekPos = audioService.getCurrentPosition();
                    // A position of -1 means none is known; the label then shows 0:00.
                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        String time = TimeFormatter.format(seekPos);
                        setCurrentTimeText(time);
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }
                    // The repeat is posted on the seek bar, so it needs a live seek bar; runs stop
                    // when the view is gone.
                    if(audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    private SeekBar  seekBar;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Syncs the seek bar, time labels, title and play/pause buttons with the service. Without this
     * playlist in the service it shows the idle state.
     */
    private void refreshPlaybackUi()
    {
        // Looked up on each call because onStop drops the reference; without a seek bar the method
        // does nothing.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar == null)
        {
            return;
        }

        // The seek bar is enabled only while the service holds this playlist.
        if((audioService != null) && (isPlayingThisPlaylist()))
        {
            seekBar.setEnabled(true);
            // Only a prepared player has a duration. The bar's maximum is set to it and the
            // current position is placed within that range.
            if(audioService.isPrepared())
            {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);

                // The title is replaced by the now-playing text only when it shows nothing or the
                // no-track label, so a status or error message stays up.
                if((trackTitleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
                {
                    String currentTrack = audioService.getNowPlayingText();
                    setTrackTitle(currentTrack);
                }

                String time;
                int seekPos = audioService.getCurrentPosition();
                if (seekPos != -1)
                {
                    seekBar.setProgress(seekPos);
                    time = TimeFormatter.format(seekPos);
                }
                else
                {
                    seekBar.setProgress(0);
                    time = "0:00";
                }
                setCurrentTimeText(time);

                // The duration is read again for the total-time label; -1 shows 0:00.
                duration = audioService.getDuration();
                if (duration != -1)
                {
                    time = TimeFormatter.format(duration);
                }
                else
                {
                    time = "0:00";
                }
                setTimeTotalText(time);

                // Starts the once-a-second progress chain while playing.
                if(audioService.isPlaying())
                {
                    seekBar.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                seekBar.setProgress(0);
            }
            // A new listener is attached on each refresh while this playlist is in the service.
            seekBar.setOnSeekBarChangeListener(new SeekBarListener());
            updatePlayButtons(audioService.isPlaying());
        }
        else
        {
            // With another playlist or no service, the controls show the idle state, the blink
            // stops and the rows redraw.
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);
            setCurrentTimeText("0:00");
            setTimeTotalText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null)
            {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops the blink and leaves the elapsed time visible. It does nothing until the time view has
     * been looked up.
     */
    void stopBlinking()
    {
        if((blinkTimer != null) && (timeCurrentView != null))
        {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private int lastRotation = -1;
    /**
     * On each tick, its runnable toggles the elapsed-time view between visible and invisible. It
     * is started on pause and stopped by stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if(timeCurrentView != null)
            {
                timeCurrentView.setVisibility((timeBlinkVisible) ? (View.VISIBLE) : (View.INVISIBLE));
                timeBlinkVisible = ! timeBlinkVisible;
            }
        }
    });

    /**
     * Applies the mode to both the activity's playlist and the service's, shuffling each when
     * shuffle is turned on. If both are one instance, hasSameOrder is true and the list is
     * shuffled only once.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if(currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                currentPlaylist.shuffle();
            }
        }

        // The service's playlist may be the same object as currentPlaylist after
        // onServiceConnected adopted it, or a different one.
        Playlist playlistInUse = (audioService != null) ? (audioService.getPlaylist()) : (null);
        if(playlistInUse != null)
        {
            playlistInUse.shuffleMode = mode;
            if(mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Shuffle the service's copy too unless it already matches the activity's copy
                boolean copiesEqual = (currentPlaylist != null) ? (playlistInUse.hasSameOrder(currentPlaylist)) : (false);
                if(! copiesEqual)
                {
                    playlistInUse.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored under PLAYLIST_MODE, the key getShuffleMode reads.
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu choices pass null and get no toast; the button passes a message.
        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * The service receives the mode through setRepeatMode, while the activity's playlist field is
     * set directly. The mode is then stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if(audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if(currentPlaylist != null)
        {
            currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // commit writes synchronously, so getRepeatMode sees the new mode at once.
        SharedPreferences preferences = getAppPreferences();
        if(preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if((toastMessage != null) && (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * SHUFFLE only changes the tint and keeps the drawable. Every other mode resets the shuffle
     * drawable with the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageView != null)
        {
            switch(shuffleMode)
            {
                case SEQUENTIAL:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                // Active tint marks shuffle as on.
                case SHUFFLE:
                {
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and the other modes use the plain repeat drawable.
     * ALL_TRACKS and ONE_TRACK are tinted active, OFF and unknown modes inactive.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
        {
            switch(repeatMode)
            {
                case ALL_TRACKS:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case OFF:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default:
                {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Exactly one of play and pause ends up visible when both exist.
     */
    private void updatePlayButtons(boolean playing)
    {
        // Pause shows only when playing is requested and this playlist is in the service. Example:
        // a true argument while the service plays another playlist still shows play.
        playing = (playing) && (isPlayingThisPlaylist());

        if(playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if(pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, appends the uri for
     * web tracks, uses the bare uri when there is no title, and wraps the result in the
     * listening_to string. Example: title "Song", album "Live", artist "Band" and no year give
     * "Song (Live, Band)".
     */
    private String getNowPlayingText(AudioItem audioItem)
    {
        String value = "";
        if(audioItem != null)
        {
            String trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0))
            {
                String trackAlbum = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackReleaseYear = audioItem.year;

                boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                boolean hasReleaseYear = (trackReleaseYear != null) && (trackReleaseYear.length() > 0);

                String trackFullText = trackTitle;
                // Parts are joined with ", " inside one pair of brackets, and the brackets are
                // left out when all three parts are empty.
                if (hasAlbum || hasArtist || hasReleaseYear)
                {
                    trackFullText += " (";
                    if (hasAlbum)
                    {
                        trackFullText += trackAlbum;
                        if(hasArtist)
                        {
                            trackFullText += ", " + trackArtist;
                        }
                        if (hasReleaseYear)
                        {
                            trackFullText += ", " + trackReleaseYear;
                        }
                    }
                    else
                    {
                        if(hasArtist)
                        {
                            trackFullText += trackArtist;
                            if (hasReleaseYear)
                            {
                                trackFullText += ", " + trackReleaseYear;
                            }
                        }
                        else
                        {
                            if (hasReleaseYear)
                            {
                                trackFullText += trackReleaseYear;
                            }
                        }
                    }
                    trackFullText += ")";
                }
                // Web tracks get their uri after a space so the shared text carries a link.
                if (audioItem.hasWebUri())
                {
                    if (trackFullText.length() > 0)
                    {
                        trackFullText += " ";
                    }
                    trackFullText += audioItem.uri;
                }
                value = trackFullText;
            }
            else
            {
                // With no title, the uri alone is used; with neither, the value stays empty.
                String filename = audioItem.uri;
                if ((filename != null) && (filename.length() > 0))
                {
                    value = audioItem.uri;
                }
            }
        }
        String sharedMessage = getString(R.string.listening_to, value);
        return(sharedMessage);
    }

    /**
     * Refreshed from preferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Set when the cache binding connects. CacheSyncTask and the download, rewind and delete
     * actions use it, and they start the cache service by intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheServiceBound;

    /**
     * Managed dialog ids for showDialog, onCreateDialog and onPrepareDialog.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int TRACK_INFO_PROGRESS_DIALOG = 3;

    /**
     * Context menu group ids. Groups 1–3 also serve as permission request codes in
     * setSoundWithPermission.
     */
    static final int MENU_GROUP_RINGTONE  = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * These groups are handled in onContextItemSelected but are not added by this class's
     * onCreateContextMenu.
     */
    static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_DEQUEUE = 13;
    static final int MENU_GROUP_PLAY = 14;
    static final int MENU_GROUP_PLAY_ONE_TRACK = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_REWIND = 18;
    static final int MENU_GROUP_DELETE = 19;

    /**
     * Request code for the system write-settings screen.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    static final long PLAYLIST_MAX_AGE_MS = 86400000L;

    /**
     * Launch intent extras read in onCreate; only a fresh launch reads the autoplay track.
     */
    static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";
    static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the two managed dialogs; other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        switch (id)
        {
            // An indeterminate progress dialog is shown while track info is fetched.
            case TRACK_INFO_PROGRESS_DIALOG:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the dialog cancels a running fetch and removes the dialog, so it is
                // built afresh next time.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if(trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_INFO_PROGRESS_DIALOG);
                        }
                    }
                });
                return(progressDialog);
            }

            case TRACK_INFO_DIALOG:
            {
                // trackInfoView is kept in a field because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int button)
                    {
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not count the dialog as open.
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                });
                android.support.v7.app.AlertDialog noteDialog = builder.create();
                return(noteDialog);
            }

            default:
                return(super.onCreateDialog(id));
        }
    }

    /**
     * Runs before each showing of a managed dialog, including its restore after recreation. That
     * is why the fetch starts here rather than in onContextItemSelected.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case TRACK_INFO_PROGRESS_DIALOG:
            {
                // The item set by onContextItemSelected or restored in onCreate decides which
                // fetch runs.
                AudioItem audioItem = trackInfoItem;
                if(audioItem != null)
                {
                    // Live streams go to MetadataFetchTask unless the uri equals lastBadHtml, in
                    // which case empty info is shown at once. Assets are read through
                    // AssetInfoTask, and everything else goes to StreamInfoTask.
                    if(audioItem.type.isLive())
                    {
                        if(isNewBadHtml(audioItem.uri))
                        {
                            // The item is kept while the metadata fetch runs, so a recreation can
                            // restart it.
                            trackInfoItem = audioItem;

                            AudioActivityDownloadListener downloadListener = new AudioActivityDownloadListener(Audio442223.this, audioItem);
                            MetadataFetchTask metadataTask = new MetadataFetchTask(downloadListener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        }
                        else
                        {
                            showTrackInfo(audioItem, TrackMetadata.empty());
                        }
                    }
                    else
                    {
                        trackInfoItem = audioItem;
                        AudioActivityTrackInfoCallback activityTrackInfoCallback = new AudioActivityTrackInfoCallback(Audio442223.this, audioItem);
                        // Assets are opened from the APK's assets through a file descriptor; other
                        // non-live items are read by StreamInfoTask from their uri.
                        if(audioItem.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(activityTrackInfoCallback);
                            trackInfoTask = assetInfoTask;

                            try
                            {
                                String uri = audioItem.uri;

                                // currentPlaylist is still loading when a recreated screen prepares
                                // the restored dialog; the asset then ends in the reset below. A
                                // folder "music" and uri "a.mp3" give "music/a.mp3".
                                String folder = (currentPlaylist != null) ? currentPlaylist.folder : null;
                                if((folder != null) && (! "".equals(folder)))
                                {
                                    uri = folder + "/" + uri;
                                }

                                // openFd throws IOException when the asset cannot be opened, which
                                // leads to the reset below.
                                assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                            }
                            catch(IOException e)
                            {
                                // On a failed open the pending state is cleared and a reset
                                // runnable for the item is posted to the main thread.
                                e.printStackTrace();

                                trackInfoTask = null;
                                trackInfoItem = null;

                                if(handler != null)
                                {
                                    handler.post(new AudioActivityResetRunnable(Audio442223.this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            // The task is stored before execute, so a cancel from the progress
                            // dialog can reach it.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(activityTrackInfoCallback);
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{audioItem.uri});
                        }
                    }
                }
                else
                {
                    // With no item to fetch, a toast runnable is posted.
                    if(handler != null)
                    {
                        handler.post(new AudioActivityToastRunnable(Audio442223.this));
                    }
                }
                break;
            }

            case TRACK_INFO_DIALOG:
            {
                // Each row (artist, album, year, Shoutcast, description) shows its heading,
                // divider and text only when its text is non-empty; otherwise all three are GONE.
                if((showingTrackInfo) && (trackInfoView != null))
                {
                    TextView textView;
                    View heading;
                    View line;

                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if(textView != null)
                    {
                        // An empty title shows the no-title string instead of a blank line.
                        String title = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? (trackInfoTitle) : (getString(R.string.track_has_no_title));
                        textView.setText(title);
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if(heading != null) heading.setVisibility(View.VISIBLE);
                        if(line != null) line.setVisibility(View.VISIBLE);
                        if(textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Only the description can be long, so the saved scroll offset is
                            // applied when it shows.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if(scrollView != null)
                            {
                                // The scroll is posted so it runs after the text has been laid
                                // out; trackInfoScrollY is read when the post runs.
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
                        if(heading != null) heading.setVisibility(View.GONE);
                        if(line != null) line.setVisibility(View.GONE);
                        if(textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Inflates the options menu and keeps or removes the share and refresh items according to the
     * flags.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share always sits in the toolbar with its icon when it is kept.
        if(showShareAction)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when the playlist is expandable. A progress request made
        // before the menu existed is replayed here.
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(showRefreshProgress)
            {
                // started expanding before the menu was created
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class finishes with its own menu handling; false is passed as its third
        // argument.
        boolean result = super.onCreateOptionsMenu(menuInflater, menu, false);
        return(result);
    }

    /**
     * Checks the submenu items that match the current shuffle and repeat modes each time the menu
     * opens; repeat defaults to the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null)
        {
            SubMenu shuffleMenu = menuItem.getSubMenu();
            if(shuffleMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                MenuItem shuffleItem = shuffleMenu.findItem((getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? (R.id.shuffle_mode_off) : (R.id.shuffle_mode_on));
                if(shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null)
        {
            SubMenu repeatMenu = menuItem.getSubMenu();
            if(repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The off item is the default when the mode is neither ALL_TRACKS nor ONE_TRACK.
                int repeatMenuId = R.id.repeat_mode_off;
                switch(repeatMode)
                {
                    case ALL_TRACKS:
                        repeatMenuId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        repeatMenuId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(repeatMenuId);
                if(repeatItem != null)
                {
                    repeatItem.setChecked(true);
                }
            }
        }

        boolean result = super.onPrepareOptionsMenu(menu);
        return(result);
    }

    /**
     * Items handled here return true; the others go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch(item.getItemId())
        {
            // Scrolls to the track being played, or shows the no-current-track message.
            case R.id.goto_current_track:
                // isPlayingThisPlaylist already ensures that audioService is non-null before
                // isStopped is called.
                if((isPlayingThisPlaylist()) && (! audioService.isStopped()))
                {
                    layoutManager.scrollToPosition(currentPlaylist.getCurrentIndex());
                    handled = true;
                    break;
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
            {
                // The position is saved first, so refreshAdapter returns to the same row once the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();

                getEventAction();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            // Repeat choices from the menu need a playlist and show no toast (null message).
            case R.id.repeat_mode_all:
                if(currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if(currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if(currentPlaylist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share:
            {
                // With a prepared player, the service's now-playing text and the web uri of its
                // current item are shared. Otherwise the playlist's current item is described, and
                // an empty message falls back to the app label.
                String message = "";
                if((audioService != null) && (audioService.isPrepared()))
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if ((trackTitle != null) && (trackTitle.length() > 0) && (! trackTitle.equals(getString(R.string.no_track))))
                    {
                        message = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if((currentItem != null) && (currentItem.hasWebUri()))
                    {
                        if(message.length() > 0)
                        {
                            message += " ";
                        }
                        message += currentItem.uri;
                    }
                }
                else if((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1))
                {
                    message = getNowPlayingText(currentPlaylist.getCurrentItem());
                }
                if(message.length() == 0)
                {
                    message = getString(R.string.listening_to, ColorUtils.getLabel(this, labelResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Shuffle menu items leave handled false, so the superclass also receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Stop is sent to the service only when bound, and is marked handled either way.
            case R.id.stop:
                if(audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }

        // The superclass's answer is returned for items not handled here.
        if(! handled)
        {
            // Not handled here, pass it to the super method
            if(super.onOptionsItemSelected(item))
            {
                return(true);
            }
            else
            {
                return(false);
            }
        }
        return(true);
    }

    /**
     * Supplies audio_main as this activity's layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Cancels any track info fetch and drops the service reference; the binding itself was
     * released in onStop.
     */
    @Override
    protected void onDestroy()
    {
        if(trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }
}
